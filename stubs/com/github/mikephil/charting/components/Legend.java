// Stand-in for MPAndroidChart's Legend (the real library is not served here): whether and where a chart
// lists its colours with their labels.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendPosition {
        RIGHT_OF_CHART_INSIDE
    }

    private LegendPosition mPosition = LegendPosition.RIGHT_OF_CHART_INSIDE;

    public LegendPosition getPosition() {
        return mPosition;
    }

    public void setPosition(LegendPosition position) {
        mPosition = position;
    }
}
