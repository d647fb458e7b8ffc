/*
 * Draws a translucent black disc of a set diameter with a white arc that sweeps clockwise from the
 * top in proportion to progress / max. Defaults are set first, then styled attributes override
 * them through the same clamping setters; max is applied before progress, so progress is limited
 * by the final max. Changing size clears the cached arc rectangle and requests a new layout, while
 * changing max or progress only redraws.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.qualeto.android.mimi.R;

public class RoundProgressBar extends View {
    /**
     * Disc fill color, set to ARGB 125,0,0,0 by initDefaults.
     */
    private int backgroundColor;
    private int max;
    private int progress;
    /**
     * Diameter in pixels, used both for measuring and for drawing.
     */
    private int size;
    private Paint fillPaint, strokePaint;
    /**
     * Cached arc rectangle, rebuilt in onDraw after setSize clears it.
     */
    private RectF arcBounds;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaults();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar, defStyle, 0);
        setMax(typedArray.getInt(0, max));
        setProgress(typedArray.getInt(1, progress));
        setSize(typedArray.getDimensionPixelSize(2, size));
        typedArray.recycle();

        // The paints are created after the setters, which only invalidate or request layout and do
        // not draw.
        fillPaint = new Paint();
        fillPaint.setColor(backgroundColor);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(8);
    }

    private void initDefaults() {
        backgroundColor = Color.argb(125, 0, 0, 0);
        max = 100;
        progress = 0;
        size = 80;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the wanted size unless the parent's spec fixes or limits it.
        int measureWidth = resolveSize(size, widthMeasureSpec);
        int measureHeight = resolveSize(size, heightMeasureSpec);
        setMeasuredDimension(measureWidth, measureHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int r = size / 2;
        // The disc is anchored at the top-left, with radius size / 2.
        canvas.drawCircle(r, r, r, fillPaint);
        if (arcBounds == null) {
            // Inset 14 px on every side so the 8 px stroke stays inside the disc; for size 80 the
            // box spans 14 to 66.
            arcBounds = new RectF(14, 14, r + r - 14, r + r - 14);
        }
        // Skips the arc when max is 0, avoiding a division by zero.
        if (max > 0) {
            // Integer sweep: progress 25 of max 100 gives 360 * 25 / 100 = 90 degrees, starting at
            // 270 (12 o'clock).
            canvas.drawArc(arcBounds, 270, 360 * progress / max, false, strokePaint);
        }
    }

    public void setSize(int size) {
        if (size < 0) {
            size = 0;
        }
        if (size != this.size) {
            this.size = size;
            this.arcBounds = null;
            requestLayout();
        }
    }

    public void setMax(int max) {
        if (max < 0) {
            max = 0;
        }
        if (max != this.max) {
            this.max = max;
            // Lowering max pulls progress down with it.
            if (this.progress > max) {
                this.progress = max;
            }
            invalidate();
        }
    }

    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > max) {
            progress = max;
        }
        if (progress != this.progress) {
            this.progress = progress;
            invalidate();
        }
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }
}
