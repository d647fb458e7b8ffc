/*
 * Controls the area below a chat input field, where either the soft keyboard or one of the voice,
 * emoticon, call-member and morph panels takes the space. Button handlers call togglePan, which
 * either puts the panel into the single FrameLayout container and hides the keyboard, or removes
 * the panel and opens the keyboard; the voice, emoticon and call-member panels are built lazily
 * and reused, and the morph panel object is reused. Touches on panRoot collapse keyboard and
 * panel, touches on the input field remove the panel, and a keyboard listener stores the keyboard
 * height, clears the panel when the keyboard appears and forwards the state. The window soft-input
 * mode is switched between ADJUST_NOTHING and ADJUST_RESIZE, with 150 ms delays, so the bottom
 * space is held while one replaces the other. refreshPanState resets each known button's icon
 * whenever its panel is not showing.
 */
package com.qualeto.android.mimi.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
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

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.ui.OnStatusChangeListener;
import com.qualeto.android.mimi.ui.VoiceAuditionListener;
import com.qualeto.android.mimi.ui.widgets.LinkifiedEditable;
import com.qualeto.android.mimi.ui.widgets.chat.MorphPanel;
import com.qualeto.android.mimi.ui.widgets.chat.VoiceRecordGuidance;
import com.qualeto.android.mimi.ui.widgets.chat.VoiceRecordPanel;
import com.qualeto.android.soundtouch.VoicePlayer;

/**
 * 聊天底部区域的功能类
 */
public class ChatBottomPan {
    private Activity activity;
    private PreferenceStore prefs;
    private View panRoot;
    private EditText inputEditText;
    private OnStatusChangeListener statusListener;
    private InputMethodManager inputMethodManager;
    private VoiceAuditionListener auditionListener;
    private LayoutInflater inflater;
    /**
     * Supplied by the caller and posted on panRoot 150 ms after the keyboard appears or a panel is
     * set.
     */
    private Runnable keyboardRunnable;

    /**
     * Set on each call-member click and read by getCallMemberPan to show or hide the icon and text
     * in that panel.
     */
    private boolean callMemberMode;
    // keyboard status
    private boolean keyboardVisible;
    /**
     * Last positive height reported by the keyboard listener; starts at 0 and is also saved under
     * "keyboard_height".
     */
    private int keyboardHeight;

    /**
     * Height from a dimension resource, applied to the emoticon, call-member and morph panels.
     */
    private int panHeight;
    private FrameLayout panContainer;
    private VoiceRecordPanel voiceRecordWidget;
    private MorphPanel morphPanWidget;
    private VoicePlayer voicePlayer;

    private View voicePanView;
    private View emoticonPanView;
    private View callMemberPanView;

    /**
     * Each stays null until its button is first clicked, and refreshPanState skips null ones.
     */
    private View voiceButton;
    private View emoticonButton;
    private View callMemberButton;

    public ChatBottomPan(Activity activity, PreferenceStore prefs, View panRoot, EditText inputEditText, OnStatusChangeListener statusListener, Runnable keyboardRunnable, VoicePlayer voicePlayer) {
        this.activity = activity;
        this.prefs = prefs;
        this.panRoot = panRoot;
        this.inputEditText = inputEditText;
        this.statusListener = statusListener;
        this.keyboardRunnable = keyboardRunnable;
        this.voicePlayer = voicePlayer;

        panHeight = activity.getResources().getDimensionPixelSize(R.dimen.bottom_pan_height);
        this.inflater = LayoutInflater.from(activity);

        // Created here rather than inflated; the caller must place it in its layout through
        // getContainer.
        panContainer = new FrameLayout(activity);

        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputEditText.setEditableFactory(new LinkifiedEditable.LinkifiedEditableFactory(4));

        setupListeners();
    }

    public void setAuditionListener(VoiceAuditionListener auditionListener) {
        this.auditionListener = auditionListener;
    }

    public FrameLayout getContainer() {
        return panContainer;
    }

    public boolean hasChildPan() {
        return panContainer.getChildCount() > 0;
    }

    /**
     * The point must be in screen coordinates, since each child's bounds are built from its screen
     * location. Example: a child at (0, 1600) sized 1080x600 gives Rect(0, 1600, 1080, 2200),
     * which contains (500, 1800).
     */
    public boolean containsPoint(Point point) {
        if (hasChildPan()) {
            for (int index = 0; index < panContainer.getChildCount(); index++) {
                View childView = panContainer.getChildAt(index);
                Point loc = AppUtils.getScreenLocation(childView);
                Rect rect = new Rect(loc.x, loc.y, loc.x + childView.getWidth(), loc.y + childView.getHeight());
                if (rect.contains(point.x, point.y)) return true;
            }
        }
        return false;
    }

