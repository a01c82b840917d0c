// Stand-in for MPAndroidChart's LineChart (com.github.PhilJay:MPAndroidChart, JitPack only, not served):
// a View holding LineData; it draws each data set as a plain line in the set's colour, scaled to the view
// over the visible x range (setVisibleXRangeMaximum, moveViewToX), with the axis labels and grid lines and
// the legend as their settings say. Touch, pinch and scale settings are kept; this view has no gestures.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DecimalFormat;

public class LineChart extends View {

    private static final int LABEL_COUNT = 6;

    private LineData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend mLegend = new Legend();
    /**
     * This stub never draws the description, even while it is enabled; MPAndroidChart draws the
     * description text in a corner of the chart.
     */
    private final Description mDescription = new Description();

    private boolean mTouchEnabled = true;
    private boolean mPinchZoomEnabled = false;
    private boolean mScaleEnabled = true;
    private boolean mDrawGridBackground = false;
    private float mVisibleXRangeMaximum = Float.MAX_VALUE;
    // Lowest x shown, set by moveViewToX; NaN shows the data from its first x.
    private float mViewLowestX = Float.NaN;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint();
    private final Paint mFormPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final DecimalFormat mNumberFormat = new DecimalFormat("#,##0.##");

    /**
     * Only the layout-inflation constructor is given here; MPAndroidChart's LineChart also has a
     * constructor taking just a Context, so a chart created in code will not build against this
     * stub.
     */
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        mGridPaint.setColor(Color.rgb(200, 200, 200));
        mGridPaint.setStrokeWidth(1f);
        mTextPaint.setTextSize(10f * getResources().getDisplayMetrics().density);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setData(LineData data) {
        mData = data;
        notifyDataSetChanged();
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    /** Recomputes the bounds of the data after entries were added. */
    public void notifyDataSetChanged() {
        if (mData != null) {
            mData.notifyDataChanged();
        }
    }

    /** Drops the data; the chart shows its no-data text until setData. */
    public void clear() {
        mData = null;
        invalidate();
    }

    /** Undoes any move of the view: the data is shown again from its first x. */
    public void fitScreen() {
        mViewLowestX = Float.NaN;
        invalidate();
    }

    /** At most this many x units are shown at once. */
    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMaximum = maxXRange;
        invalidate();
    }

