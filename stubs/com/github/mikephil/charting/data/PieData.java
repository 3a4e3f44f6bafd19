// Stand-in for MPAndroidChart's PieData (2.x form; the real library is not served here): one pie data set
// and the slice labels.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PieData extends ChartData<PieDataSet> {
    public PieData(List<String> xVals, PieDataSet dataSet) {
        super(xVals, new ArrayList<>(Collections.singletonList(dataSet)));
    }

    public PieDataSet getDataSet() {
        return mDataSets.get(0);
    }

    public float getYValueSum() {
        float sum = 0f;
        for (Entry e : getDataSet().getYVals()) sum += e.getVal();
        return sum;
    }
}
