/*
 * Drives two overlay panels used while recording voice. Each is inflated from a ViewStub in the
 * hosting activity's window the first time it is needed, so the context must be an Activity. The
 * tips panel holds text, an optional animated icon and five volume bars. The guidance panel holds
 * one line of text and hides itself one second after being shown. Callers switch the tips panel
 * between icon mode (showTips) and volume mode (showTipsWithoutIcon), and updateVolume affects
 * only the visible bars.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ThreadUtils;

public class VoiceRecordGuidance {
	/**
	 * Holds only the description text; TipsHolder extends it with the tips panel's icon and volume
	 * bars.
	 */
	private class GuidanceHolder {
		TextView descText;

		GuidanceHolder(View layout) {
			descText = (TextView) layout.findViewById(R.id.rec_voice_desc);
		}
	}

	private class TipsHolder extends GuidanceHolder {
		ImageView icon;
		LinearLayout volumeBars;

		TipsHolder(View layout) {
			super(layout);
			icon = (ImageView) layout.findViewById(R.id.rec_voice_icon);
			volumeBars = (LinearLayout) layout.findViewById(R.id.rec_voice_volume);
		}
	}

	private Context context;
	private Handler handler;
	private LinearLayout tipsLayout;
	private LinearLayout guidanceLayout;

	private TipsHolder tipsHolder;
	private GuidanceHolder guidanceHolder;

	public VoiceRecordGuidance(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Calling again before the second has passed cancels the pending hide, so the panel stays up
	 * one full second after the latest call.
	 */
	public void showGuidance(int resId) {
		getGuidanceHolder().descText.setText(resId);
		AppUtils.setVisibilityIfChanged(getGuidanceLayout(), View.VISIBLE);
		getHandler().removeCallbacks(hideGuidanceTask);
		getHandler().postDelayed(hideGuidanceTask, 1000);
	}

	public void showTipsResource(int resId, int iconId) {
		// A resId of 0 means no text, and the call then does nothing.
		if (resId != 0)
			showTips(context.getResources().getString(resId), iconId);
	}

	public void showTips(String text, int iconId) {
		TipsHolder holder = getTipsHolder();
		// An iconId of 0 gives text-only mode with 24 dp text and no icon; otherwise 13 dp text
		// sits beside the animated icon. In both cases the volume bars are hidden.
		if (iconId == 0) {
			holder.descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);// TODO magic number
			AppUtils.setVisibilityIfChanged(holder.icon, View.GONE);
		} else {
			holder.descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);// TODO magic number
			holder.icon.setImageResource(iconId);
			AppUtils.startDrawableAnimation(holder.icon);
			AppUtils.setVisibilityIfChanged(holder.icon, View.VISIBLE);
		}
		
		holder.descText.setText(text);
		AppUtils.setVisibilityIfChanged(holder.volumeBars, View.GONE);
		showTipsLayout();
	}

	/**
	 * Volume mode: 13 dp text, no icon, and bars shown so that updateVolume takes effect.
	 */
	public void showTipsWithoutIcon(int resId) {
		final TipsHolder holder = getTipsHolder();
				holder.descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);// TODO magic number
		holder.descText.setText(context.getString(resId));
		showTipsLayout();
		
		AppUtils.setVisibilityIfChanged(holder.icon, View.GONE);
		AppUtils.setVisibilityIfChanged(getTipsHolder().volumeBars, View.VISIBLE);
	}

	public void updateVolume(float currentVolume) {
		// Returns without change while the bars are hidden.
		if (getTipsHolder().volumeBars.getVisibility() != View.GONE) {
			final ImageView bar1 = (ImageView) getTipsHolder().volumeBars.findViewById(R.id.rec_voice_volume_bar_1);
			final ImageView bar2 = (ImageView) getTipsHolder().volumeBars.findViewById(R.id.rec_voice_volume_bar_2);
			final ImageView bar3 = (ImageView) getTipsHolder().volumeBars.findViewById(R.id.rec_voice_volume_bar_3);
			final ImageView bar4 = (ImageView) getTipsHolder().volumeBars.findViewById(R.id.rec_voice_volume_bar_4);
			final ImageView bar5 = (ImageView) getTipsHolder().volumeBars.findViewById(R.id.rec_voice_volume_bar_5);

			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Height is 2 dp plus 42 dp scaled by the volume: 0.5 gives 23 dp, 1 gives 44 dp.
			final int height = AppUtils.dpToPx(metrics, 2 + 42 * currentVolume);// TODO magic number
			// The middle bar changes now, its neighbours after 50 ms and the outer pair after 100
			// ms, so each level spreads outward from the centre.
			setBarHeight(bar3, height);
			
			ThreadUtils.postDelayed(new Runnable() {
				@Override
				public void run() {
					setBarHeight(bar2, height);
					setBarHeight(bar4, height);
				}
			}, 50);

			ThreadUtils.postDelayed(new Runnable() {
				@Override
				public void run() {
					setBarHeight(bar1, height);
					setBarHeight(bar5, height);
				}
			}, 100);
		}
	}

	private void setBarHeight(ImageView bar, int height) {
		// The cast requires each bar to sit in a RelativeLayout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bar.getLayoutParams();
		params.height = height;
		bar.setLayoutParams(params);
	}

	/**
	 * A single instance, so showGuidance can remove the pending hide before posting it again.
	 */
	private Runnable hideGuidanceTask = new Runnable() {
		@Override
		public void run() {
			AppUtils.setVisibilityIfChanged(getGuidanceLayout(), View.GONE);
		}
	};

	public void showTipsLayout() {
		AppUtils.setVisibilityIfChanged(getTipsLayout(), View.VISIBLE);
	}

	public void hideTipsLayout() {
		AppUtils.setVisibilityIfChanged(getTipsLayout(), View.GONE);
	}

	/**
	 * Created lazily on the main looper; the guidance hide is posted through it.
	 */
	private Handler getHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}

	/**
	 * ViewStub.inflate replaces the stub in the window, so the stub cannot be found again; the
	 * inflated layout is cached here and reused on every later call.
	 */
	private LinearLayout getTipsLayout() {
		if (tipsLayout == null) {
			tipsLayout = (LinearLayout) ((ViewStub) ((Activity) context).getWindow()
					.getDecorView().findViewById(R.id.record_voice_tips_stub)).inflate();
		}
		return tipsLayout;
	}

	private LinearLayout getGuidanceLayout() {
		if (guidanceLayout == null) {
			guidanceLayout = (LinearLayout) ((ViewStub) ((Activity) context).getWindow().getDecorView()
					.findViewById(R.id.record_voice_guidance_stub)).inflate();
		}
		return guidanceLayout;
	}

	/**
	 * Created after the tips layout is inflated, because its constructor looks up views inside
	 * that layout.
	 */
	private TipsHolder getTipsHolder() {
		if (tipsHolder == null) {
			tipsHolder = new TipsHolder(getTipsLayout());
		}
		return tipsHolder;
	}

	private GuidanceHolder getGuidanceHolder() {
		if (guidanceHolder == null) {
			guidanceHolder = new GuidanceHolder(getGuidanceLayout());
		}
		return guidanceHolder;
	}

}
