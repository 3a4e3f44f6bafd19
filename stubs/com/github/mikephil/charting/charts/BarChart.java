// Stand-in for MPAndroidChart's BarChart (2.x form; the real library is not served here): holds the data the
// app gives it and draws each entry as a bar, stacked parts in the data set's colours.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarChart extends BarLineChartBase<BarData> {
    private boolean mDrawBarShadow = false;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A grey bar over the whole height behind each bar. */
    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    @Override
    protected float getXChartMin() {
        return -0.5f;
    }

    @Override
    protected float getXChartMax() {
        return mData.getXValCount() - 0.5f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        RectF c = mViewPortHandler.getContentRect();
        float width = 0.85f / mData.getDataSetCount();
        mPaint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            boolean stacked = set.isStacked();
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = xPx(e.getXIndex() - 0.425f + s * width);
                float right = xPx(e.getXIndex() - 0.425f + (s + 1) * width);
                if (mDrawBarShadow) {
                    mPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, c.top, right, c.bottom, mPaint);
                }
                float[] vals = e.getVals();
                float positive = 0f, negative = 0f;
                for (int k = 0; k < vals.length; k++) {
                    float from = vals[k] >= 0 ? positive : negative;
                    float to = from + vals[k];
                    if (vals[k] >= 0) positive = to;
                    else negative = to;
                    mPaint.setColor(set.getColor(stacked ? k : i));
                    canvas.drawRect(left, yPx(Math.max(from, to) * mPhaseY), right, yPx(Math.min(from, to) * mPhaseY), mPaint);
                }
                // The label always sits 5dp above the bar's value end, even for negative bars.
                // MPAndroidChart, by default, puts a negative bar's label below the bar.
                if (valuesShown(set)) drawValue(canvas, set, e, s, (left + right) / 2f, yPx(e.getVal() * mPhaseY));
            }
        }
    }

    /** A stacked data set lists its stack parts with their labels. */
    @Override
    protected void collectLegend(List<Integer> colors, List<String> labels) {
        for (IBarDataSet set : mData.getDataSets()) {
            if (!set.isStacked()) {
                colors.add(set.getColor());
                labels.add(set.getLabel());
                continue;
            }
            String[] stackLabels = set.getStackLabels();
            for (int k = 0; k < set.getStackSize(); k++) {
                colors.add(set.getColor(k));
                labels.add(stackLabels[k % stackLabels.length]);
            }
        }
    }
}
