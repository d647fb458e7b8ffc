/*
 * Shows a bitmap behind a fixed clip rectangle so the user can drag and pinch the image into
 * place, then extract the part under the rectangle. setBitmap only marks a layout as needed. The
 * next onDraw sizes the image, centers it and centers the clip rectangle in the view. onTouchEvent
 * moves or scales imageRect, and when the finger lifts, snapImageToClip pulls the image back over
 * the clip. getCroppedImage maps the clip back into bitmap pixels, so it relies on that layout
 * having run.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qualeto.android.mimi.R;

/**
 * Can crop the picture.
 */
public class CropImageView extends View {
    private Rect clipRect;
    private Rect imageRect;
    private Bitmap bitmap;
    private int screenWidth;
    private int clipWidth;
    private int clipHeight;

    private CropOverlay overlay;

    /**
     * Set by setBitmap. layoutImage needs the view's measured size, so it waits for the next
     * onDraw.
     */
    private boolean needsLayout;
    private int maskColor;
    private int clipColor;
    private float bitmapWidth;
    private float bitmapHeight;
    private float aspectRatio;
    /**
     * Limits on the image's displayed width as a multiple of the bitmap's own width.
     */
    private final float maxScale = 5.f;
    private final float minScale = .3f;
    private float touchDownX = 0;
    private float touchDownY = 0;
    private float pinchX0 = 0, pinchY0 = 0;
    private float pinchX1 = 0, pinchY1 = 0;
    /**
     * One pointer drags. When a second pointer appears, the first event records the pinch start
     * points and the next one switches to scaling.
     */
    private final int modeDrag = 1;
    private final int modePinchStart = 2;
    private final int modePinch = 3;
    private int touchMode = modeDrag;

