/*
 * Lets the user record their voice once and then hear it rendered through each VoiceAudition
 * value, laid out as a three-column grid of tappable items. VoiceBottomPan drives recording, and
 * its listener stores the finished recording's path. Tapping an item selects that value and plays
 * the recording through AuditionRecordClient. The choice goes into a lazily created result intent
 * that finish hands back to the caller. Recorded and played-back file paths pile up in tmpFiles
 * and are deleted on a background thread in onDestroy, while onResume and onPause pair up
 * speakerphone, headset and receiver setup and teardown.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.HeadsetPlugReceiver;
import com.qualeto.android.controller.MediaPlayCallback;
import com.qualeto.android.controller.OnVoiceRecListener;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.AuditionRecordClient;
import com.qualeto.android.model.domain.VoiceAudition;
import com.qualeto.android.model.helper.AudioManagerHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.VoiceBottomPan;
import com.qualeto.android.view.VoiceTipLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import roboguice.inject.InjectView;

public class VoiceAuditionActivity extends TrackedRoboActivity {
	public static final String EXTRA_SELECTED_AUDITION = "selectedAudition";
	
	/**
	 * Stays null until the user picks an item, so finishing without a pick sets no RESULT_OK
	 * result.
	 */
	private Intent resultIntent;
	
	@InjectView(R.id.container)
	private LinearLayout containerView;
	@InjectView(R.id.voice_audition_container)
	private TableLayout auditionContainerView;
	@InjectView(R.id.cover)
	private ImageView coverView;
	@InjectView(R.id.bottom_pan_container)
	private FrameLayout bottomPanContainerView;
	
	private VoiceBottomPan bottomPan;
	/**
	 * Path of the latest finished recording; it is null before the first recording and is reset to
	 * null when a new one starts, which makes item taps show guidance instead of playing.
	 */
	private String filePath;
	private LayoutInflater inflater;
	
	private VoiceAudition currentVoiceAudition;
	
	/**
	 * Holds both recordings and the paths returned by playSample, all deleted in onDestroy.
	 */
	private List<String> tmpFiles = new ArrayList<String>();
	private AuditionRecordClient recordClient;
	private HeadsetPlugReceiver headsetPlugReceiver;
	
	/**
	 * The tagged item view of the current selection; getPlayingCoverView looks up the playing
	 * cover inside it, so it must be updated together with currentVoiceAudition.
	 */
	private RelativeLayout selectedAuditionImageView;
	
	public static void startFrom(Activity activity, VoiceAudition voiceAudition) {
		Intent intent = new Intent(activity, VoiceAuditionActivity.class);
		intent.putExtra(EXTRA_SELECTED_AUDITION, voiceAudition);
		// Started for a result so the selected VoiceAudition put into resultIntent reaches the
		// calling activity.
		activity.startActivityForResult(intent, 41);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_audition);

		//just default value
		currentVoiceAudition = (VoiceAudition) getIntent().getExtras().get(EXTRA_SELECTED_AUDITION);
		
		inflater = LayoutInflater.from(this);
		recordClient = new AuditionRecordClient();
		
		// recordClient has to exist before initVoiceBottomPan, which passes it to the pan.
		initAuditionContainer();
		initVoiceBottomPan();
		
		// The guidance hint is shown only on the first visit; the flag is saved before showing so
		// it never repeats.
		if (!prefHelper.getPrivate(boolean.class, "first_enter_voice_audition", false)) {
			prefHelper.savePrivate(true, "first_enter_voice_audition");
			bottomPan.showGuidance(R.string.hint_record_voice_first);
		}
	}
	
	public void clickOnCover(View view) {
		bottomPan.showGuidance(R.string.hint_record_voice_first);
	}
	
	public void clickOnAuditionItem(View view) {
		VoiceAudition voiceAudition = (VoiceAudition) view.getTag();
		// Tapping the already selected item toggles playback, and the cover follows the state
		// before the toggle: playing hides the cover and stops, idle shows it and plays.
		if (voiceAudition == currentVoiceAudition) {
			Utils.setVisibility(getPlayingCoverView(), !recordClient.isPlaying() ? View.VISIBLE : View.GONE);
			if (recordClient.isPlaying()) {
				stopPlayAudition();
			} else {
				playAudition();
			}
		} else {
			// Playback is stopped and the old item's border and cover are cleared while
			// selectedAuditionImageView still points at the old item, since getPlayingCoverView
			// reads that field.
			stopPlayAudition();
			
			if (selectedAuditionImageView != null) {
				selectedAuditionImageView.setBackgroundResource(0);
				Utils.setVisibility(getPlayingCoverView(), View.GONE);
			}
			currentVoiceAudition = voiceAudition;
			selectedAuditionImageView = (RelativeLayout) view;
			getResultIntent().putExtra(EXTRA_SELECTED_AUDITION, voiceAudition);
			
			highlightVoiceAuditionItem(view);
			
			// With no recording yet there is nothing to play, so the user is prompted to record
			// first.
			if (filePath == null) {
				bottomPan.showGuidance(R.string.hint_record_voice_first);
			} else {
				playAudition();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Speakerphone routing lasts only while the screen is visible; onPause resets it.
		AudioManagerHelper.getInstance().setSpeakerphoneOn(true);
		registerHeadsetPlugReceiver();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AudioManagerHelper.getInstance().reset();
		// Each onResume registers a fresh receiver and stores it in headsetPlugReceiver, so this
		// unregisters exactly the one registered last.
		unregisterReceiver(headsetPlugReceiver);
	}

	@Override
	public void finish() {
		if (resultIntent != null) {
			setResult(RESULT_OK, resultIntent);
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Playback is stopped before the client is dropped so audio does not outlive the screen.
		recordClient.stopPlay();
		recordClient = null;
		
		if(!tmpFiles.isEmpty()){
			// Deletion runs off the main thread; deleteQuietly ignores files that are already gone
			// and swallows delete failures.
			ThreadUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					for (String filePath : tmpFiles) {
						FileUtils.deleteQuietly(new File(filePath));
					}
				}
			});
		}
		
		super.onDestroy();
	}

	private void registerHeadsetPlugReceiver() {
		// The callback only forwards plug state to AudioManagerHelper for audio routing.
		headsetPlugReceiver = new HeadsetPlugReceiver(new HeadsetPlugReceiver.HeadsetPlugCallback() {
			@Override
			public void onDisconnected() {
				AudioManagerHelper.getInstance().setHeadsetOn(false);
			}
			
			@Override
			public void onConnected() {
				AudioManagerHelper.getInstance().setHeadsetOn(true);
			}
		});
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(headsetPlugReceiver, intentFilter);
	}

	/**
	 * Skips DEFAULT and places items three per row: indexes 0, 1 and 2 fill the first row, which
	 * is added when index + 1 reaches 3, and index 3 starts a new row. A partial final row is
	 * added when the loop reaches the last enum constant.
	 */
	private void initAuditionContainer() {
    	TableRow currentRow = null;
		VoiceAudition[] items = VoiceAudition.values();
    	int index = 0;
    	for (final VoiceAudition voiceAudition : items) {
    		if (voiceAudition == VoiceAudition.DEFAULT) {
    			continue;
    		}
    		if (index % 3 == 0) {
				currentRow = new TableRow(this);
			}
    		View itemView = inflater.inflate(R.layout.voice_audition_item, null);
    		
    		// Each item's background is a GradientDrawable filled with that value's colour
    		// resource.
    		GradientDrawable gd = new GradientDrawable();
    		gd.setCornerRadius(2.1315585E9f);
    		gd.setColor(getResources().getColor(voiceAudition.colorResId()));
    		itemView.findViewById(R.id.voice_audition_bg).setBackgroundDrawable(gd);
    		
    		TextView descView = (TextView) itemView.findViewById(R.id.voice_audition_desc);
    		descView.setText(voiceAudition.desc());
    		
    		RelativeLayout imageView = (RelativeLayout) itemView.findViewById(R.id.voice_audition_image);
    		// clickOnAuditionItem reads this tag back as the VoiceAudition for the tapped view.
    		imageView.setTag(voiceAudition);
    		if (voiceAudition == currentVoiceAudition) {
    			selectedAuditionImageView = imageView;
    			highlightVoiceAuditionItem(imageView);
    		}
    		currentRow.addView(itemView);
    		
    		if ((index + 1) % 3 == 0 || voiceAudition == items[items.length-1]) {
    			auditionContainerView.addView(currentRow);
    		}
    		
    		index ++;
    	}
    }
	
	private void initVoiceBottomPan() {
		bottomPan = new VoiceBottomPan(
				this,
				prefHelper,
				recordClient,
				new OnVoiceRecListener() {
					
					@Override
					public void onStart() {
						// Starting a new recording discards the old path and stops any playback,
						// so a stale recording is never auditioned.
						filePath = null;
						stopPlayAudition();
						Utils.setVisibility(getPlayingCoverView(), View.GONE);
						Utils.setVisibility(coverView, View.VISIBLE);
					}
					
					@Override
					public void onFinish(VoiceAudition voiceAudition, String aFilePath,
							long duration) {
						// A finished recording is queued for deletion and immediately played
						// through the currently selected value.
						filePath = aFilePath;
						tmpFiles.add(filePath);
						
						playAudition();
						
						Utils.setVisibility(coverView, View.GONE);
					}
					
					@Override
					public void onCancel() {
						Utils.setVisibility(coverView, View.VISIBLE);
					}
				},
				bottomPanContainerView);

		// Only the press shows a tip; move does nothing and release always reports true.
		bottomPan.setOnVoiceButtonListener(new VoiceBottomPan.OnVoiceButtonTouchListener() {
			@Override
			public void onActionMove(VoiceTipLayout voiceTipLayout,
					boolean isFingerOutOfRecBtn) {
			}
			
			@Override
			public boolean onActionUp(VoiceTipLayout voiceTipLayout,
					VoiceBottomPan.VoiceBottomPanViewHolder vholder, boolean isFingerOutOfRecBtn) {
				return true;
			}
			
			@Override
			public void onActionDown(VoiceTipLayout voiceTipLayout, VoiceBottomPan.VoiceBottomPanViewHolder vholder) {
				voiceTipLayout.showRecordVoiceTipWithVolumeAnim(R.string.hint_slide_to_cancel_rec_voice);
			}
		});
		
		VoiceBottomPan.VoiceBottomPanViewHolder vholder = bottomPan.getViewHolder();
		// The pan's other views are hidden and the record button is vertically centred with zero
		// margins, leaving only the record button visible.
		vholder.hideViews();
		
		ImageButton recVoiceButton = vholder.getRecVoiceButton();
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recVoiceButton.getLayoutParams();
		params.gravity = Gravity.CENTER_VERTICAL;
		params.setMargins(0, 0, 0, 0);
		recVoiceButton.setLayoutParams(params);
		
		bottomPanContainerView.addView(bottomPan.getPanView());
	}
	
	private void highlightVoiceAuditionItem(View view) {
		// Marks an item as selected by swapping in the selected-border drawable; deselecting
		// elsewhere clears it with resource 0.
		view.setDrawingCacheBackgroundColor(getResources().getColor(android.R.color.transparent));
		view.setBackgroundDrawable(getResources().getDrawable(R.drawable.voice_audition_item_selected_border));
	}
	
	/**
	 * Shows the selected item's playing cover, then plays filePath through currentVoiceAudition.
	 * The cover is hidden on finish or error; onStop does nothing, so callers that stop playback
	 * hide it themselves. The path playSample returns is queued for deletion.
	 */
	private void playAudition() {
		final ImageView playingCoverView = getPlayingCoverView();
		Utils.setVisibility(playingCoverView, View.VISIBLE);
		String tmpFile = recordClient.playSample(filePath, currentVoiceAudition, new MediaPlayCallback() {

			@Override
			public void onStop() {
			}

			@Override
			public void onFinish() {
				Utils.setVisibility(playingCoverView, View.GONE);
			}

			@Override
			public void onException(Exception e) {
				// The application context is used for the toast; onFinish then hides the cover
				// just as a normal end would.
				ContextToast.show(MainApplication.getContext(), R.string.toast_voice_file_error, Toast.LENGTH_SHORT);
				onFinish();
			}
		});
		
		tmpFiles.add(tmpFile);
	}
	
	private ImageView getPlayingCoverView() {
		// Returns null while no item is selected.
		if (selectedAuditionImageView == null) {
			return null;
		}
		return ((ImageView) selectedAuditionImageView.findViewById(R.id.voice_audition_playing_cover));
	}
	
	private void stopPlayAudition() {
		// stopPlay is called only when something is actually playing.
		if (recordClient.isPlaying()) {
			recordClient.stopPlay();
		}
	}

	/**
	 * Created on first selection, so a result exists only after the user picks an item.
	 */
	private Intent getResultIntent() {
		if (resultIntent == null) {
			resultIntent = new Intent();
		}
		return resultIntent;
	}
}
