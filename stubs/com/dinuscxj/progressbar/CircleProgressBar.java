// Stand-in for CircleProgressBar (com.dinuscxj:circleprogressbar, not served): a View with its own max and
// progress, drawn as a plain ring: the progress as an arc clockwise from 12 o'clock, shaded from the start
// colour to the end colour, over the progress background colour (only outside the arc if so set).
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {

    private int mMax = 100;
    private int mProgress = 0;
    private boolean mDrawBackgroundOutsideProgress = false;
    private int mProgressBackgroundColor = Color.parseColor("#ffe3e3e5");
    private int mProgressStartColor = Color.parseColor("#fff2a670");
    private int mProgressEndColor = Color.parseColor("#fff2a670");

    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final Matrix mMatrix = new Matrix();

    /**
     * The attrs are passed to View only, unlike the library, which reads its max, colour and style
     * attributes from the layout.
     */
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public void setDrawBackgroundOutsideProgress(boolean drawBackgroundOutsideProgress) {
        mDrawBackgroundOutsideProgress = drawBackgroundOutsideProgress;
        invalidate();
    }

    public void setProgressBackgroundColor(int progressBackgroundColor) {
        mProgressBackgroundColor = progressBackgroundColor;
        invalidate();
    }

    public void setProgressStartColor(int progressStartColor) {
        mProgressStartColor = progressStartColor;
        invalidate();
    }

    public void setProgressEndColor(int progressEndColor) {
        mProgressEndColor = progressEndColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0) {
            return;
        }
        // The stroke width is fixed at a twelfth of the size and no progress text is drawn, unlike
        // the library, where the stroke width is a setting and the text is shown by default.
        float stroke = size / 12f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float radius = (size - stroke) / 2f;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        float fraction = mMax > 0 ? Math.max(0f, Math.min(1f, (float) mProgress / mMax)) : 0f;
        float sweep = 360f * fraction;

        mBackgroundPaint.setStrokeWidth(stroke);
        mBackgroundPaint.setColor(mProgressBackgroundColor);
        if (mDrawBackgroundOutsideProgress) {
            canvas.drawArc(mOval, -90f + sweep, 360f - sweep, false, mBackgroundPaint);
        } else {
            canvas.drawArc(mOval, 0f, 360f, false, mBackgroundPaint);
        }

        if (sweep > 0f) {
            SweepGradient shader = new SweepGradient(cx, cy,
                    new int[] {mProgressStartColor, mProgressEndColor}, new float[] {0f, fraction});
            mMatrix.setRotate(-90f, cx, cy);
            shader.setLocalMatrix(mMatrix);
            mProgressPaint.setShader(shader);
            mProgressPaint.setStrokeWidth(stroke);
            canvas.drawArc(mOval, -90f, sweep, false, mProgressPaint);
        }
    }
}
