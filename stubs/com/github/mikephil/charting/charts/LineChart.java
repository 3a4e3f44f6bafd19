// Stand-in for MPAndroidChart's LineChart (2.x form; the real library is not served here): holds the data the
// app gives it and draws each data set as a line through its entries, with fill, circles and values as set.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Draws each data set itself in drawData, whereas the library's LineChart hands drawing to a
 * separate renderer: a path through the entries scaled by mPhaseY, straight or cubic with midpoint
 * control points, an optional fill down to the axis value nearest zero, then circles and values.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            ILineDataSet set = mData.getDataSetByIndex(s);
            int count = set.getEntryCount();
            if (count == 0) continue;
            Path line = new Path();
            float firstX = xPx(set.getEntryForIndex(0).getXIndex());
            float prevX = 0f, prevY = 0f;
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = xPx(e.getXIndex());
                float y = yPx(e.getVal() * mPhaseY);
                if (i == 0) line.moveTo(x, y);
                else if (set.isDrawCubicEnabled()) line.cubicTo((prevX + x) / 2f, prevY, (prevX + x) / 2f, y, x, y);
                else line.lineTo(x, y);
                prevX = x;
                prevY = y;
            }
            if (set.isDrawFilledEnabled()) {
                float base = yPx(Math.max(mAxisLeft.getAxisMinimum(), Math.min(0f, mAxisLeft.getAxisMaximum())));
                Path fill = new Path(line);
                fill.lineTo(prevX, base);
                fill.lineTo(firstX, base);
                fill.close();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                mPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, mPaint);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(line, mPaint);
            float radius = dp(set.getCircleSize());
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = xPx(e.getXIndex());
                float y = yPx(e.getVal() * mPhaseY);
                if (set.isDrawCirclesEnabled()) {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(set.getCircleColor());
                    canvas.drawCircle(x, y, radius, mPaint);
                    if (set.isDrawCircleHoleEnabled()) {
                        mPaint.setColor(set.getCircleColorHole());
                        canvas.drawCircle(x, y, radius / 2f, mPaint);
                    }
                }
                if (valuesShown(set)) drawValue(canvas, set, e, s, x, set.isDrawCirclesEnabled() ? y - radius : y);
            }
        }
    }
}
