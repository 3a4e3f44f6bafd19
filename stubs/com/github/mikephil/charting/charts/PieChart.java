// Stand-in for MPAndroidChart's PieChart (2.x form; the real library is not served here): holds the data the
// app gives it and draws the entries as slices around a hole, with values and slice labels as set; a drag
// turns it when rotation is enabled.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class PieChart extends Chart<PieData> {
    private final RectF mCircle = new RectF();
    private float mHoleRadius = 50f;
    private float mTransparentCircleRadius = 55f;
    private float mRotationAngle = 270f;
    private boolean mRotationEnabled = true;
    private boolean mDrawSliceText = true;
    private int mHoleColor = Color.WHITE;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getHoleRadius() {
        return mHoleRadius;
    }

    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    public float getTransparentCircleRadius() {
        return mTransparentCircleRadius;
    }

    /** In percent of the pie's radius: a half-transparent ring in the hole colour around the hole. */
    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadius = percent;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    /** Whether each slice shows its x label. */
    public void setDrawSliceText(boolean enabled) {
        mDrawSliceText = enabled;
    }

    public float getRotationAngle() {
        return mRotationAngle;
    }

    /** Where the first slice starts, in degrees clockwise from 3 o'clock. */
    public void setRotationAngle(float angle) {
        // A negative angle stays negative in this stub (setRotationAngle(-90) stores -90), unlike
        // MPAndroidChart, which adds 360 until the angle is at least 0 and so stores 270.
        mRotationAngle = angle % 360f;
    }

    public boolean isRotationEnabled() {
        return mRotationEnabled;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    @Override
    protected void calculateOffsets() {
        mViewPortHandler.restrainViewPort(dp(10f), dp(10f), dp(10f), dp(10f));
        RectF c = mViewPortHandler.getContentRect();
        float radius = Math.min(c.width(), c.height()) / 2f;
        mCircle.set(c.centerX() - radius, c.centerY() - radius, c.centerX() + radius, c.centerY() + radius);
    }

    @Override
    protected void drawChart(Canvas canvas) {
        PieDataSet set = mData.getDataSet();
        float total = mData.getYValueSum();
        if (total <= 0f) return;
        float radius = mCircle.width() / 2f;
        float angle = mRotationAngle;
        mPaint.setStyle(Paint.Style.FILL);
        for (int j = 0; j < set.getEntryCount(); j++) {
            float sweep = set.getEntryForIndex(j).getVal() / total * 360f * mPhaseY;
            mPaint.setColor(set.getColor(j));
            if (sweep > set.getSliceSpace())
                canvas.drawArc(mCircle, angle + set.getSliceSpace() / 2f, sweep - set.getSliceSpace(), true, mPaint);
            angle += sweep;
        }
        // In this stub the hole and its translucent ring are drawn only when the hole radius is
        // above 0, while MPAndroidChart turns the hole on and off with its own hole switch.
        if (mHoleRadius > 0f) {
            mPaint.setColor(mHoleColor);
            mPaint.setAlpha(100);
            canvas.drawCircle(mCircle.centerX(), mCircle.centerY(), radius * mTransparentCircleRadius / 100f, mPaint);
            mPaint.setColor(mHoleColor);
            canvas.drawCircle(mCircle.centerX(), mCircle.centerY(), radius * mHoleRadius / 100f, mPaint);
        }
        List<String> xVals = mData.getXVals();
        float textRadius = (radius + radius * mHoleRadius / 100f) / 2f;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(dp(set.getValueTextSize()));
        mPaint.setColor(set.getValueTextColor());
        angle = mRotationAngle;
        for (int j = 0; j < set.getEntryCount(); j++) {
            Entry e = set.getEntryForIndex(j);
            float sweep = e.getVal() / total * 360f * mPhaseY;
            double middle = Math.toRadians(angle + sweep / 2f);
            float x = mCircle.centerX() + textRadius * (float) Math.cos(middle);
            float y = mCircle.centerY() + textRadius * (float) Math.sin(middle);
            if (set.isDrawValuesEnabled())
                canvas.drawText(set.getValueFormatter().getFormattedValue(e.getVal(), e, 0, mViewPortHandler), x, y, mPaint);
            if (mDrawSliceText && j < xVals.size())
                canvas.drawText(xVals.get(j), x, y + mPaint.getTextSize(), mPaint);
            angle += sweep;
        }
    }

    /** The slice under the tap; the hole and the outside pick nothing. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        float radius = mCircle.width() / 2f;
        double distance = Math.hypot(x - mCircle.centerX(), y - mCircle.centerY());
        float total = mData.getYValueSum();
        if (distance > radius || distance < radius * mHoleRadius / 100f || total <= 0f) return null;
        float angle = angleAt(x, y) - mRotationAngle;
        angle = (angle % 360f + 360f) % 360f;
        PieDataSet set = mData.getDataSet();
        float sum = 0f;
        for (int j = 0; j < set.getEntryCount(); j++) {
            sum += set.getEntryForIndex(j).getVal() / total * 360f;
            if (angle < sum) return new Highlight(set.getEntryForIndex(j).getXIndex(), 0, -1);
        }
        return null;
    }

    private float angleAt(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - mCircle.centerY(), x - mCircle.centerX()));
    }

    @Override
    protected boolean isDragActive() {
        return mRotationEnabled && mData != null;
    }

    @Override
    protected void dragBy(float fromX, float fromY, float toX, float toY) {
        setRotationAngle(mRotationAngle + angleAt(toX, toY) - angleAt(fromX, fromY) + 360f);
        invalidate();
    }

    /** Each slice with its x label. */
    @Override
    protected void collectLegend(List<Integer> colors, List<String> labels) {
        PieDataSet set = mData.getDataSet();
        List<String> xVals = mData.getXVals();
        for (int j = 0; j < set.getEntryCount(); j++) {
            colors.add(set.getColor(j));
            labels.add(j < xVals.size() ? xVals.get(j) : null);
        }
    }
}
