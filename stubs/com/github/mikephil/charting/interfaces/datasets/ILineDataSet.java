// Stand-in for MPAndroidChart's ILineDataSet (the real library is not served here): what LineChart reads
// from a line data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet extends IDataSet<Entry> {
    float getLineWidth();

    float getCircleSize();

    int getCircleColor();

    int getCircleColorHole();

    boolean isDrawCirclesEnabled();

    boolean isDrawCircleHoleEnabled();

    int getFillColor();

    int getFillAlpha();

    boolean isDrawFilledEnabled();

    boolean isDrawCubicEnabled();
}
