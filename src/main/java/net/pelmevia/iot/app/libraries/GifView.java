package net.pelmevia.iot.app.libraries;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The "hold the phone to the sensor" animation of the NFC screens (id gifview): a phone moves
 * down onto a round sensor and back, and waves leave the sensor while they touch. It draws
 * itself on the canvas and keeps redrawing while it is shown.
 */
public class GifView extends View {
    private static final long PERIOD = 2400;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        float size = Math.min(w, h);
        float cx = w / 2;
        float phase = (SystemClock.uptimeMillis() % PERIOD) / (float) PERIOD;
        // 0 → 1 → 0: the phone comes down in the first half and goes back up in the second
        float approach = phase < 0.5f ? phase * 2 : (1 - phase) * 2;

        // the sensor, a disc in the lower part
        float sensorY = h - size * 0.25f;
        float radius = size * 0.18f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        canvas.drawCircle(cx, sensorY, radius, paint);

        // waves while the phone is close
        if (approach > 0.8f) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(size * 0.015f);
            paint.setColor(Color.rgb(0x00, 0xa5, 0xd9));
            float spread = (approach - 0.8f) / 0.2f;
            for (int i = 1; i <= 3; i++)
                canvas.drawCircle(cx, sensorY, radius * (1 + 0.25f * i * spread), paint);
        }

        // the phone, a rounded rectangle above the sensor
        float phoneW = size * 0.25f, phoneH = size * 0.4f;
        float top = size * 0.05f, lowest = sensorY - radius * 0.3f - phoneH;
        float bottom = top + approach * (lowest - top) + phoneH;
        rect.set(cx - phoneW / 2, bottom - phoneH, cx + phoneW / 2, bottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(0x00, 0x57, 0x9d));
        canvas.drawRoundRect(rect, size * 0.04f, size * 0.04f, paint);
        rect.inset(size * 0.02f, size * 0.05f);
        paint.setColor(Color.WHITE);
        canvas.drawRect(rect, paint);

        if (getVisibility() == VISIBLE)
            postInvalidateDelayed(40);
    }
}
