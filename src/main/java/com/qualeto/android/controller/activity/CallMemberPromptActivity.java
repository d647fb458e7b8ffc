/*
 * Full-screen prompt for a group chat summons. It shows over the lock screen, wakes the device and
 * keeps the screen on. startFrom passes the group chat, message id, system text and summons text;
 * if any is missing, the prompt closes at once. While it is started it vibrates, and in normal
 * ringer mode it also loops the default ringtone. After 60 seconds it posts a notification that
 * opens the chat and closes. Each stop more than a second after creation reports to the server
 * whether the summons was accepted, based on the button recorded in keycode.
 */
package com.qualeto.android.controller.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.controller.NotificationHelper;
import com.qualeto.android.controller.task.HttpAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectView;

public class CallMemberPromptActivity extends TrackedRoboActivity {
    private static final String EXTRA_GROUP_CHAT = "mobileGroupChat";

    private static final String EXTRA_MESSAGE_ID = "messageId";
    private static final String EXTRA_SYS_CONTENT = "sysContent";
    private static final String EXTRA_SUMMONS = "summons";

    /**
     * KEYCODE_HOME is the default and means no button was pressed; in onStop it is reported as not
     * accepted and closes the prompt.
     */
    private static final int KEYCODE_HOME = 0;
    private static final int KEYCODE_REJECT = 1;
    private static final int KEYCODE_ACCEPT = 2;

    private MobileGroupChat groupChat;
    private String messageId;
    private long createTime;

    @InjectView(R.id.icon)
    private ImageView iconView;

    @InjectView(R.id.title)
    private TextView titleView;

    @InjectView(R.id.sub_title)
    private TextView subTitleView;

    @InjectView(R.id.content)
    private TextView contentView;

    @InjectView(R.id.reject)
    private Button rejectBtn;

    @InjectView(R.id.accept)
    private Button enterGroupChat;

    private Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Vibrator vibrator;
    private Runnable delayedRunnable;

    @Inject
    private NotificationHelper notificationHelper;

    private int keycode = KEYCODE_HOME;

    public static void startFrom(Context context, MobileGroupChat groupChat, String messageId, String sysContent, String summons) {
        Intent intent = new Intent(context, CallMemberPromptActivity.class);
        intent.putExtra(EXTRA_GROUP_CHAT, groupChat);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        intent.putExtra(EXTRA_SYS_CONTENT, sysContent);
        intent.putExtra(EXTRA_SUMMONS, summons);
        // NEW_TASK is required because the caller's context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_call_member_prompt);

        groupChat = (MobileGroupChat) getIntent().getSerializableExtra(EXTRA_GROUP_CHAT);
        messageId = getIntent().getExtras().getString(EXTRA_MESSAGE_ID);
        String sysContent = getIntent().getStringExtra(EXTRA_SYS_CONTENT);
        String summons = getIntent().getStringExtra(EXTRA_SUMMONS);

        if (groupChat != null && messageId != null && sysContent != null && summons != null) {
            DisplayImageOptions avatarOptions = Utils.getAvatarDisplayImageOptions(
                    getResources().getDimensionPixelSize(R.dimen.chat_list_item_avatar_size));

            ImageLoader.getInstance().displayImage(groupChat.getIcon(), iconView, avatarOptions);
            titleView.setText(groupChat.getName());
            contentView.setText(summons);
            subTitleView.setText(sysContent);
            // Set only when every extra is present. onStop measures the one-second guard from this
            // time.
            createTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }


    public void clickOnReject(View view) {
        keycode = KEYCODE_REJECT;
        finish();
    }

    public void clickOnAccept(View view) {
        keycode = KEYCODE_ACCEPT;
        GroupChatActivity.startFrom(this, groupChat);
        finish();
    }

    /**
     * Builds a new task on each call and sends the message id and the accept decision as "mid" and
     * "accept".
     */
    private void post(final String messageId, final boolean accept) {
        HttpAsyncTask task = new HttpAsyncTask(this) {
            @Override
            public JsonNode call() throws Exception {
                 Map<String, Object> httpParams = new HashMap<String, Object>();
                 httpParams.put("mid", messageId);
                 httpParams.put("accept", accept);
                 return httpHelper.post("chat/group/summons_invitation", httpParams);
            }
        };
        task.execute();
    }

    /**
     * Silent mode gives no feedback, vibrate mode only vibrates, and normal mode vibrates and
     * rings.
     */
    private void feedback() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrate();
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                vibrate();
                playRingtone();
                break;
        }
    }

    private void vibrate() {
        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
        // Waits 100 ms, vibrates for 1000 ms, pauses for 1000 ms, and repeat index 0 loops the
        // pattern until stopVibrate cancels it.
        vibrator.vibrate(new long[]{100, 1000, 1000}, 0);
    }

    private void stopVibrate() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    private void  playRingtone() {
        if (player == null) {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this,
                    RingtoneManager.TYPE_RINGTONE);
            // MediaPlayer.create returns null when the ringtone cannot be prepared, so playback is
            // skipped in that case.
            player = MediaPlayer.create(this, uri);
        }
        if (player != null) {
            player.setLooping(true);
            player.start();
        }
    }

    private void stopRingtone() {
        // The player is stopped and released only while it is playing.
        if (player != null && player.isPlaying()) {
            player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The timeout is scheduled only once, so a later onStart does not restart the 60-second
        // countdown; feedback still restarts on every start.
        if (delayedRunnable == null) {
            delayedRunnable = new Runnable() {
                @Override
                public void run() {
                    Intent notifyIntent = GroupChatActivity.createIntent(CallMemberPromptActivity.this, groupChat);
                    String msg = getString(R.string.call_member_promot_notify_content, groupChat.getName());
                    // The chat id's hashCode is the id argument passed to notifyCommon.
                    notificationHelper.notifyCommon(CallMemberPromptActivity.this,
                            notifyIntent, msg, groupChat.getChatId().hashCode());
                    finish();
                }
            };
            handler.postDelayed(delayedRunnable, 60000);
        }
        feedback();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopRingtone();
        stopVibrate();
        // Example: a stop 500 ms after creation sends nothing, while a stop at 1500 ms posts with
        // accept true only after the accept button.
        if (System.currentTimeMillis() - createTime > 1000) {
            post(messageId, keycode == KEYCODE_ACCEPT);
        }

        // Leaving without pressing a button, for example through Home, closes the prompt so it
        // does not reappear.
        if (keycode == KEYCODE_HOME && System.currentTimeMillis() - createTime > 1000) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending timeout so it cannot post a notification or call finish after the
        // activity is destroyed.
        if (delayedRunnable != null) {
            handler.removeCallbacks(delayedRunnable);
            delayedRunnable = null;
        }
    }
}
