/*
 * Draws a vertical strip of index labels taken from a SparseArray and lets the user touch or drag
 * along it to pick one. The height is split into equal slots, one per entry in valueAt order, and
 * the touch Y coordinate is mapped back to a slot position. While a finger is down and a listener
 * is set, the picked label is shown large in a popup centered over the window and the listener
 * gets the position. Lifting or cancelling dismisses the popup after 100 ms. While the indexer is
 * null or empty nothing is drawn and every touch is swallowed.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qualeto.android.mimi.R;

public class QuickSelectionBar extends View {
    public static interface OnItemSelectedListener {
        public void onItemSelected(int index);
    }

    /**
     * Labels in valueAt order; the listener receives positions in this order, not the array's
     * keys.
     */
    private SparseArray<String> indexer;
    private Paint paint;
    private Rect textBounds = new Rect();
    private PopupWindow popupWindow;
    private TextView popupTextView;
    private OnItemSelectedListener onItemSelectedListener;
    /**
     * Popup side length in px, read from the first styleable attribute or else the
     * quick_selection_overlay_size dimension.
     */
    private int overlaySize;

    public QuickSelectionBar(Context context) {
        this(context, null);
    }

    public QuickSelectionBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickSelectionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.QuickSelectionBar);
        overlaySize = typedArray.getDimensionPixelSize(0, getResources().getDimensionPixelSize(R.dimen.quick_selection_overlay_size));
        typedArray.recycle();

        paint = new Paint();
        paint.setColor(Color.GRAY);
        // 20 raw pixels, not scaled for density.
        paint.setTextSize(20);
        paint.setAntiAlias(true);
    }

    public void setIndexer(SparseArray<String> indexer) {
        this.indexer = indexer;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indexer != null && indexer.size() != 0) {
            int width = getWidth();
            int height = getHeight();
            int indexCount = indexer.size();
            // E.g. 260 px of height with 26 labels gives 10 px per slot.
            float perHeight = (float) height / indexCount;
            String index;
            for (int position = 0; position < indexCount; position++) {
                index = indexer.valueAt(position);
                textBounds.setEmpty();
                // Bounds come from the first character only, so each label needs at least one
                // character; their height centers the baseline in the slot.
                paint.getTextBounds(index, 0, 1, textBounds);
                // Centered horizontally by measured width; the baseline sits at the slot middle
                // plus half the text height, e.g. slot 3 of 10 px with 8 px text gives 30 + 5 + 4
                // = 39.
                canvas.drawText(index, (width - paint.measureText(index)) / 2,
                        (perHeight * position) + (perHeight / 2 + textBounds.height() / 2.0F),
                        paint);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (indexer == null || indexer.size() == 0) {
            return true;
        }
        int action = event.getAction();
        // Maps Y to a slot: with 500 px of height and 25 labels, Y = 130 gives 130 / 500 * 25 =
        // 6.5, truncated to position 6. Touches above or below the view give positions out of
        // range.
        int selectedPosition = (int) (event.getY() / getHeight() * indexer.size());
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Out-of-range positions (finger dragged past either end) select nothing but still
                // go on to the superclass.
                if (selectedPosition >= 0 && selectedPosition < indexer.size()) {
                    selectIndex(selectedPosition);
                    // Once the finger moves left of the view after a valid selection, the event is
                    // consumed here instead of being passed on.
                    if (event.getX() < 0) {
                        return true;
                    }

                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dismissOverlayDelayed();
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The overlay and callback both depend on a listener being set.
     */
    private void selectIndex(int selectedPosition) {
        if (onItemSelectedListener != null) {
            showOverlay(selectedPosition);
            onItemSelectedListener.onItemSelected(selectedPosition);
        }
    }

    private void showOverlay(int selectedPosition) {
        // The popup and its TextView are built on the first selection and reused afterwards.
        if (popupWindow == null) {
            popupTextView = new TextView(getContext());
            popupTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
            popupTextView.setTextColor(Color.WHITE);
            popupTextView.setGravity(Gravity.CENTER);
            popupTextView.setIncludeFontPadding(false);
            popupWindow = new PopupWindow(popupTextView, overlaySize, overlaySize);
            popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.quick_selection_overlay_bg));
        }

        popupTextView.setText(indexer.valueAt(selectedPosition));
        // An already showing popup is only refreshed, so dragging changes the label without
        // showing it again.
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(getRootView(), Gravity.CENTER, 0, 0);
        } else {
            popupWindow.update();
        }
    }

    private void dismissOverlayDelayed() {
        // Dismissal is delayed 100 ms, so the last picked label stays visible briefly after
        // release.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        }, 100);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }
}