    /** Moves the view so that its left edge is at this x (kept within the data). */
    public void moveViewToX(float xValue) {
        mViewLowestX = xValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float textSize = mTextPaint.getTextSize();
        if (mData == null) {
            mTextPaint.setColor(Color.rgb(247, 189, 51));
            String text = "No chart data available.";
            canvas.drawText(text, (getWidth() - mTextPaint.measureText(text)) / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        float left = getPaddingLeft() + 4f * density;
        float right = getWidth() - getPaddingRight() - 4f * density;
        float top = getPaddingTop() + 4f * density;
        float bottom = getHeight() - getPaddingBottom() - 4f * density;
        float legendBaseline = bottom;
        if (mLegend.isEnabled() && mData.getDataSetCount() > 0) {
            bottom -= textSize * 1.8f;
        }
        boolean xLabels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
        boolean xOnTop = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        if (xLabels && xOnTop) {
            top += textSize * 1.5f;
        } else if (xLabels) {
            bottom -= textSize * 1.5f;
        }

        boolean hasEntries = mData.getEntryCount() > 0;
        float xMin = hasEntries ? mData.getXMin() : 0f;
        float xRange = hasEntries ? Math.min(mData.getXMax() - xMin, mVisibleXRangeMaximum) : 1f;
        float lowX = xMin;
        if (!Float.isNaN(mViewLowestX)) {
            lowX = Math.max(xMin, Math.min(mViewLowestX, mData.getXMax() - xRange));
        }
        if (xRange <= 0f) {
            xRange = 1f;
            lowX -= 0.5f;
        }
        // Both y axes share one range taken over all data sets in this stub; MPAndroidChart scales
        // each axis from the data sets bound to it by their axis dependency.
        float yMin = hasEntries ? mData.getYMin() : 0f;
        float yMax = hasEntries ? mData.getYMax() : 1f;
        if (yMax == yMin) {
            yMax += 1f;
            yMin -= 1f;
        }
        float ySpace = (yMax - yMin) * 0.1f;
        yMax += ySpace;
        yMin -= ySpace;
        float[] yValues = axisValues(yMin, yMax);

        for (YAxis axis : new YAxis[] {mAxisLeft, mAxisRight}) {
            if (axis.isEnabled() && axis.isDrawLabelsEnabled()) {
                float width = 0f;
                for (float v : yValues) {
                    width = Math.max(width, mTextPaint.measureText(label(axis, v)));
                }
                if (axis.getAxisDependency() == YAxis.AxisDependency.LEFT) {
                    left += width + 4f * density;
                } else {
                    right -= width + 4f * density;
                }
            }
        }
        if (right <= left || bottom <= top) {
            return;
        }
        if (mDrawGridBackground) {
            mGridPaint.setStyle(Paint.Style.FILL);
            mGridPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, mGridPaint);
            mGridPaint.setColor(Color.rgb(200, 200, 200));
        }

        // Axes: grid lines and labels.
        for (YAxis axis : new YAxis[] {mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled()) {
                continue;
            }
            mTextPaint.setColor(axis.getTextColor());
            for (float v : yValues) {
                float y = bottom - (v - yMin) / (yMax - yMin) * (bottom - top);
                if (axis.isDrawGridLinesEnabled()) {
                    canvas.drawLine(left, y, right, y, mGridPaint);
                }
                if (axis.isDrawLabelsEnabled()) {
                    String text = label(axis, v);
                    float x = axis.getAxisDependency() == YAxis.AxisDependency.LEFT
                            ? left - 2f * density - mTextPaint.measureText(text) : right + 2f * density;
                    canvas.drawText(text, x, y + textSize / 3f, mTextPaint);
                }
            }
        }
        if (mXAxis.isEnabled()) {
            mTextPaint.setColor(mXAxis.getTextColor());
            for (float v : axisValues(lowX, lowX + xRange)) {
                float x = left + (v - lowX) / xRange * (right - left);
                if (mXAxis.isDrawGridLinesEnabled()) {
                    canvas.drawLine(x, top, x, bottom, mGridPaint);
                }
                if (xLabels) {
                    String text = label(mXAxis, v);
                    float textX = x - mTextPaint.measureText(text) / 2f;
                    if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                        textX = Math.max(left, Math.min(textX, right - mTextPaint.measureText(text)));
                    }
                    float textY = xOnTop ? top - textSize * 0.5f : bottom + textSize * 1.2f;
                    canvas.drawText(text, textX, textY, mTextPaint);
                }
            }
        }

        // Data sets: one plain line each.
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (ILineDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            mPath.reset();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = left + (e.getX() - lowX) / xRange * (right - left);
                float y = bottom - (e.getY() - yMin) / (yMax - yMin) * (bottom - top);
                if (i == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
            }
            mLinePaint.setColor(set.getColor());
            mLinePaint.setStrokeWidth(Math.max(1f, set.getLineWidth() * density));
            canvas.drawPath(mPath, mLinePaint);
        }
        canvas.restore();

        if (mLegend.isEnabled()) {
            drawLegend(canvas, getPaddingLeft() + 4f * density, legendBaseline, textSize);
        }
    }

    private void drawLegend(Canvas canvas, float x, float baseline, float textSize) {
        float form = textSize * 0.8f;
        float centerY = baseline - textSize / 3f;
        for (ILineDataSet set : mData.getDataSets()) {
            mFormPaint.setColor(set.getColor());
            if (mLegend.getForm() == Legend.LegendForm.CIRCLE) {
                canvas.drawCircle(x + form / 2f, centerY, form / 2f, mFormPaint);
            } else {
                canvas.drawRect(x, centerY - form / 2f, x + form, centerY + form / 2f, mFormPaint);
            }
            x += form + textSize * 0.4f;
            String text = set.getLabel() != null ? set.getLabel() : "";
            mTextPaint.setColor(mLegend.getTextColor());
            canvas.drawText(text, x, baseline, mTextPaint);
            x += mTextPaint.measureText(text) + textSize;
        }
    }

    /**
     * A null formatter gives a fixed pattern with at most two decimals in this stub;
     * MPAndroidChart's AxisBase never returns a null formatter and supplies a default one whose
     * decimals follow the label step.
     */
    private String label(AxisBase axis, float value) {
        ValueFormatter formatter = axis.getValueFormatter();
        return formatter != null ? formatter.getAxisLabel(value, axis) : mNumberFormat.format(value);
    }

    /** Round values (steps of 1, 2 or 5 times a power of ten) from min to max, about LABEL_COUNT of them. */
    private static float[] axisValues(float min, float max) {
        double raw = (max - min) / (LABEL_COUNT - 1);
        if (!(raw > 0) || Double.isInfinite(raw)) {
            return new float[0];
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = raw / magnitude > 5 ? 10 * magnitude
                : raw / magnitude > 2 ? 5 * magnitude
                : raw / magnitude > 1 ? 2 * magnitude : magnitude;
        double first = Math.ceil(min / step) * step;
        int count = (int) Math.floor((max - first) / step + 1e-6) + 1;
        float[] values = new float[Math.max(count, 0)];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) (first + i * step);
        }
        return values;
    }
}
