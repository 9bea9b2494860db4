/*
 * Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting), which no registry serves:
 * a vertical axis, on the chart's left or right side.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
