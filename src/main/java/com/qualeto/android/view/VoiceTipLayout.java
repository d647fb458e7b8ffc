/*
 * Shows two overlays that are inflated from ViewStubs in the hosting Activity's window the first
 * time they are needed. One is a guidance hint that hides itself one second after the latest
 * showGuidance call. The other is a recording tip whose hint comes with an animated icon, with
 * larger plain text, or with five volume bars. The layouts and view holders are built lazily
 * through the private getters, so the context must be an Activity whose window contains both stub
 * ids. Bar heights change only while the bar row is not GONE.
 */
package com.qualeto.android.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.util.Utils;

public class VoiceTipLayout {
	private Context context;
	
	private BaseRecVoiceViewHolder recVoiceGuidanceViewHolder;
	private RecVoiceTipViewHolder recVoiceTipViewHolder;
	private LinearLayout recordVoiceTipLayoutView;
	private LinearLayout recordVoiceGuidanceLayoutView;
	private Handler handler;
	/**
	 * Is shared by every showGuidance call, so a single instance can be removed and posted again.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			Utils.setVisibility(getRecVoiceGuidanceLayoutView(), View.GONE);
		}
	};

	public VoiceTipLayout(Context context) {
		this.context = context;
	}
	
	public void showGuidance(int hintId) {
		getRecVoiceGuidanceViewHolder().desc.setText(hintId);
		Utils.setVisibility(getRecVoiceGuidanceLayoutView(), View.VISIBLE);
		
		// hide the guidance again after one second
		getHandler().removeCallbacks(runnable);
		getHandler().postDelayed(runnable, 1000L);
	}

	
	public void showRecordVoiceTip(final int hintId, final int animDrawableId) {
		// A resource id of 0 is treated as "no hint", and the tip is left unchanged.
		if (hintId != 0) {
			showRecordVoiceTip(context.getResources().getString(hintId), animDrawableId);
		}
	}
	
	public void showRecordVoiceTip(String hintMsg, final int animDrawableId) {
		RecVoiceTipViewHolder vholder = getRecVoiceTipViewHolder();

		// An id of 0 means text only: the text is 24dp and the icon is gone. Otherwise the text is
		// 13dp and sits beside the animated icon.
		if (animDrawableId == 0) {
			vholder.desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
			Utils.setVisibility(vholder.icon, View.GONE);
		} else {
			vholder.desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			
			vholder.icon.setImageResource(animDrawableId);
			Utils.playAnimationDrawable(vholder.icon);
			
			Utils.setVisibility(vholder.icon, View.VISIBLE);
		}
		
		vholder.desc.setText(hintMsg);
		
		// Hiding the bars also makes updateUIByVolumeValue return early until
		// showRecordVoiceTipWithVolumeAnim shows them again.
		Utils.setVisibility(vholder.volume, View.GONE);
		
		showRecordVoiceTip();
	}
	
	/**
	 * showing record voice tip view, and show hint message with volume anim under.
	 */
	public void showRecordVoiceTipWithVolumeAnim(int hintId) {
		RecVoiceTipViewHolder vholder = getRecVoiceTipViewHolder();
		vholder.desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		vholder.desc.setText(context.getString(hintId));
		showRecordVoiceTip();
		Utils.setVisibility(vholder.icon, View.GONE);
		Utils.setVisibility(getRecVoiceTipViewHolder().volume, View.VISIBLE);
	}
	
	public void updateUIByVolumeValue(float volumeValue) {
		// The middle bar follows the volume at once, its neighbours after 50ms
		// and the outer bars after 100ms.
		if (getRecVoiceTipViewHolder().volume.getVisibility() == View.GONE) {
			return;
		}
		
		final ImageView bar1 = (ImageView) getRecVoiceTipViewHolder().volume.findViewById(R.id.rec_voice_volume_bar_1);
		final ImageView bar2 = (ImageView) getRecVoiceTipViewHolder().volume.findViewById(R.id.rec_voice_volume_bar_2);
		final ImageView bar3 = (ImageView) getRecVoiceTipViewHolder().volume.findViewById(R.id.rec_voice_volume_bar_3);
		final ImageView bar4 = (ImageView) getRecVoiceTipViewHolder().volume.findViewById(R.id.rec_voice_volume_bar_4);
		final ImageView bar5 = (ImageView) getRecVoiceTipViewHolder().volume.findViewById(R.id.rec_voice_volume_bar_5);
				
		// The height in dp is 2 + 42 * volumeValue, converted by Utils.dipToPixels. For example, 0
		// gives 2dp, 0.5 gives 23dp and 1 gives 44dp. The value is not clamped to that range.
		final int height = Utils.dipToPixels(context.getResources().getDisplayMetrics(), 2 + 42 * volumeValue);
		updateHeight(bar3, height);
		// Each runnable captures this reading's height, so the outer bars repeat this value later,
		// even if a newer reading has already changed the middle bar.
		ThreadUtils.postDelayed(
				new Runnable() {
					public void run() {
						updateHeight(bar2, height);
						updateHeight(bar4, height);
					}
				}, 50);
		
		ThreadUtils.postDelayed(
				new Runnable() {
					public void run() {
						updateHeight(bar1, height);
						updateHeight(bar5, height);
					}
				}, 100);
	}
	
