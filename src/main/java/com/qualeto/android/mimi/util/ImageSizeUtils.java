package com.qualeto.android.mimi.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes the frame of an image in a list row from the image's own size.
 */
public class ImageSizeUtils {

    /**
     * Keeps the aspect ratio and shrinks the image to fit maxWidth x maxHeight; each side is at
     * least its minimum. An unknown size (0 or less) gives the minimum frame.
     */
    public static void resize(View view, int width, int height, int maxWidth, int maxHeight, int minWidth,
                              int minHeight) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (width <= 0 || height <= 0) {
            params.width = minWidth;
            params.height = minHeight;
        } else {
            float scale = Math.min(Math.min((float) maxWidth / width, (float) maxHeight / height),
                    Math.max(1f, Math.max((float) minWidth / width, (float) minHeight / height)));
            params.width = Math.max(minWidth, Math.round(width * scale));
            params.height = Math.max(minHeight, Math.round(height * scale));
        }
        view.setLayoutParams(params);
    }
}
