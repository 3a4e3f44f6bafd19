// Stand-in for MPAndroidChart's BarLineChartBase (2.x form; the real library is not served here): the base
// of the charts with axes. Holds the axes, the visible x range and the offsets the app sets, draws the axes,
// grid, limit lines and value labels, and scrolls by drag.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.text.DecimalFormat;
import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    protected final XAxis mXAxis = new XAxis();
    private final DecimalFormat mAxisFormat = new DecimalFormat("###,###,##0.##");
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom = false;
    private boolean mDrawGridBackground = true;
    private int mMaxVisibleCount = 100;
    private float mVisibleXRangeMaximum = Float.MAX_VALUE;
    private float mViewLeftX = -Float.MAX_VALUE;
    private float[] mCustomOffsets;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public boolean isDragEnabled() {
        return mDragEnabled && mData != null;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    /** Kept for the app's calls; this stand-in does not zoom. */
    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    /** Kept for the app's calls; this stand-in does not zoom. */
    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** Value labels are drawn only while the data holds fewer entries than this. */
    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    /** The widest x range shown at once; the rest is reached by dragging. */
    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMaximum = maxXRange;
        invalidate();
    }

    /** Moves the left side of the shown range to this x index. */
    public void moveViewToX(float xIndex) {
        mViewLeftX = xIndex;
        invalidate();
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mCustomOffsets = new float[]{left, top, right, bottom};
        invalidate();
    }

    protected abstract void drawData(Canvas canvas);

    protected float getXChartMin() {
        return 0f;
    }

    protected float getXChartMax() {
        return Math.max(mData.getXValCount() - 1, 0);
    }

    private float visibleRange() {
        return Math.max(Math.min(mVisibleXRangeMaximum, getXChartMax() - getXChartMin()), 1f);
    }

    private float viewLeft() {
        float maxLeft = Math.max(getXChartMax() - visibleRange(), getXChartMin());
        return Math.max(getXChartMin(), Math.min(mViewLeftX, maxLeft));
    }

    protected float xPx(float x) {
        RectF c = mViewPortHandler.getContentRect();
        return c.left + (x - viewLeft()) / visibleRange() * c.width();
    }

    protected float yPx(float y) {
        RectF c = mViewPortHandler.getContentRect();
        float min = mAxisLeft.getAxisMinimum();
        return c.bottom - (y - min) / (mAxisLeft.getAxisMaximum() - min) * c.height();
    }

    @Override
    protected void calculateOffsets() {
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
        // Both axes take their range from all data sets together, because this stub keeps no axis
        // dependency. MPAndroidChart instead sizes each axis from the data sets bound to it.
        mAxisRight.calculate(mData.getYMin(), mData.getYMax());
        if (mCustomOffsets != null) {
            mViewPortHandler.restrainViewPort(mCustomOffsets[0], mCustomOffsets[1], mCustomOffsets[2], mCustomOffsets[3]);
            return;
        }
        float left = dp(10f), top = dp(10f), right = dp(10f), bottom = dp(10f);
        if (mAxisLeft.isEnabled()) left += labelWidth(mAxisLeft);
        if (mAxisRight.isEnabled()) right += labelWidth(mAxisRight);
        if (mXAxis.isEnabled()) {
            float height = dp(mXAxis.getTextSize()) * 1.5f;
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom += height;
            else top += height;
        }
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
    }

    private float labelWidth(YAxis axis) {
        mPaint.setTextSize(dp(axis.getTextSize()));
        return Math.max(mPaint.measureText(mAxisFormat.format(axis.getAxisMinimum())),
                mPaint.measureText(mAxisFormat.format(axis.getAxisMaximum())));
    }

    @Override
    protected void drawChart(Canvas canvas) {
        RectF c = mViewPortHandler.getContentRect();
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(c, mPaint);
        }
        drawYAxis(canvas, mAxisLeft, true);
        drawYAxis(canvas, mAxisRight, false);
        drawXAxis(canvas);
        canvas.save();
        canvas.clipRect(c);
        drawData(canvas);
        canvas.restore();
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
        RectF c = mViewPortHandler.getContentRect();
        for (LimitLine line : axis.getLimitLines()) drawLimitLine(canvas, line);
        if (!axis.isEnabled()) return;
        float x = left ? c.left : c.right;
        mPaint.setStrokeWidth(dp(1f));
        mPaint.setTextSize(dp(axis.getTextSize()));
        mPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (float value : labelValues(axis)) {
            // Both axes place their labels with the left axis range. MPAndroidChart maps each axis
            // with its own range, so right-axis labels can differ there when the two axes have
            // different minimums or maximums.
            float y = yPx(value);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(axis.getGridColor());
            canvas.drawLine(c.left, y, c.right, y, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(axis.getTextColor());
            canvas.drawText(mAxisFormat.format(value), left ? x - dp(5f) : x + dp(5f), y + mPaint.getTextSize() / 3f, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(axis.getAxisLineColor());
        canvas.drawLine(x, c.top, x, c.bottom, mPaint);
    }

    /** Evenly spread label values; unless forced, the step is rounded up to one significant digit. */
    private float[] labelValues(YAxis axis) {
        int count = Math.max(axis.getLabelCount(), 2);
        float min = axis.getAxisMinimum();
        float max = axis.getAxisMaximum();
        float step = (max - min) / (count - 1);
        float first = min;
        if (!axis.isForceLabelsEnabled()) {
            double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
            step = (float) (Math.ceil(step / magnitude) * magnitude);
            first = (float) (Math.ceil(min / step) * step);
            count = (int) Math.floor((max - first) / step) + 1;
        }
        float[] values = new float[Math.max(count, 0)];
        for (int i = 0; i < values.length; i++) values[i] = first + i * step;
        return values;
    }

    private void drawXAxis(Canvas canvas) {
        if (!mXAxis.isEnabled()) return;
        RectF c = mViewPortHandler.getContentRect();
        boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float axisY = bottom ? c.bottom : c.top;
        mPaint.setStrokeWidth(dp(1f));
        mPaint.setTextSize(dp(mXAxis.getTextSize()));
        mPaint.setTextAlign(Paint.Align.CENTER);
        List<String> labels = mData.getXVals();
        int skip = mXAxis.getLabelsToSkip();
        if (skip < 0) {
            float widest = 0f;
            for (String label : labels) widest = Math.max(widest, mPaint.measureText(label));
            skip = Math.max((int) Math.ceil(widest * 1.2f / (c.width() / visibleRange())) - 1, 0);
        }
        for (int i = 0; i < labels.size(); i += skip + 1) {
            float x = xPx(i);
            if (x < c.left - 1f || x > c.right + 1f) continue;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(mXAxis.getGridColor());
            canvas.drawLine(x, c.top, x, c.bottom, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mXAxis.getTextColor());
            canvas.drawText(labels.get(i), x, bottom ? axisY + mPaint.getTextSize() * 1.2f : axisY - mPaint.getTextSize() * 0.4f, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mXAxis.getAxisLineColor());
        canvas.drawLine(c.left, axisY, c.right, axisY, mPaint);
    }

    private void drawLimitLine(Canvas canvas, LimitLine line) {
        RectF c = mViewPortHandler.getContentRect();
        float y = yPx(line.getLimit());
        Path path = new Path();
        path.moveTo(c.left, y);
        path.lineTo(c.right, y);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(line.getLineColor());
        mPaint.setStrokeWidth(dp(line.getLineWidth()));
        mPaint.setPathEffect(line.getDashPathEffect());
        canvas.drawPath(path, mPaint);
        mPaint.setPathEffect(null);
        if (line.getLabel() == null || line.getLabel().isEmpty()) return;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(line.getTextColor());
        mPaint.setTextSize(dp(line.getTextSize()));
        mPaint.setTextAlign(Paint.Align.RIGHT);
        float labelY = line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP
                ? y - dp(4f) : y + mPaint.getTextSize() + dp(2f);
        canvas.drawText(line.getLabel(), c.right - dp(4f), labelY, mPaint);
    }

    /** Whether the data sets' value labels are drawn. */
    protected boolean valuesShown(IDataSet<?> set) {
        return set.isDrawValuesEnabled() && mData.getEntryCount() < mMaxVisibleCount;
    }

    protected void drawValue(Canvas canvas, IDataSet<?> set, Entry e, int dataSetIndex, float x, float y) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(set.getValueTextColor());
        mPaint.setTextSize(dp(set.getValueTextSize()));
        mPaint.setTextAlign(Paint.Align.CENTER);
        String text = set.getValueFormatter().getFormattedValue(e.getVal(), e, dataSetIndex, mViewPortHandler);
        canvas.drawText(text, x, y - dp(5f), mPaint);
    }

    /** The entry at the tapped x index nearest the tapped value; for a stacked bar, the part tapped. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        RectF c = mViewPortHandler.getContentRect();
        int xIndex = Math.round(viewLeft() + (x - c.left) / c.width() * visibleRange());
        float min = mAxisLeft.getAxisMinimum();
        float value = min + (c.bottom - y) / c.height() * (mAxisLeft.getAxisMaximum() - min);
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IDataSet<?> set = mData.getDataSetByIndex(i);
            Entry e = set.getEntryForXIndex(xIndex);
            if (e == null || !set.isHighlightEnabled() || Math.abs(e.getVal() - value) >= bestDistance) continue;
            bestDistance = Math.abs(e.getVal() - value);
            best = new Highlight(xIndex, i, e instanceof BarEntry ? stackIndex((BarEntry) e, value) : -1);
        }
        return best;
    }

    private static int stackIndex(BarEntry e, float value) {
        float[] vals = e.getVals();
        float sum = 0f;
        for (int k = 0; k < vals.length; k++) {
            sum += Math.max(vals[k], 0f);
            if (value <= sum) return k;
        }
        return vals.length - 1;
    }

    @Override
    protected boolean isDragActive() {
        return mDragEnabled && mData != null;
    }

    @Override
    protected void dragBy(float fromX, float fromY, float toX, float toY) {
        mViewLeftX = viewLeft() - (toX - fromX) / mViewPortHandler.getContentRect().width() * visibleRange();
        invalidate();
    }
}
