// Stand-in for MPAndroidChart's Chart (2.x form; the real library is not served here): the base of the chart
// views. Holds the data the app gives it, draws the no-data text, legend and description, answers taps
// (value selected, gesture listener), drags and animateY.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected T mData;
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The share of each value drawn, 0..1 while animateY runs. */
    protected float mPhaseY = 1f;
    private final Legend mLegend = new Legend();
    private String mDescription = "Description";
    private String mNoDataText = "No chart data available.";
    private String mNoDataTextDescription;
    private OnChartValueSelectedListener mSelectionListener;
    private OnChartGestureListener mGestureListener;
    private ChartTouchListener.ChartGesture mLastGesture = ChartTouchListener.ChartGesture.NONE;
    private float mLastX;
    private float mLastY;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    /** Removes the data sets; the data object stays. */
    public void clearValues() {
        if (mData != null) mData.clearValues();
        invalidate();
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextDescription(String text) {
        mNoDataTextDescription = text;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    /** Grows the values from 0 to their size. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing::ease);
        animator.addUpdateListener(a -> {
            mPhaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /** Sets the content area of mViewPortHandler inside the view. */
    protected abstract void calculateOffsets();

    protected abstract void drawChart(Canvas canvas);

    /** The value under a tap, or null. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    /** Whether a drag moves the chart. */
    protected abstract boolean isDragActive();

    protected abstract void dragBy(float fromX, float fromY, float toX, float toY);

    /** The colours and labels the legend lists: one per data set unless a chart says otherwise. */
    protected void collectLegend(List<Integer> colors, List<String> labels) {
        for (IDataSet<?> set : mData.getDataSets()) {
            colors.add(set.getColor());
            labels.add(set.getLabel());
        }
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setPathEffect(null);
        if (mData == null || mData.getEntryCount() == 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextSize(dp(12f));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            if (mNoDataTextDescription != null && !mNoDataTextDescription.isEmpty())
                canvas.drawText(mNoDataTextDescription, getWidth() / 2f, getHeight() / 2f + dp(18f), mPaint);
            return;
        }
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        calculateOffsets();
        drawChart(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setPathEffect(null);
        if (mLegend.isEnabled()) drawLegend(canvas);
        if (mDescription != null && !mDescription.isEmpty()) {
            mPaint.setColor(Color.BLACK);
            mPaint.setTextSize(dp(9f));
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - dp(10f), getHeight() - dp(10f), mPaint);
        }
    }

    /** A column of colour squares and labels at the top right, inside the chart. */
    private void drawLegend(Canvas canvas) {
        // Unlike MPAndroidChart, whose default legend is a row below the chart on the left, this
        // stub always draws a column at the top right. It reads only the legend's enabled flag,
        // text size and text colour.
        List<Integer> colors = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        collectLegend(colors, labels);
        mPaint.setTextSize(dp(mLegend.getTextSize()));
        mPaint.setTextAlign(Paint.Align.RIGHT);
        float size = mPaint.getTextSize();
        float right = getWidth() - dp(5f);
        float y = dp(5f) + size;
        for (int i = 0; i < colors.size(); i++) {
            String label = labels.get(i) == null ? "" : labels.get(i);
            mPaint.setColor(mLegend.getTextColor());
            canvas.drawText(label, right, y, mPaint);
            float left = right - mPaint.measureText(label) - size * 1.5f;
            mPaint.setColor(colors.get(i));
            canvas.drawRect(left, y - size, left + size, y, mPaint);
            y += size * 1.5f;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mSelectionListener == null && mGestureListener == null && !isDragActive()) return super.onTouchEvent(e);
        float x = e.getX();
        float y = e.getY();
        // Only down, move and up are handled. There is no double tap, long press, fling or pinch,
        // so onChartDoubleTapped, onChartLongPressed and onChartFling are never called, unlike
        // MPAndroidChart.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastGesture = ChartTouchListener.ChartGesture.NONE;
                mLastX = x;
                mLastY = y;
                if (mGestureListener != null) mGestureListener.onChartGestureStart(e, mLastGesture);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLastGesture == ChartTouchListener.ChartGesture.DRAG || isDragActive()
                        && Math.hypot(x - mLastX, y - mLastY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mLastGesture = ChartTouchListener.ChartGesture.DRAG;
                    dragBy(mLastX, mLastY, x, y);
                    if (mGestureListener != null) mGestureListener.onChartTranslate(e, x - mLastX, y - mLastY);
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mLastGesture != ChartTouchListener.ChartGesture.DRAG) {
                    mLastGesture = ChartTouchListener.ChartGesture.SINGLE_TAP;
                    if (mGestureListener != null) mGestureListener.onChartSingleTapped(e);
                    if (mSelectionListener != null && mData != null) select(getHighlightByTouchPoint(x, y));
                    performClick();
                }
                if (mGestureListener != null) mGestureListener.onChartGestureEnd(e, mLastGesture);
                break;
            default:
                break;
        }
        return true;
    }

    private void select(Highlight h) {
        // No highlight is kept or drawn, and every tap on a value reports it again. MPAndroidChart
        // draws the highlight, and a second tap on the same value clears it and calls
        // onNothingSelected.
        Entry e = h == null ? null : mData.getDataSetByIndex(h.getDataSetIndex()).getEntryForXIndex(h.getXIndex());
        if (e == null) mSelectionListener.onNothingSelected();
        else mSelectionListener.onValueSelected(e, h.getDataSetIndex(), h);
    }
}
