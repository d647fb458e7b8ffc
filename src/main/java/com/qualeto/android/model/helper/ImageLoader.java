/*
 * Loads remote images into ImageViews through AQuery, optionally rounding them and binding a
 * progress bar. The constructor runs once per injector, because the class is a Singleton, and sets
 * AQuery's global bitmap settings: cache directory, network concurrency, memory cache counts and
 * pixel limits. Each public display method ignores a null url and calls load, and they differ only
 * in the round value and progress bar they pass. Every load uses a new BitmapPresetAjaxCallback,
 * which adds HttpHelper's extra headers to the request and fades in images that were not served
 * from memory.
 */
package com.qualeto.android.model.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.util.Map;

/**
 * 用于从网络上加载图片并展示
 *
 */
@Singleton
public class ImageLoader {
    /**
     * Shared by all calls; load retargets it to a new view each time, so it keeps the state of the
     * most recent call.
     */
    private AQuery aq;
    
    /** 最大的icon图片缓存 */
    private static final int MAX_ICON_CACHE_COUNT = 50;
    
    /** 最大的大图片缓存 */
    private static final int MAX_BIG_THUMBNAIL_CACHE_COUNT = 100;

    @Inject
    public ImageLoader(AQuery aq){
        this.aq = aq;
        
        // Cached image files go in an "images" subdirectory of the app's storage directory.
        AQUtility.setCacheDir(new File(FileHelper.getStorageDirectory(aq.getContext().getApplicationContext()), "images"));

        // These setters are static, so they apply to every AQuery bitmap load in the process, not
        // just this instance; at most 3 network requests run at once.
        AjaxCallback.setNetworkLimit(3);
        BitmapAjaxCallback.setIconCacheLimit(MAX_ICON_CACHE_COUNT);
        BitmapAjaxCallback.setCacheLimit(MAX_BIG_THUMBNAIL_CACHE_COUNT);
        // 720*720 = 518,400 pixels and 7200*7200 = 51,840,000 pixels.
        BitmapAjaxCallback.setPixelLimit(720*720);
        BitmapAjaxCallback.setMaxPixelLimit(7200*7200);
    }

    /**
     * 从网络图片，并展示为圆角图片
     * 
     * @param url 图片的路径
     * @param imageView 图片展示的View
     * @param targetWidth 图片的目标宽度
     */
    public void displayRoundImage(String url, ImageView imageView, int targetWidth) {
        // targetWidth doubles as the round value, so a 100 px image is rounded with 100, and the
        // rounding grows with the width.
        if (url != null)
            load(url, imageView, targetWidth, targetWidth, null);
    }
    
    /**
     * 仅仅获取图片，不去展示圆角功能
     * 
     * @param url 图片的路径
     * @param imageView 图片展示的View
     * @param targetWidth 图片的目标宽度
     */
    public void displayItemImage(String url, ImageView imageView, int targetWidth){
        displayImage(url, imageView, null, targetWidth);
    }
    
    /**
     * 获取图片并展示
     * 
     * @param url 图片的路径
     * @param imageView 图片展示的View
     * @param targetWidth 图片的目标宽度
     * @param progressbar 加载进度的View
     */
    public void displayImage(String url, ImageView imageView, ProgressBar progressbar, int targetWidth){
        // A round value of 0 leaves the image unrounded.
        if(url != null)
            load(url, imageView, targetWidth, 0, progressbar);
    }
    
    /**
     * 获取图片并展示为圆角图片
     * 
     * @param url 图片的路径
     * @param imageView 图片展示的View
     * @param targetWidth 图片的目标宽度
     */
    public void displayRoundCornerImage(String url, ImageView imageView, int targetWidth){
    	if (url != null)
            load(url, imageView, targetWidth, 3, null);
    }
    
    private void load(String url, ImageView imageView, int targetWidth, int round, ProgressBar progressbar){
        aq.id(imageView);
        if(progressbar != null){
            aq.progress(progressbar);
        }
        BitmapPresetAjaxCallback cb = new BitmapPresetAjaxCallback();
        cb.round(round);
        // Arguments: memory cache and file cache both enabled, the target width, 0 as fallback
        // resource, and the callback that applies the result.
        aq.image(url, true, true, targetWidth, 0, cb);
    }

    private static class BitmapPresetAjaxCallback extends BitmapAjaxCallback {
        BitmapPresetAjaxCallback() {
            // Headers are copied when the callback is built, so each request carries the extra
            // headers current at that moment.
            for (Map.Entry<String, String> e : HttpHelper.getExtraHeaders().entrySet()) {
                header(e.getKey(), e.getValue());
            }
        }
        
        @Override
        protected boolean cacheAvailable(Context context) {
            return false;
        }

        @Override
        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
            if (status != null) {
                // A 1x1 bitmap other than AQuery's own empty bitmap, compared by reference, is
                // treated as a failed load.
                if (bm != null && bm.getWidth() == 1 && bm.getHeight() == 1 && bm != getEmptyBitmap())
                    bm = null;

                // On failure the view is cleared and no animation runs.
                if (bm == null) {
                    iv.setImageBitmap(null);
                    return;
                }

                Drawable d = new BitmapDrawable(iv.getResources(), bm);
                Animation anim = null;

                // Images from the file cache or network fade in over 300 ms; those from memory
                // appear at once.
                if (status.getSource() != AjaxStatus.MEMORY) {
                    anim = new AlphaAnimation(0, 1);
                    anim.setInterpolator(new DecelerateInterpolator());
                    anim.setDuration(300);
                }

                iv.setImageDrawable(d);

                // Clearing the animation stops a fade left on a reused view from replaying over a
                // memory-cached image.
                if (anim != null)
                    iv.startAnimation(anim);
                else
                    iv.setAnimation(null);
            }
        }
    }
}
