// Stand-in for MPAndroidChart's ChartTouchListener (the real library is not served here): here only the
// kinds of gesture a chart reports to its OnChartGestureListener (the charts handle touches themselves).
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {

    public enum ChartGesture {
        NONE, DRAG, SINGLE_TAP
    }
}
