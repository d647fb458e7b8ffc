/*
 * Drives a hold-to-record voice panel. Pressing the record button starts
 * voiceRecorder.startAudition with the selected VoiceAudition and a 60 second countdown. Releasing
 * it hands the decision to the record listener and stops the take after a 300 ms delay, and
 * dragging above the button is reported as moving up. touchState is a bit set that gates which
 * touch events act, and cancelled swallows all touches while the too-short warning shows. A
 * gallery of voice options, driven also by a separate fling area, picks the effect and stores the
 * choice in preferences.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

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

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.VoiceAudition;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.models.support.RealtimeCountdownTimer;
import com.qualeto.android.mimi.ui.VoiceAuditionListener;
import com.qualeto.android.mimi.ui.apdaters.chat.VoiceAuditionAdapter;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ReflectionUtils;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.soundtouch.VoicePlayer;

public class VoiceRecordPanel implements View.OnTouchListener {
    /**
     * Preference keys: the saved gallery position, and two flags recording that each mode's hint
     * has already been shown.
     */
    private static final String SELECTED_VOICE_AUDITION_POSITION = "selected_voice_audition_position";
    private static final String VOICE_NORMAL_MODE = "voice_normal_mode";
    private static final String VOICE_CHANGE_MODE = "voice_change_mode";

    /**
     * Looks up the panel's child views once; the record listener receives this holder at the start
     * and end of each take.
     */
    public static class VoiceRecordPanelHolder {
        private RelativeLayout optionsContainer;
        private ImageButton recButton;
        private ImageView auditionButton;
        private ImageView selectedPoint;
        private VoiceAuditionOptionsGallery optionsGallery;
        private FrameLayout flingArea;

        public VoiceRecordPanelHolder(View panelView) {
            optionsContainer = (RelativeLayout) panelView.findViewById(R.id.voice_bottom_pan_options);
            recButton = (ImageButton) panelView.findViewById(R.id.btn_rec_voice);
            auditionButton = (ImageView) panelView.findViewById(R.id.btn_voice_audition);
            selectedPoint = (ImageView) panelView.findViewById(R.id.change_voice_option_selected_point);
            optionsGallery = (VoiceAuditionOptionsGallery) panelView.findViewById(R.id.change_voice_options);
            flingArea = (FrameLayout) panelView.findViewById(R.id.fling_area);

            recButton.setLayerType(View.LAYER_TYPE_HARDWARE, null); //硬件加速层
        }

        public VoiceAuditionOptionsGallery getOptionsGallery() {
            return optionsGallery;
        }

        public ImageButton getRecButton() {
            return recButton;
        }

        public RelativeLayout getOptionsContainer() {
            return optionsContainer;
        }

        public void hideOptions() {
            AppUtils.setVisibilityIfChanged(optionsContainer, View.GONE);
            AppUtils.setVisibilityIfChanged(flingArea, View.GONE);
        }
    }
    /**
     * Callbacks around one take. onRecordEnd's result decides on release whether the take is kept;
     * false makes the delayed stop discard it.
     */
    public interface VoiceRecordListener {

        void onRecordStart(VoiceRecordGuidance recordHelper, VoiceRecordPanelHolder holder);

        void onRecordMove(VoiceRecordGuidance recordHelper, boolean movingUp);

        boolean onRecordEnd(VoiceRecordGuidance recordHelper, VoiceRecordPanelHolder holder,boolean movingUp);
    }

    private Context context;
    private PreferenceStore prefs;
    private VoicePlayer voiceRecorder;
    private VoiceAuditionListener callback;
    private VoiceRecordListener recordListener;

    private VoiceRecordGuidance recordGuidance;
    private RelativeLayout panelView;
    private VoiceRecordPanelHolder holder;
    private Animation zoomInAnim,zoomOutAnim;

    private RealtimeCountdownTimer countdownTimer;
    /**
     * The effect for the next take; the gallery listener replaces it and the next ACTION_DOWN
     * passes it to startAudition.
     */
    private VoiceAudition voiceAudition = VoiceAudition.DEFAULT;

    /**
     * The delayed stop of the last released take; it sets itself back to null when it runs.
     */
    private Runnable pendingStop;
    private long recordStartTime;
    /**
     * Length of the last released take plus the 300 ms stop delay. The handler reads it to choose
     * between audition and pause, and clears it after an audition.
     */
    private long recordDuration;

    /**
     * movingUp tracks whether the finger is above the button; countdownWarning freezes move
     * reports in the last ten seconds; cancelled swallows every touch until resetState.
     */
    private boolean movingUp, countdownWarning,cancelled;

    /**
     * Flags combine through addTouchState: after onFinish the state is 2|4 = 6, which still counts
     * as recording for ACTION_UP but blocks move handling.
     */
    private int touchState = 1;//1:init;2:record start;4:time limit reached
    public VoiceRecordPanel(Context context,PreferenceStore prefs,VoicePlayer voiceRecorder,VoiceAuditionListener callback,ViewGroup rootLayout) {
        this.context = context;
        this.prefs=prefs;
        this.voiceRecorder = voiceRecorder;
        this.callback=callback;

        LayoutInflater inflater = LayoutInflater.from(context);
        recordGuidance = new VoiceRecordGuidance(context);

        // Inflated against rootLayout for parameter resolution but not attached; the height is
        // then fixed to bottom_pan_height.
        panelView=(RelativeLayout)inflater.inflate(R.layout.bottom_pan_voice,rootLayout,false);
        panelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.bottom_pan_height)));
        holder=new VoiceRecordPanelHolder(panelView);

        zoomInAnim= AnimationUtils.loadAnimation(context,R.anim.voice_rec_button_zoom_in_center);
        zoomOutAnim = AnimationUtils.loadAnimation(context,R.anim.voice_rec_button_zoom_out_center);

        holder.recButton.setOnTouchListener(this);

        setupAuditionOptions();

        setupFlingArea();

        // Runs on the main looper so the callbacks may touch views. On 6, a take of at least 1000
        // ms is passed to onAuditionPlay with the output path, and shorter ones get onPause. On 8
        // it always calls onPause, and on 11 a Float volume goes to the guidance.
        voiceRecorder.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 6:
                        if (callback != null) {
                            // Example: a 1500 ms hold is stored as 1800 ms and plays; a cancelled
                            // gesture stores 0 and gets onPause.
                            if(recordDuration >= 1000L) {
                                callback.onAuditionPlay(voiceAudition, voiceRecorder.getOutputPath(), recordDuration);
                                recordDuration = 0;
                            } else {
                                callback.onPause();
                            }
                        }
                        break;
                    case 8:
                        callback.onPause();
                        break;
                    case 11:
                        recordGuidance.updateVolume((Float) msg.obj);
                        break;
                }
            }
        });
    }

    public void setRecordListener(VoiceRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public RelativeLayout getPanelView() {
        return panelView;
    }

    public VoiceRecordPanelHolder getHolder() {
        return holder;
    }

    public void showHint(int hintRes) {
        recordGuidance.showGuidance(hintRes);
    }

    /**
     * Only the record button is handled; touches on any other view return false and continue
     * through normal dispatch.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean processed = false;

        switch (view.getId()) {
            case R.id.btn_rec_voice:
                processed = handleTouch(view, motionEvent);
                break;
        }

        return processed;
    }
    private boolean handleTouch(View recView,MotionEvent motionEvent)
    {
        boolean processed=false;
        // While the too-short warning is up, every event is consumed and ignored, so no new take
        // can start until resetState clears the flag 1500 ms later.
        if(this.cancelled) return true;
        // The button's screen position, used below to test whether the finger has moved above it.
        Point recPoint = AppUtils.getScreenLocation(recView);

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the idle state starts a take, so a second DOWN while recording does
                // nothing.
                if (AppUtils.hasFlag(touchState, 1)) {
                    setTouchState(2);
                    if (callback != null) {
                        callback.onStop();
                    }
                    recordStartTime = System.currentTimeMillis();
                    if (recordListener != null) {
                        recordListener.onRecordStart(recordGuidance, holder);
                    }

                    holder.recButton.startAnimation(zoomInAnim);
                    // The previous take's delayed stop runs now, before it could stop this one.
                    if (pendingStop != null) {
                        ThreadUtils.getMainHandler().removeCallbacks(pendingStop);
                        pendingStop.run();
                    }

                    voiceRecorder.startAudition(voiceAudition);
                    // 60 s limit with 1 s ticks; onTick shows a countdown in the last 10 s and
                    // onFinish stops and keeps the take.
                    getCountdownTimer().start(60000L, 1000L);

                    //录音开始时，延迟显示操作提示
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Tips appear only if the press is still recording after 300 ms, so a
                            // quick tap shows none.
                            if (voiceRecorder.isRecording() && AppUtils.hasFlag(touchState, 2)) {
                                recordGuidance.showTipsLayout();
                            }
                        }
                    }, 300L);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (AppUtils.hasFlag(touchState, 2)) {
                    setTouchState(1);
                    getCountdownTimer().cancel();
                    holder.recButton.startAnimation(zoomOutAnim);
                    boolean accepted = false;
                    if (recordListener != null) {
                        accepted = recordListener.onRecordEnd(recordGuidance, holder,movingUp);
                    }
                    if (voiceRecorder.isRecording() && !cancelled) {
                        recordDuration = System.currentTimeMillis() - recordStartTime;
                        // Kept only if accepted and at least one second long; for example, an
                        // accepted 700 ms hold gives false and triggers the too-short warning
                        // below.
                        final boolean valid = accepted && recordDuration >= 1000L;
                        pendingStop = new Runnable() {
                            @Override
                            public void run() {
                                pendingStop = null;
                                voiceRecorder.stopRecording(valid);
                            }
                        };
                        // The recorder is stopped 300 ms later; the duration below is raised by
                        // the same amount to match.
                        ThreadUtils.postDelayed(pendingStop, 300L);

                        long reinitDelay = 0L;//正常录音，直接设置录音状态
                        // A rejected or long enough take resets at once. An accepted take under
                        // 1000 ms shows the warning, sets cancelled to block touches, and waits
                        // 1500 ms before resetState.
                        if (accepted) {
                            if (recordDuration < 1000L) {
                                recordGuidance.showTipsResource(R.string.hint_rec_voice_too_short, R.drawable.ic_voice_record_warn);
                                reinitDelay=1500L;
                                cancelled=true;
                            }
                        }

                        //计入停止录音的延迟
                        recordDuration+=300;
                        ThreadUtils.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resetState();
                            }
                        }, reinitDelay);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A gesture taken away by the system or a parent ends the recording and discards
                // the take.
                if (AppUtils.hasFlag(touchState, 2)) {
                    setTouchState(1);
                    getCountdownTimer().cancel();
                    holder.recButton.startAnimation(zoomOutAnim);
                    if (recordListener != null) {
                        recordListener.onRecordEnd(recordGuidance, holder, movingUp);
                    }
                    // Stopped at once without the delayed stop; the zero duration makes any later
                    // message 6 lead to onPause.
                    if (voiceRecorder.isRecording()) {
                        recordDuration = 0;
                        voiceRecorder.stopRecording(false);
                    }
                    resetState();
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                // When idle or at the time limit, moves are consumed but ignored; touchState 6
                // after onFinish falls into this branch.
                if (AppUtils.hasFlag(touchState, 1) || AppUtils.hasFlag(touchState, 4)) {
                    //录音未开始或已到时限
                    processed = true;
                } else {
                    // Raw Y is in screen coordinates like recPoint, so any point higher than the
                    // button's screen y counts as moving up.
                    if (motionEvent.getRawY() < recPoint.y) {
                        movingUp = true;
                    } else {
                        movingUp = false;
                    }

                    if (recordListener != null) {
                        if (!countdownWarning) {//倒计时快结束,处于提示布局,不再接受这个状态变化
                            recordListener.onRecordMove(recordGuidance, movingUp);
                        }
                    }

                    processed = true;
                }
            }
            break;
        }
        return processed;
    }
    /**
     * Turns touches on the fling area into gallery actions: a tap selects the option under the
     * finger, and a fling is passed to the gallery's own onFling. All other gestures return false.
     */
    private void setupFlingArea()
    {
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                Point gLoc=AppUtils.getScreenLocation(holder.optionsGallery);
                // Subtracting the gallery's screen origin from the raw coordinates gives the
                // gallery-local point that pointToPosition expects.
                int x = (int)motionEvent.getRawX()-gLoc.x;
                int y=(int)motionEvent.getRawY()-gLoc.y;

                int tapPosition = holder.optionsGallery.pointToPosition(x, y);
                int firstVisiblePosition = holder.optionsGallery.getFirstVisiblePosition();
                // scrollToChild is invoked by name with an index among visible children; for
                // example, a tap on position 5 with position 3 first visible passes 2.
                ReflectionUtils.invokeMethod(holder.optionsGallery,"scrollToChild",new Class[]{int.class},new Object[]{tapPosition-firstVisiblePosition});
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return holder.optionsGallery.onFling(motionEvent, motionEvent1, v, v1);
            }
        });

        // Long-clickable makes the frame's own touch handling claim the DOWN event, so later
        // events of the gesture keep reaching it even though onDown returns false.
        holder.flingArea.setLongClickable(true);
        holder.flingArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });
    }
    /**
     * Selecting an item saves its position, swaps the button and marker drawables, shows each
     * mode's hint once, and shows the audition button only for non-default effects. The position
     * is used as the index into VoiceAudition.values(), so adapter order must match the enum
     * order.
     */
    private void setupAuditionOptions() {
        final VoiceAuditionAdapter adapter = new VoiceAuditionAdapter(context);
        holder.optionsGallery.setAdapter(adapter);
        holder.optionsGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                prefs.saveUserValue(i,SELECTED_VOICE_AUDITION_POSITION);
                adapter.setSelected(i);
                VoiceAudition audition = VoiceAudition.values()[i];

                if(audition == VoiceAudition.DEFAULT) {
                    holder.recButton.setBackgroundResource(R.drawable.ic_voice_record_default_btn);
                    holder.selectedPoint.setBackgroundResource(R.drawable.voice_audition_selected_point_normal);
                    showHintOnce(VOICE_NORMAL_MODE, R.string.hint_voice_normal_mode);
                } else {
                    holder.recButton.setBackgroundResource(R.drawable.ic_voice_record_btn);
                    holder.selectedPoint.setBackgroundResource(R.drawable.voice_audition_selected_point);
                    showHintOnce(VOICE_CHANGE_MODE, R.string.hint_voice_change_mode);
                }

                AppUtils.setVisibilityIfChanged(holder.auditionButton,audition == VoiceAudition.DEFAULT ? View.GONE : View.VISIBLE);

                setVoiceAudition(audition);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Defaults to position 1 when no value has been saved.
        int selected = prefs.getUserValue(int.class, SELECTED_VOICE_AUDITION_POSITION, 1);
        holder.optionsGallery.setSelection(selected);
    }

    /**
     * The flag is saved before the hint is shown, so each hint appears at most once per stored
     * preference set.
     */
    private void showHintOnce(String flag,int hintRes) {
        boolean showed = prefs.getUserValue(boolean.class,flag,false);
        if(!showed) {
            prefs.saveUserValue(true, flag);
            showHint(hintRes);
        }
    }

    private void setVoiceAudition(VoiceAudition voiceAudition) {
        this.voiceAudition = voiceAudition;
    }

    /**
     * Created lazily on first use and reused for every take; cancel on release or gesture cancel
     * lets it be started again.
     */
    private RealtimeCountdownTimer getCountdownTimer() {
        if(countdownTimer == null) {
            countdownTimer = new RealtimeCountdownTimer() {
                @Override
                protected void onTick(long remainMillis) {
                    // Shows remaining whole seconds rounded up: 9400 ms shows 10, 900 ms shows 1.
                    if(remainMillis <= 10000) {
                        countdownWarning = true;
                        recordGuidance.showTips(String.valueOf((int) Math.ceil(remainMillis / 1000F)),0);
                    }
                }

                @Override
                protected void onFinish() {
                    // At the limit, flag 4 is added and the take is stopped and kept with a full
                    // 60000 ms duration; moves stay ignored until the finger lifts.
                    addTouchState(4);
                    recordDuration = 60000L;
                    voiceRecorder.stopRecording(true);
                    resetState();
                }
            };
        }

        return countdownTimer;
    }
    /**
     * Clears the per-take flags and hides the tips; touchState is left as it is.
     */
    private void resetState() {
        movingUp=false;
        countdownWarning=false;
        cancelled=false;

        recordGuidance.hideTipsLayout();
    }
    private void setTouchState(int state)
    {
        touchState=state;
    }
    private void addTouchState(int state){
        touchState|=state;
    }
}