	private void updateHeight(ImageView barView, int height) {
		// The cast requires each bar's parent to be a RelativeLayout. Setting the params again
		// makes the bar lay out with its new height.
		android.widget.RelativeLayout.LayoutParams lp = 
				(android.widget.RelativeLayout.LayoutParams) barView.getLayoutParams();
		lp.height = height;
		barView.setLayoutParams(lp);
	}
	
	public void showRecordVoiceTip() {
		Utils.setVisibility(getRecVoiceTipLayoutView(), View.VISIBLE);
	}
	
	public void hideRecordVoiceTip() {
		Utils.setVisibility(getRecVoiceTipLayoutView(), View.GONE);
	}
	
	/**
	 * Binding the handler to the main looper runs the hide runnable on the UI thread, whichever
	 * thread called showGuidance.
	 */
	private Handler getHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}
		
	/**
	 * ViewStub.inflate removes the stub from the hierarchy, so a second lookup by id would find
	 * nothing. The inflated layout is therefore cached and reused.
	 */
	private LinearLayout getRecVoiceTipLayoutView() {
		if (recordVoiceTipLayoutView == null) {
			ViewStub recordVoiceTipsStub = (ViewStub) ((Activity) context).getWindow()
					.getDecorView().findViewById(R.id.record_voice_tips_stub);
			recordVoiceTipLayoutView = (LinearLayout) recordVoiceTipsStub.inflate();
		}
		return recordVoiceTipLayoutView;
	}
	
	private LinearLayout getRecVoiceGuidanceLayoutView() {
		if (recordVoiceGuidanceLayoutView == null) {
			ViewStub recordVoiceGuidanceStub = (ViewStub) ((Activity) context).getWindow()
					.getDecorView().findViewById(R.id.record_voice_guidance_stub);
			recordVoiceGuidanceLayoutView = (LinearLayout) recordVoiceGuidanceStub.inflate();
		}
		return recordVoiceGuidanceLayoutView;
	}
	
	/**
	 * Creating the holder forces the tip layout to be inflated.
	 */
	private RecVoiceTipViewHolder getRecVoiceTipViewHolder() {
		if (recVoiceTipViewHolder == null) {
			recVoiceTipViewHolder = new RecVoiceTipViewHolder(getRecVoiceTipLayoutView());
		}
		return recVoiceTipViewHolder;
	}

	private BaseRecVoiceViewHolder getRecVoiceGuidanceViewHolder() {
		if (recVoiceGuidanceViewHolder == null) {
			recVoiceGuidanceViewHolder = new BaseRecVoiceViewHolder(getRecVoiceGuidanceLayoutView());
		}
		return recVoiceGuidanceViewHolder;
	}
	
	/**
	 * Both layouts must contain a rec_voice_desc TextView.
	 */
	private class BaseRecVoiceViewHolder {
		TextView desc;
		
		BaseRecVoiceViewHolder(View layoutView) {
			desc = (TextView) layoutView.findViewById(R.id.rec_voice_desc);
		}
	}
	
	/**
	 * The tip layout must also contain rec_voice_icon and rec_voice_volume.
	 */
	private class RecVoiceTipViewHolder extends BaseRecVoiceViewHolder {
		ImageView icon;
		LinearLayout volume;
		
		RecVoiceTipViewHolder(View layoutView) {
			super(layoutView);
			
			icon = (ImageView) layoutView.findViewById(R.id.rec_voice_icon);
			volume = (LinearLayout) layoutView.findViewById(R.id.rec_voice_volume);
		}
	}
}
