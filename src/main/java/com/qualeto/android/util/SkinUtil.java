/*
 * Switches views between day and night themes. Each view carries the ThemeMode last applied to it
 * under the R.id.skin_tag tag, and shouldUpdateSkin compares against that tag, treating an
 * untagged view as already in day mode. coverTranslucentEffect darkens the whole window in night
 * mode by adding a black overlay to the decor view, and removes the overlay otherwise. It tags the
 * decor view so that repeated calls do not stack overlays. The remaining methods choose the day or
 * the night resource from ThemeMode.isDayMode and apply it.
 */
package com.qualeto.android.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.ThemeMode;

public class SkinUtil {
    /**
     * Returns true when the tag differs from themeMode, except that an untagged view asked for DAY
     * returns false. For example: tag null and NIGHT gives true, tag NIGHT and NIGHT gives false,
     * tag null and DAY gives false.
     */
    public static boolean shouldUpdateSkin(View view, ThemeMode themeMode){
        Object viewTag = view.getTag(R.id.skin_tag);
        
        return !(themeMode == ThemeMode.DAY && (viewTag == null)) && (themeMode != viewTag);
    }
    
    public static void setTagOnView(View view, ThemeMode themeMode) {
        // Records the mode so later shouldUpdateSkin calls skip this view.
        view.setTag(R.id.skin_tag, themeMode);
    }
    
    public static void coverTranslucentEffect(Activity activity, ThemeMode themeMode) {
        ViewGroup decorView = getDecorView(activity.getWindow());
        
        // The guard keeps a second NIGHT call from adding another overlay.
        if (shouldUpdateSkin(decorView, themeMode)) {
            if (themeMode == ThemeMode.NIGHT) {
                View translucentView = new View(activity);
                
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                translucentView.setLayoutParams(params);
                
                translucentView.setId(R.id.translucent_view);
                // Alpha is (int)(0.6 * 255) = 153, so the overlay is black at about 60% opacity.
                translucentView.setBackgroundColor(Color.argb((int) (0.6 * 255), 0, 0, 0));
                
                // Added as the last child, so it draws above the window's existing content.
                decorView.addView(translucentView);
            } else {
                // Any mode other than NIGHT removes the overlay, found by its id.
                View translucentView = decorView.findViewById(R.id.translucent_view);
                decorView.removeView(translucentView);
            }
            
            // The tag changes only when the overlay was actually added or removed.
            setTagOnView(decorView, themeMode);
        }
    }

    public static ViewGroup getDecorView(Window window) {
        // The cast assumes the window's decor view is a ViewGroup.
        return (ViewGroup) window.getDecorView();
    }
    
    // =========================================================================
    
    public static void updateViewBackgroundResource(View view, int resId) {
        // setBackgroundResource can replace the padding with the new drawable's padding, so the
        // current padding is saved first and restored afterwards.
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        
        view.setBackgroundResource(resId);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
    
    public static void updateViewBackgroundResource(View view, int dayResId, int nightResId, ThemeMode themeMode) {
        // Any mode for which isDayMode is false takes the night resource.
        int resId = themeMode.isDayMode() ? dayResId : nightResId;
        updateViewBackgroundResource(view, resId);
    }
    
    public static void updateImageResource(ImageView view, int dayResId, int nightResId, ThemeMode themeMode) {
        int resId = themeMode.isDayMode() ? dayResId : nightResId;
        view.setImageResource(resId);
    }

    public static void updateTextColor(TextView textView, int colorResId) {
        // Resolves the color resource id to a color value before applying it.
        textView.setTextColor(textView.getResources().getColor(colorResId));
    }
    
    public static void updateTextColor(TextView textView, int dayColorResId, int nightColorResId, ThemeMode themeMode) {
        int colorResId = themeMode.isDayMode() ? dayColorResId : nightColorResId;
        updateTextColor(textView, colorResId);
    }

    public static void updateHintTextColor(TextView textView, int colorResId) {
        textView.setHintTextColor(textView.getResources().getColor(colorResId));
    }
    
    public static void updateHintTextColor(TextView textView, int dayColorResId, int nightColorResId, ThemeMode themeMode) {
        int colorResId = themeMode.isDayMode() ? dayColorResId : nightColorResId;
        updateHintTextColor(textView, colorResId);
    }
    
    /**
     * Passes the color resource id straight to setBackgroundResource, without saving and restoring
     * the padding as updateViewBackgroundResource does.
     */
    public static void updateViewBackgroundColor(View view, int dayColorResId, int nightColorResId, ThemeMode themeMode) {
        int colorResId = themeMode.isDayMode() ? dayColorResId : nightColorResId;
        view.setBackgroundResource(colorResId);
    }
    
    public static void updateCompoundDrawablesWithIntrinsicBounds(TextView view,
            int dayLeftResId, int nightLeftResId,
            int dayTopResId, int nightTopResId,
            int dayRightResId, int nightRightResId,
            int dayBottomResId, int nightBottomResId,
            ThemeMode themeMode) {
        // All four sides switch together, and an id of 0 leaves that side without a drawable.
        if (themeMode.isDayMode())
            view.setCompoundDrawablesWithIntrinsicBounds(dayLeftResId, dayTopResId, dayRightResId, dayBottomResId);
        else
            view.setCompoundDrawablesWithIntrinsicBounds(nightLeftResId, nightTopResId, nightRightResId, nightBottomResId);
    }
}
