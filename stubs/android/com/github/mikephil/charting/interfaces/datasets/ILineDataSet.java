/*
 * Stand-in for MPAndroidChart's ILineDataSet (com.github.mikephil.charting), which no registry
 * serves: what a line chart reads from a data set to draw it.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    boolean isDrawValuesEnabled();

    int getValueTextColor();

    boolean isDrawFilledEnabled();

    int getFillAlpha();

    boolean isDrawCirclesEnabled();
}
