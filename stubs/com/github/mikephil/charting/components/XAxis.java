// Stand-in for MPAndroidChart's XAxis (2.x form; the real library is not served here): where the x labels go
// and how many to skip between two drawn ones.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    private int mLabelsToSkip = -1;

    public XAxisPosition getPosition() {
        return mPosition;
    }

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public void setLabelsToSkip(int count) {
        mLabelsToSkip = Math.max(count, 0);
    }

    /** The labels skipped between two drawn ones, -1 until set (then the chart fits them to the width). */
    public int getLabelsToSkip() {
        return mLabelsToSkip;
    }
}