    public CropImageView(Context context) {
        super(context);
        init(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        maskColor = getResources().getColor(R.color.crop_image_mask_area);
        clipColor = getResources().getColor(R.color.crop_image_clip_area);
        clipRect = new Rect();
        imageRect = new Rect();

        overlay = new CropOverlay(context);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // By default the clip is a square as wide as the screen.
        clipWidth = screenWidth;
        clipHeight = clipWidth;
    }

    /**
     * Takes effect at the next layoutImage, which only runs after setBitmap, so call this before
     * setBitmap.
     */
    public void setFloatRecSize(int width, int height) {
        clipHeight = height;
        clipWidth = width;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        needsLayout = true;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = event.getPointerCount();
        if (count > 1) {
            if (touchMode == modeDrag) {
                touchMode = modePinchStart;
                pinchX0 = event.getX(0);
                pinchY0 = event.getY(0);
                pinchX1 = event.getX(1);
                pinchY1 = event.getY(1);
            } else if (touchMode == modePinchStart) {
                touchMode = modePinch;
            }
        } else {
            // Leaving a pinch clears the pinch points and restarts the drag from the remaining
            // pointer, so the image does not jump by the distance moved during the pinch.
            if (touchMode == modePinchStart || touchMode == modePinch) {
                pinchX0 = 0;
                pinchY0 = 0;
                pinchX1 = 0;
                pinchY1 = 0;
                touchDownX = event.getX();
                touchDownY = event.getY();
            }
            touchMode = modeDrag;
        }

        switch (event.getAction()){
            case MotionEvent.ACTION_UP:
                snapImageToClip();
                break;
            case MotionEvent.ACTION_DOWN: {
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchMode == modePinch) {
                    float pinchX0New = event.getX(0);
                    float pinchY0New = event.getY(0);
                    float pinchX1New = event.getX(1);
                    float pinchY1New = event.getY(1);
                    float dx0 = Math.abs(pinchX1 - pinchX0);
                    float dy0 = Math.abs(pinchY1 - pinchY0);
                    float dx1 = Math.abs(pinchX1New - pinchX0New);
                    float dy1 = Math.abs(pinchY1New - pinchY0New);
                    float scale = 1.f;
                    float ny = Math.abs(dy1 - dy0);
                    float nx = Math.abs(dx1 - dx0);
                    // Scales by the axis whose finger spread changed more. For example, an x
                    // spread going from 200 to 250 px with y nearly unchanged gives a scale of 250
                    // / 200 = 1.25.
                    boolean isYScale = ny > nx;
                    if (isYScale)
                        scale = dy1 / dy0;
                    else
                        scale = dx1 / dx0;

                    int cx = imageRect.centerX();
                    int cy = imageRect.centerY();
                    int sx = (int)(imageRect.width() * scale);
                    // The height follows from the width and the bitmap's aspect ratio, so the
                    // image keeps its proportions.
                    int sy = (int)(sx / aspectRatio);
                    float s = sx / bitmapWidth;
                    // For example, a 1000 px wide bitmap can be shown between 300 and 5000 px
                    // wide.
                    if (s >= maxScale) {
                        sx = (int)(bitmapWidth * maxScale);
                        sy = (int)(sx / aspectRatio);
                    } else if (s <= minScale) {
                        sx = (int)(bitmapWidth * minScale);
                        sy = (int)(sx / aspectRatio);
                    }
                    // A scale that would leave the image smaller than the clip in either direction
                    // is dropped. The pinch points are then not updated, so the next move compares
                    // against the last accepted spread. An accepted scale keeps the old center.
                    if (sx >= clipWidth && sy >= clipHeight) {
                        imageRect.set(cx - sx / 2, cy - sy / 2, cx + sx / 2, cy + sy / 2);
                        invalidate();
                        pinchX0 = pinchX0New;
                        pinchY0 = pinchY0New;
                        pinchX1 = pinchX1New;
                        pinchY1 = pinchY1New;
                    }
                } else if (touchMode == modeDrag) {
                    // Moves by the change since the previous event, then makes the current point
                    // the reference.
                    int dx = (int)(event.getX() - touchDownX);
                    int dy = (int)(event.getY() - touchDownY);
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    if (dx == 0 && dy == 0)
                        break;
                    imageRect.offset(dx, dy);
                    invalidate();
                }
                break;
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if(bitmap != null){

            if (needsLayout) {
                layoutImage();
                needsLayout = false;
            }

            canvas.drawBitmap(bitmap, null, imageRect, null);

            canvas.save();
            // Paints maskColor everywhere outside the clip rectangle. save and restore undo the
            // clip before the next step paints clipColor inside it.
            canvas.clipRect(clipRect, Region.Op.DIFFERENCE);
            canvas.drawColor(maskColor);
            canvas.restore();

            canvas.save();
            canvas.clipRect(clipRect, Region.Op.INTERSECT);
            canvas.drawColor(clipColor);
            canvas.restore();

            overlay.draw(canvas);
        }
    }

    private void layoutImage(){
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        aspectRatio = bitmapWidth / bitmapHeight;

        int w = 0;
        int h = 0;

        // The shorter side is set to screenWidth. A 2000 × 1000 bitmap on a 1080 px screen becomes
        // 2160 × 1080, and a portrait bitmap gets width 1080.
        if(aspectRatio > 1){
            h = screenWidth;
            w = (int) (h * aspectRatio);
        }else{
            w = screenWidth;
            h = (int) (w / aspectRatio);
        }

        int x = (getWidth() - w) / 2;
        int y = (getHeight() - h) / 2;

        imageRect.set(x, y, x + w, y + h);

        x = (getWidth() - clipWidth) / 2;
        y = (getHeight() - clipHeight) / 2;
        w = clipWidth;
        h = clipHeight;

        clipRect.set(x, y, x + w, y + h);

        overlay.setBounds(clipRect);
    }

    // Moves the image back so that it covers the whole clip area
    private void snapImageToClip() {
        boolean adjusted = false;
        int left = imageRect.left;
        int top = imageRect.top;
        if (imageRect.left > clipRect.left) {
            left = clipRect.left;
            adjusted = true;
        }
        if (imageRect.right < clipRect.right) {
            // Puts the image's right edge on the clip's right edge. An image 1200 wide with the
            // clip's right edge at 1080 gets left = 1080 − 1200 = −120. This test comes after the
            // left test, so it decides when the image is narrower than the clip.
            left = -(imageRect.width() - clipRect.right);
            adjusted = true;
        }
        if (imageRect.top > clipRect.top) {
            top = clipRect.top;
            adjusted = true;
        }
        if (imageRect.bottom < clipRect.bottom) {
            top = -(imageRect.height() - clipRect.bottom);
            adjusted = true;
        }
        if (adjusted) {
            imageRect.offsetTo(left, top);
            invalidate();
        }
    }

    public Bitmap getCroppedImage(){

        // Display pixels per bitmap pixel. A 2000 px wide bitmap shown 1000 px wide gives 0.5, so
        // a clip 200 px right of the image's left edge starts at bitmap x 400.
        float scaleX = imageRect.width() / bitmapWidth;
        float scaleY = imageRect.height() / bitmapHeight;

        int imageTop = (int) ((clipRect.top - imageRect.top) / scaleY);
        int imageLeft = (int) Math.abs((clipRect.left - imageRect.left) / scaleX);
        int imageWidth = (int) (clipWidth / scaleX);
        int imageHeight = (int) (clipHeight / scaleY);

        Rect imageRect = new Rect(imageLeft, imageTop, imageLeft + imageWidth, imageTop + imageHeight);
        Rect croppedRect = new Rect(0, 0, imageWidth, imageHeight);

        // Draws the selected bitmap region into a new ARGB_8888 bitmap sized as the clip divided
        // by the scale, then paints clipColor over it.
        Bitmap croppedImage = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(croppedImage);
        canvas.drawBitmap(bitmap, imageRect, croppedRect, null);
        canvas.drawColor(clipColor);

        return croppedImage;
    }

}
