// Stand-in for MPAndroidChart's YAxis (2.x form; the real library is not served here): the value range the
// app sets or the data gives, and how many labels to draw.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private Float mCustomAxisMin;
    private Float mCustomAxisMax;
    private boolean mStartAtZero = true;
    private int mLabelCount = 6;
    private boolean mForceLabels = false;
    private float mAxisMinimum;
    private float mAxisMaximum;

    public void setAxisMinValue(float min) {
        mCustomAxisMin = min;
    }

    public void setAxisMaxValue(float max) {
        mCustomAxisMax = max;
    }

    /** true sets the minimum to 0; false drops a set minimum, so the data's minimum is used. */
    public void setStartAtZero(boolean startAtZero) {
        mStartAtZero = startAtZero;
        mCustomAxisMin = startAtZero ? Float.valueOf(0f) : null;
    }

    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public boolean isForceLabelsEnabled() {
        return mForceLabels;
    }

    /** Sets the range from the values set, else from the data with 10 % room. */
    public void calculate(float dataMin, float dataMax) {
        float range = dataMax - dataMin == 0f ? 1f : Math.abs(dataMax - dataMin);
        mAxisMinimum = mCustomAxisMin != null ? mCustomAxisMin
                : mStartAtZero ? Math.min(0f, dataMin) : dataMin - range * 0.1f;
        mAxisMaximum = mCustomAxisMax != null ? mCustomAxisMax : dataMax + range * 0.1f;
        if (mAxisMaximum <= mAxisMinimum) mAxisMaximum = mAxisMinimum + 1f;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }
}
