// Stand-in for MPAndroidChart's PieDataSet (2.x form; the real library is not served here): pie slices and
// the gap between them.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<Entry> {
    private float mSliceSpace = 0f;

    public PieDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public float getSliceSpace() {
        return mSliceSpace;
    }

    /** The gap between slices in degrees, 0 to 20. */
    public void setSliceSpace(float degrees) {
        mSliceSpace = Math.max(0f, Math.min(degrees, 20f));
    }
}
