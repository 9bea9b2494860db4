/*
 * Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting), which no registry serves:
 * the colour and label of each data set, under the chart.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
