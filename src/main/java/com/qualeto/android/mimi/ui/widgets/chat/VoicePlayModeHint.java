/*
 * Shows a short hint in a TextView saying whether voice messages play through the speaker or the
 * earpiece, and stores that choice in the user preferences under "chat_voice_mode", defaulting to
 * speaker. showHint fades the hint in the first time and only updates text and icon while it is
 * already up. hideAfter schedules hideHint, replacing any pending hide. tipShown records whether
 * the hint is up, so repeated show or hide calls do not restart animations. guidanceSuppressed
 * blocks only showModeHint, not direct showHint calls.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ThreadUtils;

public class VoicePlayModeHint {
	private Context context;

	private PreferenceStore preferences;

	/**
	 * True for speaker playback, false for earpiece; the constructor loads it and setSpeakerMode
	 * writes it back.
	 */
	private boolean speakerMode;

	private TextView hintView;

	/**
	 * Set by showHint and cleared by hideHint; decides between fade-in and an in-place update.
	 */
	private boolean tipShown;

	private boolean guidanceSuppressed;

	private Runnable hideRunnable;

	private Animation fadeInAnimation;

	private Animation fadeOutAnimation;

	public VoicePlayModeHint(Context context,
			PreferenceStore preferences, TextView hintView) {
		this.context = context;
		this.preferences = preferences;
		this.hintView = hintView;

		speakerMode = preferences.getUserValue(boolean.class,
				"chat_voice_mode", true);
	}

	public boolean isSpeakerMode() {
		return speakerMode;
	}

	public void setSpeakerMode(boolean speakerMode) {
		this.speakerMode = speakerMode;
		preferences.saveUserValue(speakerMode,
				"chat_voice_mode");
	}

	public boolean isGuidanceSuppressed() {
		return guidanceSuppressed;
	}

	public void setGuidanceSuppressed(boolean guidanceSuppressed) {
		this.guidanceSuppressed = guidanceSuppressed;
	}

	public void showModeHint() {
		if (guidanceSuppressed)
			return;

		// Speaker mode shows the normal icon with the speaker text; earpiece mode shows the
		// in-call icon with the earpiece text.
		showHint(speakerMode ? R.drawable.ic_voice_play_mode_normal
				: R.drawable.ic_voice_play_mode_in_call,
				speakerMode ? R.string.hint_play_voice_speaker
						: R.string.hint_play_voice_earpiece);
	}

	public void showHint(int drawableId, int textId) {
		Drawable drawable = context.getResources().getDrawable(drawableId);
		hintView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null,
				null);
		hintView.setText(textId);
		if (tipShown) {
			// 已经显示 更新而已 不需要动画
			ThreadUtils.getMainHandler().removeCallbacks(hideRunnable);
			AppUtils.setVisibilityIfChanged(hintView, View.VISIBLE);
		} else {
			hintView.startAnimation(getFadeInAnimation());
		}
		tipShown = true;
	}

	public void hideAfter(long delayMillis) {
		// The runnable is created once and reused, so removeCallbacks on a later call can match
		// the earlier posting.
		if (hideRunnable == null) {
			hideRunnable = new Runnable() {
				@Override
				public void run() {
					hideHint();
				}
			};
		} else {

			ThreadUtils.getMainHandler().removeCallbacks(hideRunnable);
		}

		ThreadUtils.postDelayed(hideRunnable, delayMillis);
	}

	public void hideHint() {
		if (tipShown) {
			tipShown = false;
			// INVISIBLE rather than GONE keeps the hint's layout space while it fades out.
			AppUtils.setVisibilityIfChanged(hintView, View.INVISIBLE);
			hintView.startAnimation(getFadeOutAnimation());
		}
	}

	/**
	 * Loaded on first use and reused for every later fade-in.
	 */
	private Animation getFadeInAnimation() {
		if (fadeInAnimation == null) {
			fadeInAnimation = AnimationUtils.loadAnimation(context,
					R.anim.fade_in);
			// Keeps the end state of the fade-in after the animation finishes.
			fadeInAnimation.setFillAfter(true);
			fadeInAnimation.setAnimationListener(null);
		}
		return fadeInAnimation;
	}

	private Animation getFadeOutAnimation() {
		if (fadeOutAnimation == null) {
			fadeOutAnimation = AnimationUtils.loadAnimation(context,
					R.anim.fade_out);
		}
		return fadeOutAnimation;
	}
}
