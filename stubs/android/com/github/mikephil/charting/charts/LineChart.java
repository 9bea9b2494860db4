/*
 * Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting), which no registry
 * serves: a View that draws its data sets as lines over the range of their points, with an x axis,
 * a left and a right y axis, grid lines, a legend and a description, with only the members the
 * app calls.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Locale;

public class LineChart extends View {
    private static final int LABELS = 5;

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private String noDataText = "No chart data available.";
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        paint.setTextSize(10 * dp);
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        if (data != null)
            for (ILineDataSet set : data.getDataSets())
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    minX = Math.min(minX, e.getX());
                    maxX = Math.max(maxX, e.getX());
                    minY = Math.min(minY, e.getY());
                    maxY = Math.max(maxY, e.getY());
                }
        if (minX > maxX) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        if (maxX == minX) {
            minX -= 1;
            maxX += 1;
        }
        float spanY = maxY == minY ? 1 : maxY - minY;
        minY -= spanY * 0.1f;
        maxY += spanY * 0.1f;

        // the content area, leaving room for the labels of the axes shown
        float label = 30 * dp, margin = 8 * dp;
        float left = axisLeft.isEnabled() ? label : margin;
        float right = getWidth() - (axisRight.isEnabled() ? label : margin);
        float top = xAxis.isEnabled() && xAxis.getPosition() == XAxis.XAxisPosition.TOP ? label : margin;
        float bottom = getHeight() - (xAxis.isEnabled() && xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? label : margin)
                - (legend.isEnabled() ? label : 0);

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(dp);
        // Always five evenly spaced labels with fixed formats, unlike MPAndroidChart, which by
        // default places six and rounds them to plain intervals.
        for (int i = 0; i < LABELS; i++) {
            float f = i / (float) (LABELS - 1);
            float x = left + f * (right - left), y = bottom - f * (bottom - top);
            String xText = String.format(Locale.US, "%.1f", minX + f * (maxX - minX));
            String yText = String.format(Locale.US, "%.2f", minY + f * (maxY - minY));
            if (xAxis.isEnabled()) {
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setColor(xAxis.getGridColor());
                    canvas.drawLine(x, top, x, bottom, paint);
                }
                paint.setColor(xAxis.getTextColor());
                paint.setTextAlign(Paint.Align.CENTER);
                float ty = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? bottom + label / 2 : top - label / 2;
                canvas.drawText(xText, x + xAxis.getXOffset() * dp, ty + xAxis.getYOffset() * dp, paint);
            }
            drawYLabel(canvas, axisLeft, yText, left, top, right, y, Paint.Align.RIGHT, left - 4 * dp, dp);
            // Both y axes label one range taken over all data sets, unlike MPAndroidChart, where
            // each axis takes its range from the data sets tied to it.
            drawYLabel(canvas, axisRight, yText, left, top, right, y, Paint.Align.LEFT, right + 4 * dp, dp);
        }
        if (xAxis.isEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? bottom : top;
            canvas.drawLine(left, y, right, y, paint);
        }
        if (axisLeft.isEnabled()) {
            paint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(left, top, left, bottom, paint);
        }
        if (axisRight.isEnabled()) {
            paint.setColor(axisRight.getAxisLineColor());
            canvas.drawLine(right, top, right, bottom, paint);
        }

        float legendX = margin;
        for (ILineDataSet set : data.getDataSets()) {
            path.reset();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = left + (e.getX() - minX) / (maxX - minX) * (right - left);
                float y = bottom - (e.getY() - minY) / (maxY - minY) * (bottom - top);
                if (i == 0)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
            }
            if (set.isDrawFilledEnabled() && set.getEntryCount() > 0) {
                Path fill = new Path(path);
                fill.lineTo(left + (set.getEntryForIndex(set.getEntryCount() - 1).getX() - minX) / (maxX - minX) * (right - left), bottom);
                fill.lineTo(left + (set.getEntryForIndex(0).getX() - minX) / (maxX - minX) * (right - left), bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                // Fills with the line colour, unlike MPAndroidChart, where a data set has its own
                // fill colour apart from its line colour.
                paint.setColor(set.getColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(dp);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = left + (e.getX() - minX) / (maxX - minX) * (right - left);
                float y = bottom - (e.getY() - minY) / (maxY - minY) * (bottom - top);
                if (set.isDrawCirclesEnabled()) {
                    paint.setColor(set.getColor());
                    // A plain 3 dp dot in the line colour, unlike MPAndroidChart, whose default
                    // circle is larger, with a hole, in the data set's circle colour.
                    canvas.drawCircle(x, y, 3 * dp, paint);
                }
                // Values are drawn at any entry count, unlike MPAndroidChart, which stops drawing
                // them above its maximum visible count (100 by default).
                if (set.isDrawValuesEnabled()) {
                    paint.setColor(set.getValueTextColor());
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(String.format(Locale.US, "%.2f", e.getY()), x, y - 5 * dp, paint);
                }
            }
            if (legend.isEnabled()) {
                float y = getHeight() - label / 2;
                paint.setColor(set.getColor());
                canvas.drawRect(legendX, y - 8 * dp, legendX + 8 * dp, y, paint);
                paint.setColor(legend.getTextColor());
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(set.getLabel(), legendX + 12 * dp, y, paint);
                legendX += 24 * dp + paint.measureText(set.getLabel());
            }
        }

        if (description.isEnabled() && description.getText().length() > 0) {
            paint.setColor(description.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), right - description.getXOffset() * dp, bottom - description.getYOffset() * dp, paint);
        }
    }

    private void drawYLabel(Canvas canvas, YAxis axis, String text, float left, float top, float right, float y,
                            Paint.Align align, float x, float dp) {
        if (!axis.isEnabled())
            return;
        if (axis.isDrawGridLinesEnabled()) {
            paint.setColor(axis.getGridColor());
            canvas.drawLine(left, y, right, y, paint);
        }
        paint.setColor(axis.getTextColor());
        paint.setTextAlign(align);
        float dx = align == Paint.Align.LEFT ? axis.getXOffset() * dp : -axis.getXOffset() * dp;
        canvas.drawText(text, x + dx, y + axis.getYOffset() * dp, paint);
    }
}
