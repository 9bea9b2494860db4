/*
 * Stand-in for DonutProgress of the circleprogress library (com.github.lzyzsd), which no registry
 * serves: a ring that fills clockwise with the progress (0-100) and a text in its middle, with
 * only the members the app calls.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private float progress;
    private String text = "";

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The progress as text, e.g. "70". */
    public void setDonut_progress(String percent) {
        setProgress(Float.parseFloat(percent));
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size * 0.08f;
        float left = (getWidth() - size) / 2 + stroke / 2, top = (getHeight() - size) / 2 + stroke / 2;
        ring.set(left, top, left + size - stroke, top + size - stroke);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.rgb(0xcc, 0xcc, 0xcc));
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x00, 0x57, 0x9d));
        canvas.drawArc(ring, -90, progress * 3.6f, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size * 0.12f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
