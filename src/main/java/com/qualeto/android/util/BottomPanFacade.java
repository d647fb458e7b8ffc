/*
 * Coordinates a chat input's soft keyboard with one bottom FrameLayout that hosts a single
 * function pan at a time: voice recording, emoticons, the add menu or morph. The public click
 * methods all go through clickOnPan. It either hides the keyboard and swaps the chosen pan in, or,
 * when that pan is already on screen with no keyboard, brings the keyboard back and clears the
 * frame shortly after. Touch listeners on the list and text field, plus a keyboard-visibility
 * callback installed by the constructor, also clear the frame and reset the trigger buttons' icons
 * through updateViews. Pans are built lazily on first use and cached in fields. The soft input
 * mode is switched between adjust-nothing and adjust-resize around each change so the window does
 * not resize while the keyboard and a pan trade places.
 */
package com.qualeto.android.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.qualeto.android.controller.OnKeyboardVisibilityListener;
import com.qualeto.android.controller.OnVoiceRecListener;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.ui.widgets.LinkifiedEditable;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.soundtouch.RecordClient;
import com.qualeto.android.view.MorphBottomPan;
import com.qualeto.android.view.VoiceBottomPan;
import com.qualeto.android.view.VoiceTipLayout;

/**
 * Keeps the soft keyboard and one bottom FrameLayout of function pans (voice, emoticon, add menu,
 * morph) mutually exclusive. showFunctionPan clears the frame before adding, so it holds at most
 * one pan, and any child count above zero means a pan is shown.
 */
public class BottomPanFacade {
	private Activity activity;
    private PreferencesHelper prefHelper;
	private EditText editText;
	private ListView listView;
	/**
	 * Pixel height from R.dimen.bottom_pan_height, given to the emoticon, add and morph pans.
	 */
	private int panHeight;
	private LayoutInflater inflater;
	private FrameLayout bottomPan;
	/**
	 * Last visibility reported by the keyboard callback; clickOnPan reads it to decide whether a
	 * tap shows a pan even when that pan is already on screen.
	 */
	private boolean isKeyboardVisible;
	private OnKeyboardVisibilityListener onKeyboardVisibilityListener;
	private Runnable jumpToBottomRunnable;
	private InputMethodManager inputMethodManager;
	
	/** 录音事件监听对象 */
	private OnVoiceRecListener onVoiceRecListener;
	/**
	 * Set by clickOnAddBottomPan just before getAddPan reads it to show or hide the call-member
	 * entries.
	 */
	private boolean isGroupOwner;
	private VoiceBottomPan voiceBottomPan;
	private MorphBottomPan morphPan;

	// 添加语音按钮和面板
	private View addVoiceView, voicePan;
	// 添加表情按钮和面板
	private View addEmoticonView, emoticonPan;
	// 添加菜单按钮和面板
	private View addView, addPan;
	
	private RecordClient recordClient;
	
	/**
	 * Zero until a positive height is reported, then the last positive height, which is also
	 * stored under "keyboard_height".
	 */
	private int keyboardHeight;

	public BottomPanFacade(final Activity activity,
            PreferencesHelper prefHelper,
			final ListView listView,
			EditText editText, final OnKeyboardVisibilityListener onKeyboardVisibilityListener,
			Runnable jumpToBottomRunnable,final RecordClient recordClient) {
		this.activity = activity;
        this.prefHelper = prefHelper;
		this.editText = editText;
		this.listView = listView;
		this.onKeyboardVisibilityListener = onKeyboardVisibilityListener;
		this.jumpToBottomRunnable = jumpToBottomRunnable;
		this.recordClient = recordClient;
		panHeight = activity.getResources().getDimensionPixelSize(
				R.dimen.bottom_pan_height);
		inflater = LayoutInflater.from(activity);
		bottomPan = new FrameLayout(activity);
		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		editText.setEditableFactory(new LinkifiedEditable.LinkifiedEditableFactory(4));
		// Must run after the fields above are assigned, because the listeners it installs use
		// listView, editText, prefHelper and the caller's keyboard listener.
		initEventHandler();
	}

	public void setOnVoiceRecListener(OnVoiceRecListener onVoiceRecListener) {
		this.onVoiceRecListener = onVoiceRecListener;
	}

	public FrameLayout getBottomPan() {
		return bottomPan;
	}

	public boolean isBottomPanShown() {
		return bottomPan.getChildCount() > 0;
	}

	public void hideBottomPan() {
		// Once detached, a pan's isShown() is false, so updateViews then restores every known
		// trigger button to its default icon.
		bottomPan.removeAllViews();

		updateViews();
	}

	public VoiceBottomPan getVoiceBottomPan() {
		return voiceBottomPan;
	}

	public void showFunctionPan(View functionPan) {
		// Neither the keyboard nor the soft input mode is changed here; callers such as clickOnPan
		// handle both.
		bottomPan.removeAllViews();
		bottomPan.addView(functionPan);
		functionPan.invalidate(functionPan.getLeft(), functionPan.getTop(), functionPan.getRight(), functionPan.getBottom());
	}

