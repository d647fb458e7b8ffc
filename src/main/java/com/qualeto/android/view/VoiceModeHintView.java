/*
 * Shows a short hint with an icon in a given TextView, fading it in and out, and holds the voice
 * playback mode. The speakerphone choice is loaded from and saved to a private preference and
 * defaults to on, while the headset flag lives only in memory. show() picks the icon and text from
 * those two flags and shows nothing while a headset is on. hide(delay) posts one reusable fade-out
 * runnable, which a later show or hide(delay) cancels.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.util.Utils;

public class VoiceModeHintView {
    private Context context;
    private PreferencesHelper prefHelper;
    private TextView view;
    private Animation fadeInAnim;
    private Animation fadeOutAnim;
    private boolean isSpeakerphoneOn;
    private boolean isHeadsetOn;
    private Runnable fadeOutRunnable;
    
    private static final String KEY_CHAT_VOICE_MODE = "chat_voice_mode";

    public VoiceModeHintView(Context context,PreferencesHelper prefHelper, TextView view) {
        this.context = context;
        this.prefHelper = prefHelper;
        this.view = view;
        isSpeakerphoneOn = prefHelper.getPrivate(boolean.class, KEY_CHAT_VOICE_MODE, true);
    }

    public boolean isSpeakerphoneOn() {
        return isSpeakerphoneOn;
    }
    
    /**
     * Saves the choice at once, so a new instance starts with it.
     */
    public void setSpeakerphoneOn(boolean isSpeakerphoneOn) {
        this.isSpeakerphoneOn = isSpeakerphoneOn;
        prefHelper.savePrivate(isSpeakerphoneOn, KEY_CHAT_VOICE_MODE);
    }
    
    public boolean isHeadsetOn() {
        return isHeadsetOn;
    }
    
    public void setHeadsetOn(boolean isHeadsetOn) {
        this.isHeadsetOn = isHeadsetOn;
    }

    /**
     * Tracks whether the hint is visible, so a repeated show skips the fade-in and a repeated hide
     * does nothing.
     */
    private boolean isShown;

    public void show() {
        if (!isHeadsetOn) {
            int drawableResId = isSpeakerphoneOn ? R.drawable.ic_voice_play_mode_normal
                    : R.drawable.ic_voice_play_mode_in_call;
            show(drawableResId,
                    isSpeakerphoneOn ? R.string.hint_play_voice_speaker
                                        : R.string.hint_play_voice_earpiece);
        }
    }
    
    public void show(int drawableResId, int textResId) {
        Drawable drawable = context.getResources().getDrawable(
                drawableResId);
        view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        view.setText(textResId);
        // Already visible: a pending delayed hide is cancelled so the new text stays, and the
        // fade-in is not replayed.
        if (isShown) {
            ThreadUtils.getMainHandler().removeCallbacks(fadeOutRunnable);
            Utils.setVisibility(view, View.VISIBLE);
        } else {
            view.startAnimation(getFadeInAnim());
        }
        isShown = true;
    }

    public void hide(long delayMills) {
        // The runnable is created on first use and then reused. Each later call removes the
        // previous post first, so only the latest delay counts.
        if (fadeOutRunnable == null) {
            fadeOutRunnable = new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            };
        } else {
            ThreadUtils.getMainHandler().removeCallbacks(
                    fadeOutRunnable);
        }
        ThreadUtils.postDelayed(fadeOutRunnable, delayMills);
    }

    public void hide() {
        if (isShown) {
            isShown = false;
            // The view is made INVISIBLE rather than GONE, so it keeps its layout space while it
            // fades out.
            Utils.setVisibility(view, View.INVISIBLE);
            view.startAnimation(getFadeOutAnim());
        }
    }

    private Animation getFadeInAnim() {
        if (fadeInAnim == null) {
            fadeInAnim = AnimationUtils.loadAnimation(context,
                    R.anim.fade_in);
            // Fill-after keeps the faded-in state once the animation ends.
            fadeInAnim.setFillAfter(true);
            fadeInAnim.setAnimationListener(null);
        }
        return fadeInAnim;
    }

    private Animation getFadeOutAnim() {
        if (fadeOutAnim == null) {
            fadeOutAnim = AnimationUtils.loadAnimation(context,
                    R.anim.fade_out);
        }
        return fadeOutAnim;
    }
}
