/*
 * Runs the press-to-talk recording panel. It has three parts: a record button whose gestures drive
 * a RecordClient, a gallery for picking a VoiceAudition effect, and a tip layout for hints, volume
 * and the countdown. A press starts recording and a 60 s countdown. A release or cancel schedules
 * a delayed stop that keeps or discards the file. The client then posts messages to a main-looper
 * Handler, which report finish or cancel to OnVoiceRecListener. The recordBtnAction bit flags,
 * onCounting, onWaitingToReset and voiceDuration are shared by the touch handler, the countdown
 * callbacks and the delayed runnables.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qualeto.android.controller.OnVoiceRecListener;
import com.qualeto.android.controller.adapter.VoiceAuditionOptionsAdapter;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.VoiceAudition;
import com.qualeto.android.mimi.models.support.RealtimeCountdownTimer;
import com.qualeto.android.mimi.ui.widgets.chat.VoiceAuditionOptionsGallery;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.soundtouch.RecordClient;
import com.qualeto.android.soundtouch.Settings;
import com.qualeto.android.util.ClassUtils;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.util.Utils;

public class VoiceBottomPan implements View.OnTouchListener {
    /**
     * Bit flags held in recordBtnAction. ACTION_INIT means idle and ready for a press, and
     * ACTION_DOWN means a press is recording. ACTION_STOP is OR-ed in when the countdown reaches
     * its end, so moves and new presses are ignored until the release.
     */
    private static final int ACTION_INIT = 1;
    private static final int ACTION_DOWN = 1 << 1;
    private static final int ACTION_STOP = 1 << 2;

    /**
     * Delay between a release and recordClient.stop. It is also the delay before the recording tip
     * appears after a press, and it is added to the reported duration.
     */
    private static final long DELAY_STOP_RECORD_TIME_IN_MS = 300;
    /**
     * The countdown shows whole seconds only once at most 10 s of the 60 s maximum remain.
     */
    private static final long COUNTING_TIME = 10 * 1000;
    private static final long MAX_RECORD_TIME = 60 * 1000;
    /**
     * A hold shorter than this is discarded rather than reported as finished.
     */
    private static final long MIN_RECORD_TIME = 1 * 1000;

    private Context context;
    private PreferencesHelper prefHelper;

    /**
     * Length of the current recording in ms. It is set on release (plus the stop delay), or to
     * MAX_RECORD_TIME when the countdown ends, and it is read when the save-success message
     * arrives.
     */
    private long voiceDuration;
    /**
     * Wall-clock time of the press that started the current recording.
     */
    private long recordTimeInMills;

    private int recordBtnAction = ACTION_INIT;
    private boolean isFingerOutOfRecBtn;
    /**
     * Set once the countdown enters its last COUNTING_TIME. While it is set, moves are not
     * forwarded to onActionMove.
     */
    private boolean onCounting;
    /**
     * Set while the too-short warning is on screen. Every touch on the record button is swallowed
     * until resetData clears it.
     */
    private boolean onWaitingToReset;
    private VoiceAudition voiceAudition = VoiceAudition.DEFAULT;

    private RealtimeCountdownTimer countDownTimer;

    private RelativeLayout panView;
    private VoiceBottomPanViewHolder vholder;

    private VoiceTipLayout voiceTipLayout;

    private RecordClient recordClient;
    /**
     * Delayed stop for the last release. It is kept so that a new press can remove it from the
     * main handler and run it before recordClient.start.
     */
    private Runnable pendingStop;
    private Animation zoomInAnim;
    private Animation zoomOutAnim;

    private OnVoiceButtonTouchListener onVoiceButtonTouchListener;
    private OnVoiceRecListener onVoiceRecListener;

    public VoiceBottomPan(Context context, PreferencesHelper prefHelper,
            RecordClient recordClient,
            OnVoiceRecListener onVoiceRecListener, ViewGroup root) {
        this.context = context;
        this.prefHelper = prefHelper;
        this.recordClient = recordClient;
        this.onVoiceRecListener = onVoiceRecListener;
        LayoutInflater inflater = LayoutInflater.from(context);

        voiceTipLayout = new VoiceTipLayout(context);

        panView = (RelativeLayout) inflater
                .inflate(R.layout.bottom_pan_voice, root, false);
        panView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(
                        R.dimen.bottom_pan_height)));
        vholder = new VoiceBottomPanViewHolder(panView);
        zoomInAnim = AnimationUtils.loadAnimation(context,
                R.anim.voice_rec_button_zoom_in_center);
        zoomOutAnim = AnimationUtils.loadAnimation(context,
                R.anim.voice_rec_button_zoom_out_center);

        vholder.recVoice.setOnTouchListener(this);
        updateChangeVoiceOptions();
        initContainer();
        // Turns RecordClient messages into listener calls on the main looper.
        recordClient.setCallbackHandler(
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            // recording finished
                            case Settings.MSG_FILE_SAVE_SUCCESS:
                                if (onVoiceRecListener != null) {
                                    // A save after a hold under 1 s is reported as a cancel.
                                    // voiceDuration is cleared only on the finish path.
                                    if (voiceDuration >= MIN_RECORD_TIME) {
                                        onVoiceRecListener.onFinish(voiceAudition,
                                                recordClient.getRecFilePath(), voiceDuration);
                                        voiceDuration = 0;
                                    } else {
                                        onVoiceRecListener.onCancel();
                                    }
                                }
                                break;
                            // recording cancelled
                            case Settings.MSG_FILE_SAVE_CANCEL:
                                onVoiceRecListener.onCancel();
                                break;
                            // volume update while recording
                            case Settings.MSG_RECORDING_VOLUME_DECIBEL:
                                // msg.obj must hold a Float for this message, or the cast throws.
                                voiceTipLayout.updateUIByVolumeValue(
                                        (Float) msg.obj);
                                break;
                        }
                    }
                });
    }

    public void setOnVoiceButtonListener(
            OnVoiceButtonTouchListener onVoiceButtonTouchListener) {
        this.onVoiceButtonTouchListener = onVoiceButtonTouchListener;
    }

    public RelativeLayout getPanView() {
        return panView;
    }

    public VoiceBottomPanViewHolder getViewHolder() {
        return vholder;
    }

    /**
     * Shows the hint every time it is called, unlike the private overload, which shows a hint once
     * per preference key.
     */
    public void showGuidance(int hintResId) {
        voiceTipLayout.showGuidance(hintResId);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches from any view other than the record button are left unconsumed.
        switch (v.getId()) {
            case R.id.btn_rec_voice:
                return onRecBtnTouchEvent(v, event);
            default:
                return false;
        }
    }

    private boolean onRecBtnTouchEvent(View v, MotionEvent event) {
        // While the too-short warning shows, every event is swallowed, so no new recording can
        // start.
        if (onWaitingToReset) {
            return true;
        }
        // Screen position of the button. Only ACTION_MOVE uses it, to tell whether the finger has
        // slid above the button's top edge.
        final Point location = Utils.getLocationOnScreen(v);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press is accepted only from the idle state. A DOWN while a press is active, or
                // after the countdown ended but before release, is ignored.
                if (!Utils
                        .isBitOn(recordBtnAction, ACTION_INIT))
                {
                    return false;
                }
                setRecordBtnAction(ACTION_DOWN);
                if (onVoiceRecListener != null) {
                    onVoiceRecListener.onStart();
                }
                recordTimeInMills = System.currentTimeMillis();
                if (onVoiceButtonTouchListener != null) {
                    onVoiceButtonTouchListener.onActionDown(
                            voiceTipLayout, vholder);
                }
                vholder.recVoice.startAnimation(zoomInAnim);
                // A stop still pending from the previous release is cancelled and run now. The old
                // recording is thus stopped with its own keep or discard decision before start
                // begins a new one.
                if (pendingStop != null) {
                    ThreadUtils.getMainHandler().removeCallbacks(pendingStop);
                    pendingStop.run();
                }
                recordClient.start(voiceAudition);
                // Counts down the 60 s maximum in one-second ticks. Reaching the end stops the
                // recording and keeps it.
                getCountDownTimer().start(
                        MAX_RECORD_TIME, 1000);
                // After 300 ms the recording tip is shown only if the client is still recording
                // and the button is still held. A release within that time returns the state to
                // idle first, so a quick tap never shows the tip.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (recordClient.isRecording()
                                        && Utils.isBitOn(recordBtnAction, ACTION_DOWN)) {
                                    voiceTipLayout
                                            .showRecordVoiceTip();
                                }
                            }
                        }, DELAY_STOP_RECORD_TIME_IN_MS);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Only the release of an active press is handled. An UP or CANCEL once the state
                // is idle again returns false.
                if (!Utils
                        .isBitOn(recordBtnAction, ACTION_DOWN)) {
                    return false;
                }
                // Back to idle at once, so a new press is accepted even before the delayed stop
                // runs.
                setRecordBtnAction(ACTION_INIT);
                getCountDownTimer().cancel();
                vholder.recVoice.startAnimation(zoomOutAnim);
                // Without an OnVoiceButtonTouchListener, available stays false and every recording
                // is discarded.
                boolean available = false;
                if (onVoiceButtonTouchListener != null) {
                    // A cancelled gesture is no release: its recording is discarded.
                    available = onVoiceButtonTouchListener
                            .onActionUp(voiceTipLayout,
                                    vholder, isFingerOutOfRecBtn)
                            && event.getAction() == MotionEvent.ACTION_UP;
                }
                // When the client is not recording, nothing more is done here: neither the stop
                // nor the reset below is scheduled.
                if (!recordClient.isRecording()
                        || onWaitingToReset) {
                    break;
                }
                // Hold time from press to release, before the stop delay is added.
                voiceDuration = System.currentTimeMillis()
                        - recordTimeInMills;
                // stop(true) keeps the recording and stop(false) discards it. Both happen 300 ms
                // after release, or at the next press if that comes sooner.
                final boolean isRecordAvailable = available
                        && voiceDuration >= MIN_RECORD_TIME;
                // The runnable clears pendingStop itself, so the next press re-runs only a stop
                // that has not yet run.
                pendingStop = new Runnable() {
                            @Override
                            public void run() {
                                pendingStop = null;
                                recordClient
                                        .stop(isRecordAvailable);
                            }
                        };
                ThreadUtils.postDelayed(pendingStop, DELAY_STOP_RECORD_TIME_IN_MS);
                long resetDelayMills = 0;
                // A release the listener accepted, but held under 1 s, shows a warning and blocks
                // input for 1.5 s. For example, a 700 ms hold gives stop(false), then the warning,
                // then resetData after 1500 ms instead of at once.
                if (available
                        && voiceDuration < MIN_RECORD_TIME) {
                    voiceTipLayout.showRecordVoiceTip(
                            R.string.hint_rec_voice_too_short,
                            R.drawable.ic_voice_record_warn);
                    resetDelayMills = 1500;
                    onWaitingToReset = true;
                }
                // The reported length includes the stop delay, because the stop comes 300 ms after
                // release. A 1200 ms hold is reported as 1500 ms.
                voiceDuration += DELAY_STOP_RECORD_TIME_IN_MS;
                ThreadUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetData();
                    }
                }, resetDelayMills);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves before a press, or after the countdown has ended, are consumed without
                // effect.
                if (Utils.isBitOn(recordBtnAction, ACTION_INIT)
                        || Utils.isBitOn(recordBtnAction, ACTION_STOP)) {
                    return true;
                }
                // Only the vertical position is checked. The finger counts as outside when it is
                // above the button's top edge, whatever its horizontal position, and the flag is
                // later passed to onActionUp.
                if (event.getRawY() < location.y) {
                    isFingerOutOfRecBtn = true;
                } else {
                    isFingerOutOfRecBtn = false;
                }
                if (onVoiceButtonTouchListener != null
                        && !onCounting) {
                    onVoiceButtonTouchListener.onActionMove(
                            voiceTipLayout, isFingerOutOfRecBtn);
                }
                return true;
        }
        return false;
    }

    /**
     * Routes touches on flingArea through a GestureDetector so that they drive the option gallery.
     * A tap scrolls to the gallery child under the tap point, and a fling is handed to the
     * gallery's own onFling.
     */
    private void initContainer() {
        final GestureDetector gd = new GestureDetector(
                context,
                new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // scroll the gallery to the tapped child through its hidden method
                        Point oc = Utils.getLocationOnScreen(vholder.auditionOptionsGallery);
                        // Tap position relative to the gallery, as pointToPosition expects. item -
                        // sc then turns the adapter position into an index among the visible
                        // children.
                        int oX = (int) e.getRawX() - oc.x;
                        int oY = (int) e.getRawY() - oc.y;
                        int item = vholder.auditionOptionsGallery.pointToPosition(oX, oY);
                        int sc = vholder.auditionOptionsGallery.getFirstVisiblePosition();
                        ClassUtils.invoke(vholder.auditionOptionsGallery, "scrollToChild",
                                new Class<?>[]{int.class}, new Object[]{item - sc});

                        // Returning false leaves the tap unconsumed by the detector.
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distanceX, float distanceY) {
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                            float velocityX, float velocityY) {
                        return vholder.auditionOptionsGallery.onFling(e1, e2,
                                velocityX, velocityY);
                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        return false;
                    }
                });
        // The detector's onDown returns false, so the frame layout's long-clickable handling
        // consumes the DOWN. That keeps the gesture's later events coming to this listener.
        vholder.flingArea.setLongClickable(true);
        vholder.flingArea.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return gd.onTouchEvent(event);
                    }
                });
    }

    /**
     * Fills the gallery with the effect options. Each selection saves its position, marks the
     * adapter, restyles the button and selected point, and shows that mode's hint once. It also
     * shows auditionBtn only for non-default effects and sets voiceAudition. The saved position,
     * defaulting to 1, is restored at the end.
     */
    private void updateChangeVoiceOptions() {
        final VoiceAuditionOptionsAdapter adapter = new VoiceAuditionOptionsAdapter(
                context);
        vholder.auditionOptionsGallery.setAdapter(adapter);
        vholder.auditionOptionsGallery
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                            int position, long id) {
                        prefHelper.savePrivate(position,
                                "selected_voice_audition_position");
                        adapter.setPosition(position);
                        // The gallery position is used as the VoiceAudition index, so the
                        // adapter's order must match the enum's declaration order.
                        VoiceAudition va = VoiceAudition.values()[position];
                        if (va == VoiceAudition.DEFAULT) {
                            vholder.recVoice
                                    .setBackgroundResource(R.drawable.ic_voice_record_default_btn);
                            vholder.auditionSelectedPoint
                                    .setBackgroundResource(R.drawable.voice_audition_selected_point_normal);
                            showGuidance("voice_normal_mode",
                                    R.string.hint_voice_normal_mode);
                        } else {
                            vholder.recVoice
                                    .setBackgroundResource(R.drawable.ic_voice_record_btn);
                            vholder.auditionSelectedPoint
                                    .setBackgroundResource(R.drawable.voice_audition_selected_point);
                            showGuidance("voice_change_mode",
                                    R.string.hint_voice_change_mode);
                        }
                        Utils.setVisibility(vholder.auditionBtn,
                                va == VoiceAudition.DEFAULT ? View.GONE : View.VISIBLE);
                        setVoiceAudition(va);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        int pos = prefHelper.getPrivate(int.class,
                "selected_voice_audition_position", 1);
        vholder.auditionOptionsGallery.setSelection(pos);
    }

    /**
     * Shows a hint only the first time for each key. The flag is saved before showing, so later
     * selections of the same mode stay silent.
     */
    private void showGuidance(String prefKey, int hintResId) {
        if (!prefHelper.getPrivate(boolean.class, prefKey, false)) {
            prefHelper.savePrivate(true, prefKey);
            showGuidance(hintResId);
        }
    }

    private void setVoiceAudition(VoiceAudition voiceAudition) {
        this.voiceAudition = voiceAudition;
    }

    /**
     * Creates the countdown lazily and reuses that one instance for every press.
     */
    private RealtimeCountdownTimer getCountDownTimer() {
        if (countDownTimer == null) {
            countDownTimer = new RealtimeCountdownTimer() {
                @Override
                protected void onTick(long millisUntilFinished) {
                    // At 9400 ms left the tip shows ceil(9.4) = 10. Above 10000 ms no number is
                    // shown.
                    if (millisUntilFinished <= COUNTING_TIME) {
                        onCounting = true;
                        voiceTipLayout.showRecordVoiceTip(String.valueOf(
                                (int) Math.ceil(millisUntilFinished / 1000.0f)), 0);
                    }
                }

                @Override
                protected void onFinish() {
                    // At the 60 s limit the ACTION_STOP bit blocks moves and presses until
                    // release. voiceDuration is set to the full limit for the save message, and
                    // the recording is stopped and kept straight away rather than after a delay.
                    VoiceBottomPan.this.addRecordBtnAction(ACTION_STOP);
                    voiceDuration = MAX_RECORD_TIME;
                    recordClient.stop(true);
                    resetData();
                }
            };
        }
        return countDownTimer;
    }

    /**
     * Clears the per-press UI flags and hides the tip. recordBtnAction and voiceDuration are left
     * as they are.
     */
    private void resetData() {
        isFingerOutOfRecBtn = false;
        onCounting = false;
        onWaitingToReset = false;
        voiceTipLayout.hideRecordVoiceTip();
    }

    private void setRecordBtnAction(int action) {
        recordBtnAction = action;
    }

    /**
     * ORs a flag into the state, unlike setRecordBtnAction, which replaces it.
     */
    private void addRecordBtnAction(int action) {
        recordBtnAction |= action;
    }

    /**
     * Looks up the panel's child views once, and gives the record button a hardware layer.
     */
    public static class VoiceBottomPanViewHolder {
        private RelativeLayout bottomPanOptions;
        private ImageButton recVoice;
        private ImageView auditionBtn, auditionSelectedPoint;
        private VoiceAuditionOptionsGallery auditionOptionsGallery;
        private FrameLayout flingArea;

        public VoiceBottomPanViewHolder(View pan) {
            bottomPanOptions = (RelativeLayout) pan
                    .findViewById(R.id.voice_bottom_pan_options);
            recVoice = (ImageButton) pan.findViewById(R.id.btn_rec_voice);
            auditionBtn = (ImageView) pan.findViewById(R.id.btn_voice_audition);
            auditionSelectedPoint = (ImageView) pan
                    .findViewById(R.id.change_voice_option_selected_point);
            auditionOptionsGallery = (VoiceAuditionOptionsGallery) pan
                    .findViewById(R.id.change_voice_options);
            flingArea = (FrameLayout) pan
                    .findViewById(R.id.fling_area);

            recVoice.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        public VoiceAuditionOptionsGallery getAuditionOptions() {
            return auditionOptionsGallery;
        }

        public ImageButton getRecVoiceButton() {
            return recVoice;
        }

        public RelativeLayout getBottomPanOptions() {
            return bottomPanOptions;
        }

        /**
         * Hides the options bar and the fling area together; showViews restores both.
         */
        public void hideViews() {
            Utils.setVisibility(bottomPanOptions, View.GONE);
            Utils.setVisibility(flingArea, View.GONE);
        }

        public void showViews() {
            Utils.setVisibility(bottomPanOptions, View.VISIBLE);
            Utils.setVisibility(flingArea, View.VISIBLE);
        }
    }

    /**
     * Hooks for the host to update the tip and views during a press. onActionUp's result decides
     * whether a release may keep its recording. The result is ignored for a CANCEL, and a hold
     * under 1 s is still discarded.
     */
    public interface OnVoiceButtonTouchListener {
        public boolean onActionUp(VoiceTipLayout voiceTipLayout,
                VoiceBottomPanViewHolder vholder, boolean isFingerOutOfRecBtn);

        public void onActionMove(VoiceTipLayout voiceTipLayout,
                boolean isFingerOutOfRecBtn);

        public void onActionDown(VoiceTipLayout voiceTipLayout,
                VoiceBottomPanViewHolder vholder);
    }
}