    /**
     * Removes the panel and resets icons without touching the keyboard.
     */
    public void clearPan() {
        panContainer.removeAllViews();
        refreshPanState();
    }

    public VoiceRecordPanel getVoiceWidget() {
        return voiceRecordWidget;
    }

    /**
     * Removing first keeps the container at one child; icons and keyboard are left to the caller,
     * as togglePan does.
     */
    public void setPanView(View panView) {
        panContainer.removeAllViews();
        panContainer.addView(panView);
        // force repaint
        panView.invalidate(panView.getLeft(), panView.getTop(), panView.getRight(), panView.getBottom());
    }

    public void setupListeners() {
        panRoot.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 点击列表区域时收起键盘和底部面板，语音播放器忙时除外
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        && (voicePlayer == null || !voicePlayer.isPlaying())) {
                    AppUtils.hideSoftInput(inputMethodManager, inputEditText.getWindowToken());
                    panContainer.removeAllViews();
                    refreshPanState();
                }
                // Returning false leaves the touch to the view's own handling, so the list still
                // scrolls.
                return false;
            }
        });

        inputEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger up: if a panel is open it is removed with a delay so its space is kept
                // for the keyboard; otherwise the window resizes for the keyboard straight away.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (panContainer.getChildCount() > 0) {
                        removePanForKeyboard();
                    } else {
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }
                // Not consumed, so the EditText still takes focus and opens the keyboard itself.
                return false;
            }
        });

        AppUtils.addKeyboardListener(activity, activity.getResources().getDisplayMetrics(), new OnStatusChangeListener() {

            @Override
            public void onStatusChanged(boolean visible, int keyboardHeightArg) {
                keyboardVisible = visible;
                // Only positive, changed heights are stored, so a zero reported when the keyboard
                // hides keeps the last known height.
                if (keyboardHeightArg > 0 && keyboardHeight != keyboardHeightArg) {
                    // save keyboard height
                    keyboardHeight = keyboardHeightArg;
                    prefs.saveDeviceValue(keyboardHeight, "keyboard_height");
                }
                // When the keyboard shows, any panel is dropped at once rather than with the 150
                // ms delay.
                if (visible) {
                    panContainer.removeAllViews();
                    inputEditText.setCursorVisible(true);
                    panRoot.postDelayed(keyboardRunnable, 150);
                }
                refreshPanState();
                if (statusListener != null) {
                    // The stored height is passed on instead of the argument, so listeners get the
                    // last known height even when the keyboard hides.
                    statusListener.onStatusChanged(visible, keyboardHeight);
                }
            }
        });
    }

    /**
     * The keyboard is not hidden here. The window stops resizing at once, and
     * after 150 ms the panel is removed and resizing restored, so the panel's space is kept while
     * the keyboard opens.
     */
    private void removePanForKeyboard() {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // The handler binds to the calling thread, which for the touch and click paths is the UI
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                panContainer.removeAllViews();
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }, 150);
    }

    private void refreshPanState() {
        // isShown is false both when the panel is detached and when it is hidden, so any button
        // whose panel is not on screen goes back to its add icon; the keyboard icon set in
        // togglePan therefore lasts only while that panel shows.
        if (voiceButton != null && !getVoicePan().isShown()) {
            setIconRes(voiceButton, R.drawable.ic_voice_add);
        }
        if (emoticonButton != null && !getEmoticonPan().isShown()) {
            setIconRes(emoticonButton, R.drawable.ic_emoticon_add_btn);
        }
        if (callMemberButton != null && !getCallMemberPan().isShown()) {
            setIconRes(callMemberButton, R.drawable.ic_add);
        }
    }

    private View getVoicePan() {
        if (voicePanView == null) {
            // auditionListener is passed in only here, so setAuditionListener must be called
            // before the first voice button click to reach the widget.
            voiceRecordWidget = new VoiceRecordPanel(activity, prefs, voicePlayer, auditionListener, panContainer);
            voiceRecordWidget.setRecordListener(new VoiceRecordPanel.VoiceRecordListener() {
                @Override
                public void onRecordStart(VoiceRecordGuidance guidance, VoiceRecordPanel.VoiceRecordPanelHolder holder) {
                    // Options are hidden while recording and shown again in onRecordEnd, whether
                    // or not the recording was cancelled.
                    AppUtils.setVisibilityIfChanged(holder.getOptionsContainer(), View.INVISIBLE);
                    guidance.showTipsWithoutIcon(R.string.hint_slide_to_cancel_rec_voice);
                }

                @Override
                public void onRecordMove(VoiceRecordGuidance guidance, boolean moved) {
                    if (moved) {
                        guidance.showTipsResource(R.string.hint_leave_to_cancel_rec_voice, R.drawable.ic_voice_record_cancel);
                    } else {
                        guidance.showTipsWithoutIcon(R.string.hint_slide_to_cancel_rec_voice);
                    }
                }

                @Override
                public boolean onRecordEnd(VoiceRecordGuidance guidance, VoiceRecordPanel.VoiceRecordPanelHolder holder, boolean cancelled) {
                    AppUtils.setVisibilityIfChanged(holder.getOptionsContainer(), View.VISIBLE);
                    // Reports true only for a recording that was not cancelled.
                    return !cancelled;
                }
            });
            voicePanView = voiceRecordWidget.getPanelView();
        }
        return voicePanView;
    }

    private View getEmoticonPan() {
        if (emoticonPanView == null) {
            emoticonPanView = EmoticonHelper.createEmoticonPanel(activity, panHeight, inflater, panContainer);
        }
        return emoticonPanView;
    }

    private View getCallMemberPan() {
        if (callMemberPanView == null) {
            callMemberPanView = inflater.inflate(R.layout.chat_bottom_pan_main, panContainer, false);
            callMemberPanView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panHeight));
        }
        // Both views show only in call-member mode; the check runs on every call, including from
        // refreshPanState.
        AppUtils.setVisibilityIfChanged(callMemberPanView.findViewById(R.id.call_member_icon), callMemberMode ? View.VISIBLE : View.GONE);
        AppUtils.setVisibilityIfChanged(callMemberPanView.findViewById(R.id.call_member_text), !callMemberMode ? View.GONE : View.VISIBLE);
        return callMemberPanView;
    }

    public MorphPanel getMorphPan() {
        if (morphPanWidget == null) {
            morphPanWidget = new MorphPanel(activity);
            morphPanWidget.setHeight(panHeight);
        }
        return morphPanWidget;
    }

    public void onVoiceButtonClick(View sender) {
        // 语音按钮
        this.voiceButton = sender;
        togglePan(sender, R.drawable.ic_voice_add, getVoicePan());
    }

    public void clickOnEmoticonBottomPan(View sender) {
        // 表情按钮
        this.emoticonButton = sender;
        togglePan(sender, R.drawable.ic_emoticon_add_btn, getEmoticonPan());
        // 触发重新绘图
        ViewPager pager = (ViewPager) getEmoticonPan().findViewById(R.id.pager);
        // Setting the same adapter again makes the ViewPager rebuild its pages.
        pager.setAdapter(pager.getAdapter());
    }

    public void onCallMemberClick(View sender, boolean callMemberMode) {
        this.callMemberMode = callMemberMode;
        this.callMemberButton = sender;
        // 选择群成员按钮
        togglePan(sender, R.drawable.ic_add, getCallMemberPan());
    }

    /**
     * resId 0 tells togglePan to leave this button's icon alone.
     */
    public void clickOnMorphPan(View sender) {
        // 转换按钮
        togglePan(sender, 0, getMorphPan().createView(panContainer));
    }

    public EditText getInputEditText() {
        return inputEditText;
    }

    /**
     * Does nothing while the input is disabled. If the keyboard is hidden and this panel is
     * already showing, the panel gives way to the keyboard; in every other case the panel replaces
     * whatever is there and the keyboard is hidden. Example: emoticons open and the voice button
     * tapped: the voice panel is not shown, so it replaces the emoticons.
     */
    private void togglePan(View sender, int resId, View newPanel) {
        if (inputEditText.isEnabled()) {
            if (!keyboardVisible && newPanel.isShown()) {
                inputEditText.requestFocus();
                removePanForKeyboard();
                inputMethodManager.showSoftInput(inputEditText, 0);
                if (resId != 0) {
                    setIconRes(sender, resId);
                }
            } else {
                // The window stops resizing before the keyboard hides, so the panel takes the
                // keyboard's place instead of the layout first expanding.
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                AppUtils.hideSoftInput(inputMethodManager, inputEditText.getWindowToken());
                setPanView(newPanel);
                panRoot.postDelayed(keyboardRunnable, 150);
                if (resId != 0) {
                    // While its panel is open the button shows the keyboard icon, since tapping it
                    // again switches back to the keyboard.
                    setIconRes(sender, R.drawable.ic_keyboard);
                }
            }
            inputEditText.setCursorVisible(true);
            // Resets buttons whose panels were just replaced.
            refreshPanState();
        }
    }

    /**
     * ImageViews get the drawable as their image with the background cleared; other views get it
     * as their background.
     */
    private void setIconRes(View sender, int resId) {
        if (sender instanceof ImageView) {
            ImageView iv = (ImageView) sender;
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setImageResource(resId);
            iv.setBackgroundDrawable(null);
        } else {
            sender.setBackgroundResource(resId);
        }
    }
}
