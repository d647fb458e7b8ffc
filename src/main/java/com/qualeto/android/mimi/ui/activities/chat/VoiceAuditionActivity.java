/*
 * Lets the user record a voice clip, hear it through each voice effect, and return the chosen
 * effect to the caller. onCreate lays out one tile per effect except DEFAULT, in rows of three,
 * highlights the effect that was passed in, and attaches a VoiceRecordPanel. The panel's listener
 * stores each recording's path and starts playback. Tapping the selected tile toggles playback.
 * Tapping another tile moves the highlight, stores the effect in the result intent and plays the
 * recording if there is one. onResume sets up speaker routing and a headset receiver, and onPause
 * releases them. onDestroy deletes every collected file path in the background.
 */
package com.qualeto.android.mimi.ui.activities.chat;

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

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AuditionSoundProcessor;
import com.qualeto.android.mimi.models.entities.chat.VoiceAudition;
import com.qualeto.android.mimi.models.support.AudioRouteManager;
import com.qualeto.android.controller.HeadsetPlugReceiver;
import com.qualeto.android.mimi.ui.LoadCallback;
import com.qualeto.android.mimi.ui.VoiceAuditionListener;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.chat.VoiceRecordGuidance;
import com.qualeto.android.mimi.ui.widgets.chat.VoiceRecordPanel;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.mimi.util.ToastHelper;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VoiceAuditionActivity extends BaseMimiActivity {

    private LayoutInflater layoutInflater;
    private FrameLayout bottomPanContainer;
    private ImageView coverView;
    private VoiceRecordPanel recordPanel;
    private AuditionSoundProcessor voicePlayer;

    private HeadsetPlugReceiver headsetReceiver;

    private LinearLayout container;
    private TableLayout auditionTable;
    private RelativeLayout playingItem;
    private Intent resultIntent;
    /**
     * Starts as the "selectedAudition" extra and is compared by identity with the tile tags. This
     * works because the values are enum constants.
     */
    private VoiceAudition selectedAudition;
    /**
     * Path of the latest recording. It is null before anything is recorded and again after the
     * panel's onStop.
     */
    private String recordedPath;
    /**
     * Every raw recording path and processed file path, kept only so onDestroy can delete them.
     */
    private List<String> recordedFiles = new ArrayList<String>();

    /**
     * Request code 41. A result carrying the chosen effect under the same key is returned only
     * when the user changed the selection.
     */
    public static void launch(Activity context, VoiceAudition audition) {
        Intent intent = new Intent(context, VoiceAuditionActivity.class);
        intent.putExtra("selectedAudition", audition);
        context.startActivityForResult(intent, 41);
    }

    public void clickOnCover(View v) {
        recordPanel.showHint(R.string.hint_record_voice_first);
    }

    /**
     * For the tile that is already selected, the cover's visibility is set from the state before
     * the toggle, so the cover ends up visible only when playback starts. For a different tile,
     * the old tile's cover is hidden while playingItem still points at it, and only then does
     * playingItem move to the new view.
     */
    public void clickOnAuditionItem(View v) {
        VoiceAudition audition = (VoiceAudition) v.getTag();
        if (audition == selectedAudition) {
            AppUtils.setVisibilityIfChanged(getPlayingCover(), voicePlayer.isPlaying() ? View.GONE : View.VISIBLE);
            if (voicePlayer.isPlaying()) {
                stopPlayback();
            } else {
                startPlayback();
            }
        } else {
            stopPlayback();

            if (playingItem != null) {
                playingItem.setBackgroundResource(0);
            }
            AppUtils.setVisibilityIfChanged(getPlayingCover(), View.GONE);

            selectedAudition = audition;
            playingItem = (RelativeLayout) v;
            // The result intent is created only when the effect changes. Finishing without a
            // change leaves the default canceled result.
            getResultIntent().putExtra("selectedAudition", selectedAudition);
            highlightSelected(v);

            if (recordedPath == null) {
                recordPanel.showHint(R.string.hint_record_voice_first);
            } else {
                startPlayback();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_audition);
        findViews();

        // getExtras() requires the activity to be started with extras, as launch does. A null
        // audition matches no tile, so nothing is highlighted.
        selectedAudition = (VoiceAudition) getIntent().getExtras().get("selectedAudition");

        layoutInflater = LayoutInflater.from(this);
        // The player must exist before initRecordButton, because the panel takes it as an
        // argument.
        voicePlayer = new AuditionSoundProcessor();

        buildAuditionItems();
        initRecordButton();

        // On a user's first visit the record-first hint is shown once. The flag is saved as a user
        // value before the hint appears.
        if (!settingsStore.getUserValue(boolean.class, "first_enter_voice_audition", false)) {
            settingsStore.saveUserValue(true, "first_enter_voice_audition");
            recordPanel.showHint(R.string.hint_record_voice_first);
        }
    }

    private void findViews() {
        container = (LinearLayout) findViewById(R.id.container);
        auditionTable = (TableLayout) findViewById(R.id.voice_audition_container);
        bottomPanContainer = (FrameLayout) findViewById(R.id.bottom_pan_container);
        coverView = (ImageView) findViewById(R.id.cover);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requests the speaker while the screen is in front. The headset receiver can then switch
        // the in-call flag.
        AudioRouteManager.getInstance().setSpeakerRequested(true);
        registerHeadsetReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();

        AudioRouteManager.getInstance().release();
        // Pairs with registerHeadsetReceiver in onResume, which creates a new receiver each time.
        unregisterReceiver(headsetReceiver);
    }

    @Override
    public void finish() {
        // Sets RESULT_OK only if a selection change created the result intent.
        if (resultIntent != null) {
            setResult(RESULT_OK, resultIntent);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        voicePlayer.stop();
        voicePlayer = null;
        // Deletion runs off the main thread. deleteQuietly does not throw for files that are
        // missing or cannot be deleted.
        if (!recordedFiles.isEmpty()) {
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    for (String recordedFile : recordedFiles) {
                        FileUtils.deleteQuietly(new File(recordedFile));
                    }
                }
            });
        }
        super.onDestroy();
    }

    private void registerHeadsetReceiver() {
        // The receiver sets AudioRouteManager's in-call flag when a headset is plugged in and
        // clears it when the headset is unplugged.
        headsetReceiver = new HeadsetPlugReceiver(new HeadsetPlugReceiver.HeadsetPlugCallback() {
            @Override
            public void onConnected() {
                AudioRouteManager.getInstance().setInCall(true);
            }

            @Override
            public void onDisconnected() {
                AudioRouteManager.getInstance().setInCall(false);
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, intentFilter);
    }

    /**
     * Starts a new TableRow at idx 0, 3, 6 and so on. A row is added to the table after its third
     * tile, or when the loop reaches the last constant of values(). For example, idx 0 to 2 fill
     * the first row, which is added after idx 2, and idx 3 starts the next row.
     */
    private void buildAuditionItems() {
        VoiceAudition[] auditions = VoiceAudition.values();
        TableRow tr = null;
        int idx = 0;
        for (VoiceAudition audition : auditions) {
            if (audition == VoiceAudition.DEFAULT) {
                continue;
            }
            if (idx % 3 == 0) {
                tr = new TableRow(this);
            }

            View item = layoutInflater.inflate(R.layout.voice_audition_item, null);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(2.1312964E09F);
            shape.setColor(getResources().getColor(audition.colorResId()));
            item.findViewById(R.id.voice_audition_bg).setBackgroundDrawable(shape);
            ((TextView) item.findViewById(R.id.voice_audition_desc)).setText(audition.desc());
            RelativeLayout imageLayout = (RelativeLayout) item.findViewById(R.id.voice_audition_image);
            // The tag sits on the image layout, not on the inflated item. clickOnAuditionItem
            // reads it back from there, and this layout becomes playingItem when it matches the
            // selected effect.
            imageLayout.setTag(audition);

            if (audition == selectedAudition) {
                playingItem = imageLayout;
                highlightSelected(playingItem);
            }

            tr.addView(item);
            if ((idx + 1) % 3 == 0 || audition == auditions[auditions.length - 1]) {
                auditionTable.addView(tr);
            }
            idx++;
        }
    }

    private void initRecordButton() {
        // onAuditionPlay stores the new file, registers it for deletion, plays it and hides
        // coverView. onStop clears recordedPath, so a later tap on a new tile only shows the hint,
        // and shows coverView again. onPause shows coverView but keeps the recording.
        recordPanel = new VoiceRecordPanel(this, settingsStore, voicePlayer, new VoiceAuditionListener() {

            @Override
            public void onPause() {
                AppUtils.setVisibilityIfChanged(coverView, View.VISIBLE);
            }

            @Override
            public void onAuditionPlay(VoiceAudition audition, String filename, long duration) {
                recordedPath = filename;
                recordedFiles.add(filename);
                startPlayback();
                AppUtils.setVisibilityIfChanged(coverView, View.GONE);
            }

            @Override
            public void onStop() {
                recordedPath = null;
                stopPlayback();
                AppUtils.setVisibilityIfChanged(getPlayingCover(), View.GONE);
                AppUtils.setVisibilityIfChanged(coverView, View.VISIBLE);
            }
        }, bottomPanContainer);
        // Only onRecordStart does anything, showing the slide-to-cancel tip. onRecordEnd always
        // returns true.
        recordPanel.setRecordListener(new VoiceRecordPanel.VoiceRecordListener() {
            @Override
            public void onRecordMove(VoiceRecordGuidance guidance, boolean movingUp) {
            }

            @Override
            public boolean onRecordEnd(VoiceRecordGuidance guidance, VoiceRecordPanel.VoiceRecordPanelHolder holder, boolean movingUp) {
                return true;
            }

            @Override
            public void onRecordStart(VoiceRecordGuidance guidance, VoiceRecordPanel.VoiceRecordPanelHolder holder) {
                guidance.showTipsWithoutIcon(R.string.hint_slide_to_cancel_rec_voice);
            }
        });

        // Hides the panel's options and centres the record button vertically with zero margins,
        // before the panel view is added to the bottom container.
        VoiceRecordPanel.VoiceRecordPanelHolder holder = recordPanel.getHolder();
        holder.hideOptions();
        ImageButton recButton = holder.getRecButton();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recButton.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.setMargins(0, 0, 0, 0);
        recButton.setLayoutParams(layoutParams);
        bottomPanContainer.addView(recordPanel.getPanelView());
    }

    private void highlightSelected(View v) {
        v.setDrawingCacheBackgroundColor(getResources().getColor(android.R.color.transparent));
        // This border marks the selected tile. clickOnAuditionItem removes it with
        // setBackgroundResource(0).
        v.setBackgroundDrawable(getResources().getDrawable(R.drawable.voice_audition_item_selected_border));
    }

    /**
     * Shows the tile's playing cover, then passes the recording and the selected effect to
     * processAudition. onFinish hides the cover. onFailure shows a toast through the application
     * context and then calls onFinish itself. The returned processed path is added to
     * recordedFiles so it is deleted later.
     */
    private void startPlayback() {
        final ImageView playingCover = getPlayingCover();
        AppUtils.setVisibilityIfChanged(playingCover, View.VISIBLE);
        String processedFile = voicePlayer.processAudition(recordedPath, selectedAudition, new LoadCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(Exception e) {
                ToastHelper.showResText(MainApplication.getInstance(), R.string.toast_voice_file_error, Toast.LENGTH_SHORT);
                onFinish();
            }

            @Override
            public void onFinish() {
                AppUtils.setVisibilityIfChanged(playingCover, View.GONE);
            }
        });
        recordedFiles.add(processedFile);
    }

    private ImageView getPlayingCover() {
        // Returns null while no tile is the playing item.
        return playingItem == null ? null : (ImageView) playingItem.findViewById(R.id.voice_audition_playing_cover);
    }

    private void stopPlayback() {
        // Calls stop only when the player reports that it is playing.
        if (voicePlayer.isPlaying()) {
            voicePlayer.stop();
        }
    }

    private Intent getResultIntent() {
        // Created on the first change of effect. Its existence is what makes finish return a
        // result.
        if (resultIntent == null) {
            resultIntent = new Intent();
        }
        return resultIntent;
    }
}