	public void initEventHandler() {
		// 触摸 ListView 时隐藏键盘和 FunctionPan
		listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN is handled, and nothing happens while recording, so touching
				// the list mid-recording leaves the voice pan in place; returning false lets the
				// list still scroll.
				if (event.getAction() == MotionEvent.ACTION_DOWN && (recordClient == null || !recordClient.isRecording())) {
					Utils.hideSoftKeyboard(inputMethodManager, editText.getWindowToken());
					bottomPan.removeAllViews();
					updateViews();
				}
				return false;
			}
		});

		// 当点文本框时, 如果 FunctionPan 显示着, 则切换 soft input mode 并隐藏 FunctionPan,
		// 否则直接使用 "窗口 resize" 模式.
		editText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// With a pan showing, switchSoftInputMode keeps the window from resizing while
					// the keyboard opens over the pan; returning false lets the EditText handle
					// the tap and open the keyboard.
					if (bottomPan.getChildCount() > 0) {
						switchSoftInputMode();
					} else {
						activity.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					}
				}
				return false;
			}
		});

		Utils.setKeyboardListener(activity, activity.getResources().getDisplayMetrics(),
				new OnKeyboardVisibilityListener() {
					public void onVisibilityChanged(boolean visible, int height) {
						isKeyboardVisible = visible;
						// The height is stored only when it is positive and new, so a hide event
						// reporting 0 cannot overwrite a saved value such as 800.
						if(height > 0 && keyboardHeight != height){
							keyboardHeight = height;
                            prefHelper.savePublic(keyboardHeight,
                                    "keyboard_height");
						}
						// A visible keyboard and a pan never coexist, so the pan is removed and
						// the list is scrolled to the bottom after 150 ms.
						if(visible){
							bottomPan.removeAllViews();
							editText.setCursorVisible(true);
						    listView.postDelayed(jumpToBottomRunnable, 150);
						}
						updateViews();
						if(onKeyboardVisibilityListener != null){
							// Forwards keyboardHeight rather than the raw height, so a callback
							// with height 0 still reports the last positive height seen.
							onKeyboardVisibilityListener.onVisibilityChanged(visible, keyboardHeight);
						}
					}
				});
	}

	/** 切换 soft input mode */
	private void switchSoftInputMode() {
		// Adjust-nothing is applied first, so the keyboard opens over the pan without resizing the
		// window; after 150 ms the pan is removed and resize mode is restored, letting the
		// keyboard take the pan's place.
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		// new Handler() binds to the calling thread's looper, so this must be called on the UI
		// thread, as the touch and click handlers are.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// 隐藏 FunctionPan 并切换回 resize 模式
				bottomPan.removeAllViews();

				activity
						.getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		}, 150);
	}

	private void updateViews() {
		// Each trigger button stays null until it is first clicked and is skipped until then;
		// calling a pan getter here builds that pan if it does not exist yet.
		if (addVoiceView != null && !getVoicePan().isShown()) {
			updateBackground(addVoiceView, R.drawable.ic_voice_add);
		}
		if (addEmoticonView != null && !getEmoticonPan().isShown()) {
			updateBackground(addEmoticonView,
					R.drawable.ic_emoticon_add_btn);
		}
		if (addView != null && !getAddPan().isShown()) {
			updateBackground(addView, R.drawable.ic_add);
		}
	}

	private View getVoicePan() {
		if (voicePan == null) {
			// Built once; getVoiceBottomPan returns null until the voice pan is first requested.
			voiceBottomPan = new VoiceBottomPan(activity, prefHelper, recordClient,
					onVoiceRecListener, bottomPan);
			voiceBottomPan
					.setOnVoiceButtonListener(new VoiceBottomPan.OnVoiceButtonTouchListener() {
						@Override
						public void onActionDown(VoiceTipLayout voiceTip,
								VoiceBottomPan.VoiceBottomPanViewHolder vholder) {
							// While the record button is held, the pan's option row is hidden and
							// the tip shows the volume animation with a slide-to-cancel hint.
							Utils.setVisibility(
									vholder.getBottomPanOptions(),
									View.INVISIBLE);
							voiceTip.showRecordVoiceTipWithVolumeAnim(R.string.hint_slide_to_cancel_rec_voice);
						}

						@Override
						public void onActionMove(VoiceTipLayout voiceTip,
								boolean isFingerOutOfRecBtn) {
							if (isFingerOutOfRecBtn) {
								voiceTip.showRecordVoiceTip(
										R.string.hint_leave_to_cancel_rec_voice,
										R.drawable.ic_voice_record_cancel);
							} else {
								voiceTip.showRecordVoiceTipWithVolumeAnim(R.string.hint_slide_to_cancel_rec_voice);
							}
						}

						@Override
						public boolean onActionUp(
								VoiceTipLayout voiceTip,
								VoiceBottomPan.VoiceBottomPanViewHolder vholder,
								boolean isFingerOutOfRecBtn) {
							Utils.setVisibility(
									vholder.getBottomPanOptions(),
									View.VISIBLE);
							// Returns true only when the finger is released inside the record
							// button, false when it slid out.
							return !isFingerOutOfRecBtn;
						}
					});
			voicePan = voiceBottomPan.getPanView();
		}
		return voicePan;
	}

	private View getEmoticonPan() {
		if (emoticonPan == null) {
			emoticonPan = EmoticonHelper.createEmoticonPanel(activity, panHeight,
					inflater, bottomPan);
		}
		return emoticonPan;
	}

	private View getAddPan() {
		if (addPan == null) {
			addPan = inflater.inflate(R.layout.chat_bottom_pan_main, bottomPan, false);
			addPan.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					panHeight));
		}
		// The call-member entries are refreshed on every call, not only on creation, because
		// isGroupOwner can change between clicks.
		Utils.setVisibility(addPan.findViewById(R.id.call_member_icon), isGroupOwner ? View.VISIBLE
				: View.GONE);
		Utils.setVisibility(addPan.findViewById(R.id.call_member_text), isGroupOwner ? View.VISIBLE
				: View.GONE);
		return addPan;
	}
	
	public MorphBottomPan getMorphPan() {
		if (morphPan == null) {
			morphPan = new MorphBottomPan(activity);
			// The morph view is sized to panHeight once, when MorphBottomPan is first created.
			morphPan.getMorphPan(bottomPan).setLayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							panHeight));
		}
		return morphPan;
	}

	public void clickOnVoiceBottomPan(View view) {
		addVoiceView = view;
		clickOnPan(view, R.drawable.ic_voice_add, getVoicePan());
	}

	public void clickOnEmoticonBottomPan(View view) {
		addEmoticonView = view;
		clickOnPan(view, R.drawable.ic_emoticon_add_btn, getEmoticonPan());

		// 重新设置 ViewPager 的 adapter
		ViewPager pager = (ViewPager) getEmoticonPan().findViewById(R.id.pager);
		// Setting the same adapter again makes the ViewPager rebuild its pages each time the
		// emoticon pan is opened.
		pager.setAdapter(pager.getAdapter());
	}

	public void clickOnAddBottomPan(View view, boolean isGroupOwner) {
		this.isGroupOwner = isGroupOwner;
		addView = view;
		clickOnPan(view, R.drawable.ic_add, getAddPan());

	}

	public void clickOnMorphPan(View view) {
		// Icon id 0 tells clickOnPan never to change the morph trigger's icon, and the view is not
		// stored, so updateViews ignores it too.
		clickOnPan(view, 0, getMorphPan().getMorphPan(
				bottomPan));
	}

	public EditText getEditText() {
		return editText;
	}

	/**
	 * Does nothing while editText is disabled. Example: keyboard up, so the pan is shown; keyboard
	 * down and pan hidden, so the pan is shown; keyboard down and pan already shown, so the
	 * keyboard returns.
	 */
	private void clickOnPan(View onClickView, int onClickViewIconResId, View pan) {
		if (editText.isEnabled()) {
			if (isKeyboardVisible || !pan.isShown()) {
	            // Adjust-nothing is set before the keyboard is hidden so the window does not
	            // resize while the pan appears; resize mode comes back later through the EditText
	            // touch handler or switchSoftInputMode.
	            activity.getWindow().setSoftInputMode(
	                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
	            Utils.hideSoftKeyboard(inputMethodManager, editText.getWindowToken());
	            /**
	             * show bottom pan
	             */
	            showFunctionPan(pan);
	            listView.postDelayed(jumpToBottomRunnable, 150);
	            if (onClickViewIconResId != 0) {
	                // While its pan is open, the trigger shows the keyboard icon, because tapping
	                // it again returns to the keyboard.
	                updateBackground(onClickView, R.drawable.ic_keyboard);
	            }
	        } else {
	            // Focus is taken first so showSoftInput opens the keyboard for editText.
	            editText.requestFocus();
	            /**
	             * switch soft input mode, hide bottom pan
	             */
	            switchSoftInputMode();
	            inputMethodManager.showSoftInput(editText, 0);
	            if (onClickViewIconResId != 0) {
	                updateBackground(onClickView, onClickViewIconResId);
	            }
	        }

			editText.setCursorVisible(true);
			// Resets only triggers whose pans are not on screen; a pan just added is shown, so its
			// trigger keeps the keyboard icon.
			updateViews();
		}
	}

	private void updateBackground(View view, int resId) {
		// On an ImageView the drawable replaces the image itself, stretched with FIT_XY, and the
		// background is cleared; any other view gets it as its background.
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageResource(resId);
			imageView.setBackgroundDrawable(null);
		} else {
			view.setBackgroundResource(resId);
		}
	}
}
