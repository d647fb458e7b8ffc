/*
 * Full-screen prompt shown when a group chat summons the user; it can appear over the lock screen
 * and turns the screen on. It rings and vibrates according to the ringer mode each time it starts.
 * Accepting opens the group chat and rejecting just closes the prompt. If a minute passes without
 * an answer, it posts a chat notification and closes. On stop it silences the alerts and, if it
 * has been shown for over a second, sends the answer for the message id to the server. acceptState
 * is the state shared between the click handlers and onStop.
 */
package com.qualeto.android.mimi.ui.activities.chat;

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
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.task.ApiRequestTask;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallMemberPromptActivity extends BaseMimiActivity {
	private static final Logger logger = LoggerFactory.getLogger(CallMemberPromptActivity.class);
	/**
	 * Bound to the main looper so the timeout runnable runs on the UI thread, where finish and
	 * notifications are issued.
	 */
	private Handler handler= new Handler(Looper.getMainLooper());

	private Runnable notifyRunnable;
    private Vibrator vibrator;
    private MediaPlayer ringtonePlayer;

	private GroupChat groupChat;
	private TextView titleView;
	private TextView subTitleView;
	private TextView contentView;
	private ImageView iconView;
	private boolean showDetail;

	private String messageId;
	private long startTime;

	private int acceptState = 0;	// 0 初始状态， 1：拒绝，2：接受

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
     */
    public static void launch(Context context, String chatId, String messageId, String sysContent, String summons, boolean  showDetail) {

        Intent intent = new Intent(context, CallMemberPromptActivity.class);
        intent.putExtra("chatId", chatId);
		intent.putExtra("messageId", messageId);
		intent.putExtra("sysContent", sysContent);
		intent.putExtra("summons", summons);
		intent.putExtra("showDetail", showDetail);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These flags show the window over the lock screen, dismiss the keyguard, turn the screen
		// on and keep it on.
		getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_DISMISS_KEYGUARD
				| LayoutParams.FLAG_TURN_SCREEN_ON | LayoutParams.FLAG_KEEP_SCREEN_ON) ;

		setContentView(R.layout.activity_call_member_prompt);
		findViews();
		// A missing "showDetail" extra counts as true, meaning the detailed layout.
		showDetail = getIntent().getBooleanExtra("showDetail",true);
		messageId = getIntent().getExtras().getString("messageId");
		// The cast assumes the cached entry is a GroupChat. It may be null, which closes the
		// prompt only in detail mode.
		groupChat = (GroupChat) appContainer.getChatBaseCache().getBase(getIntent().getStringExtra("chatId"));

		String icon = "";
		if (showDetail) {	// 显示详细信息
			String sysContent = getIntent().getStringExtra("sysContent");
			String summons = getIntent().getStringExtra("summons");
			// The detailed view needs all four values. If any is missing, the prompt closes before
			// any text is set.
			if (groupChat == null || messageId == null || sysContent == null || summons == null) {
				finish();
				return;
			}
			titleView.setText(groupChat.getName());
			contentView.setText(summons);
			subTitleView.setText(sysContent);
			icon = groupChat.getIcon();
		} else {
			titleView.setVisibility(View.GONE);
			contentView.setVisibility(View.GONE);
			// Without details, the title and content are hidden and a fixed drawable URI replaces
			// the chat icon.
			icon = "drawable://2130837731";
		}
		// The icon uses the avatar options sized for chat-list avatars.
		DisplayImageOptions options = AppUtils.buildAvatarOptions(getResources().getDimensionPixelSize(R.dimen.chat_list_item_avatar_size));
		ImageLoader.getInstance().displayImage(icon, iconView, options);
		// onStop compares against this time for its one-second threshold.
		startTime = System.currentTimeMillis();
	}

	private void findViews() {
		iconView = (ImageView) findViewById(R.id.icon);
		titleView = (TextView) findViewById(R.id.title);
		subTitleView = (TextView) findViewById(R.id.sub_title);
		contentView = (TextView) findViewById(R.id.content);
	}

	public void clickOnReject(View v) {
		acceptState = 1;
		finish();
	}

	public void clickOnAccept(View v) {
		acceptState = 2;
		GroupChatActivity.start(this, getIntent().getStringExtra("chatId"));
		finish();
	}

	/**
	 * Posts the message id as "mid" and the boolean "accept" to "chat/group/summons_invitation".
	 * No result handling is overridden here.
	 */
	private void sendSummonsResponse(final String messageId, final boolean accept) {
		new ApiRequestTask(this) {
			@Override
			public Object call() {
				return buildRequest();
			}

			public JsonNode buildRequest() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("mid", messageId);
				map.put("accept", accept);
				return httpHelper.postForm("chat/group/summons_invitation", map);
			}
		}.execute();
	}

	private void checkRingerMode() {
		AudioManager audio = (AudioManager) this.getSystemService(
				Context.AUDIO_SERVICE);

		// Normal mode both vibrates and rings. Vibrate mode only vibrates, and silent mode does
		// neither.
		switch (audio.getRingerMode()) {
			case AudioManager.RINGER_MODE_NORMAL:
				startVibrate();
				startRingtone();
				break;
			case AudioManager.RINGER_MODE_SILENT:
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				startVibrate();
				break;
		}
	}

	private void startVibrate() {
		if(vibrator == null) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}
		// The pattern waits 100 ms, vibrates for 1000 ms and then pauses 1000 ms. A repeat index
		// of 0 loops it from the start until cancel.
		long[] pattern = { 100L, 1000L, 1000L };
		vibrator.vibrate(pattern, 0);
	}

	private void stopVibrate() {
		if(vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
	}

	private void startRingtone() {
		if(ringtonePlayer == null) {
			final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(
					this,
					RingtoneManager.TYPE_RINGTONE);

			// MediaPlayer.create returns null when the URI cannot be played. Exceptions are only
			// logged, so the prompt still works without sound.
			try {
				ringtonePlayer = MediaPlayer.create(this, uri);
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}

		if(ringtonePlayer != null) {
			// Looping keeps the ringtone going until stopRingtone runs in onStop.
			ringtonePlayer.setLooping(true);
			ringtonePlayer.start();
		}
	}

	private void stopRingtone() {
		// The player is stopped and released only while it is playing.
		if(ringtonePlayer != null && this.ringtonePlayer.isPlaying()) {
			this.ringtonePlayer.stop();
			this.ringtonePlayer.release();
			this.ringtonePlayer = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The timer is created once per instance, so a later onStart does not restart the
		// one-minute countdown.
		if (notifyRunnable == null) {
			notifyRunnable = new Runnable() {
				@Override
				public void run() {
					if (groupChat != null) {
						Intent intent = GroupChatActivity.createIntent(CallMemberPromptActivity.this, groupChat.getChatId());
						final String content = getString(R.string.call_member_promot_notify_content, groupChat.getName());
						// The notification id is the chat id's hash, so repeated summons from one
						// chat share one notification id.
						appContainer.getChatNotifier().notifyChat(CallMemberPromptActivity.this, intent, content, groupChat.getChatId().hashCode());
					}
					finish();
				}
			};
			// 1*60*1000 is 60000 ms, one minute after the first start.
			handler.postDelayed(notifyRunnable, 1*60*1000);
		}
		// Alerts restart on every start, matching onStop, which stops them each time.
		checkRingerMode();
	}

	@Override
	public void onStop() {
		super.onStop();
		stopRingtone();
		stopVibrate();
		// Stops within the first second send nothing. For example, a stop at 800 ms skips the
		// request.
		if ((System.currentTimeMillis() - startTime) > 1000) {
			sendSummonsResponse(messageId, acceptState == 2);
		}
		// Leaving the prompt for over a second without answering closes it instead of letting it
		// come back later.
		if (acceptState == 0 && (System.currentTimeMillis() - startTime) > 1000) {
			finish();		// 用户既没有点接受也没有点拒绝，并且已持续超过1s
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (notifyRunnable != null) {
			// The pending timeout is removed so it cannot notify or finish after the activity is
			// gone.
			handler.removeCallbacks(notifyRunnable);
			notifyRunnable = null;
		}
	}
}
