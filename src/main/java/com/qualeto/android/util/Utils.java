package com.qualeto.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.OnKeyboardVisibilityListener;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.OnStatusChangeListener;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.CryptoUtils;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgSummons;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgSys;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgText;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.model.helper.PreferencesHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The older generation's helpers. Most of them are the newer generation's AppUtils under the older
 * names and types.
 */
public class Utils {
	private static final Logger logger = LoggerFactory.getLogger(Utils.class);

	public interface OnInitTitleViewListener {
		void onInitTitleView(ImageView homeView, TextView titleView, TextView subTitleView);
	}

	public static void setVisibility(View view, int visibility) {
		AppUtils.setVisibilityIfChanged(view, visibility);
	}

	public static <E> boolean isEmpty(Collection<E> collection) {
		return AppUtils.isCollectionEmpty(collection);
	}

	public static int dipToPixels(DisplayMetrics dm, float dp) {
		return AppUtils.dpToPx(dm, dp);
	}

	public static void hideSoftKeyboard(InputMethodManager imm, IBinder windowToken) {
		AppUtils.hideSoftInput(imm, windowToken);
	}

	public static void showSoftKeyboard(View view) {
		AppUtils.toggleSoftInput(view);
	}

	public static boolean isBitOn(int flags, int flag) {
		return AppUtils.hasFlag(flags, flag);
	}

	public static DisplayImageOptions getAvatarDisplayImageOptions(int cornerRadius) {
		return AppUtils.buildAvatarOptions(cornerRadius);
	}

	public static void startAnimation(View view, Animation animation, int targetVisibility) {
		AppUtils.startAnimationThenSetVisibility(view, animation, targetVisibility);
	}

	/**
	 * The card's padding and text size follow the card width, so a secret wraps the same on every
	 * screen.
	 */
	public static void setupSecretCardContentView(TextView contentView, int cardWidth) {
		int padding = getSecretContentHorizontalPadding(cardWidth);
		contentView.setPadding(padding, contentView.getPaddingTop(), padding, contentView.getPaddingBottom());
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSecretTextSizeInPx(cardWidth, padding));
	}

	/**
	 * A width of 1080 gives 60.
	 */
	public static int getSecretContentHorizontalPadding(int cardWidth) {
		return cardWidth / 18;
	}

	public static float getSecretTextSizeInPx(int cardWidth, int horizontalPadding) {
		return (cardWidth - horizontalPadding * 2) / 14f;
	}

	public static SpannableString getColorString(String text, int color) {
		SpannableString colored = new SpannableString(text);
		colored.setSpan(new ForegroundColorSpan(color), 0, text.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return colored;
	}

	public static String getStackTraceString(Throwable ex) {
		return AppUtils.stackTraceToString(ex);
	}

	public static Point getLocationOnScreen(View view) {
		return AppUtils.getScreenLocation(view);
	}

	public static String getFormattedNum(long count) {
		return AppUtils.formatCount(count);
	}

	public static boolean isDefaultSecretTemplate(String imageUrl) {
		return AppUtils.isDefaultBackground(imageUrl);
	}

	/**
	 * The app counts as running while one of its activities is the base of the top task.
	 */
	public static boolean isAppRunning(Context context) {
		ActivityManager.RunningTaskInfo taskInfo = getRunningTaskInfo(context);
		return taskInfo != null && taskInfo.baseActivity != null
				&& context.getPackageName().equals(taskInfo.baseActivity.getPackageName());
	}

	/**
	 * Null when the top task cannot be read.
	 */
	public static ActivityManager.RunningTaskInfo getRunningTaskInfo(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		try {
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			return isEmpty(tasks) ? null : tasks.get(0);
		} catch (SecurityException e) {
			logger.warn(e.toString(), e);
			return null;
		}
	}

	public static boolean isAppOnForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& context.getPackageName().equals(process.processName)) {
					return true;
				}
			}
		}
		return false;
	}

	public static String getFileUriFromPath(String path) {
		return AppUtils.toFileUri(path);
	}

	public static void updateUnreadChatMessageCount(PreferencesHelper prefHelper, int count) {
		prefHelper.removePrivate(AppUtils.UNREAD_CHAT_MESSAGE_COUNT_KEY);
		prefHelper.savePrivate(Integer.valueOf(count), AppUtils.UNREAD_CHAT_MESSAGE_COUNT_KEY);
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		return AppUtils.isIntentResolvable(context, intent);
	}

	public static boolean beforeYesterday(long time) {
		return AppUtils.isOlderThanOneDay(time);
	}

	public static void updateViewBackgroundResource(View view, int backgroundResId) {
		AppUtils.setBackgroundResourceKeepPadding(view, backgroundResId);
	}

	/**
	 * Remaining time of a self-removing secret as hours:minutes:seconds.
	 */
	public static String getSecretCountDownDesc(long millis) {
		long seconds = millis / 1000;
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	public static void logout() {
		AppUtils.logoutAndNavigate();
	}

	/**
	 * Pads a stored flag array to the given length; a longer array comes back as it is.
	 */
	public static boolean[] ensureArray(boolean[] array, int length) {
		return array.length >= length ? array : Arrays.copyOf(array, length);
	}

	public static void disableOverScroll(View view) {
		AppUtils.disableOverScroll(view);
	}

	public static void requestSyncContactsManually(Account account) {
		Bundle extras = new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
	}

	public static int mills2second(long milliseconds) {
		return AppUtils.toCeilSeconds(milliseconds);
	}

	public static <E> List<E> cut(List<E> source, int count) {
		return AppUtils.takeFirst(source, count);
	}

	public static String calcDisplayTime(Date time) {
		return AppUtils.formatRelativeTime(time);
	}

	public static String calcDisplayTimePoint(Date msgTime) {
		return AppUtils.formatChatTime(msgTime);
	}

	public static void setKeyboardListener(Activity activity, DisplayMetrics metrics,
			final OnKeyboardVisibilityListener listener) {
		AppUtils.addKeyboardListener(activity, metrics, new OnStatusChangeListener() {
			@Override
			public void onStatusChanged(boolean shown, int height) {
				listener.onVisibilityChanged(shown, height);
			}
		});
	}

	public static void playAnimationDrawable(ImageView imageView) {
		AppUtils.startDrawableAnimation(imageView);
	}

	/**
	 * The stored upload type only ever increases; a higher one restarts the contacts sync.
	 */
	public static void notifyUploadContacts(int contactsUploadType, Account account,
			AccountManager accountManager) {
		String uploadType = accountManager.getUserData(account, "contactsUploadType");
		if (uploadType == null || contactsUploadType > Integer.valueOf(uploadType)) {
			ContentResolver.cancelSync(account, ContactsContract.AUTHORITY);
			accountManager.setUserData(account, "contactsUploadType", String.valueOf(contactsUploadType));
			requestSyncContactsManually(account);
		}
	}

	public static String getNetworkSigns(Context context) {
		return AppUtils.getNetworkName(context);
	}

	public static String getHashCode(String string) {
		return AppUtils.toHashKey(string);
	}

	public static String getFriendCountDesc(Context context, long count) {
		return AppUtils.getFriendCountText(context, count);
	}

	/**
	 * Half-width characters count half, rounded up.
	 */
	public static int getDisplayLength(CharSequence text) {
		return (int) Math.ceil(AppUtils.measureTextWidth(text.toString()));
	}

	public static String encrypt(String source, byte tag) {
		return CryptoUtils.xorEncodeWithTag(source, tag);
	}

	/**
	 * Waits up to 60 s for queued tasks before interrupting them.
	 */
	public static void shutdownGracefully(ExecutorService executorService, String name) {
		executorService.shutdown();
		try {
			if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
				logger.warn(name + " did not terminate in time.");
				executorService.shutdownNow();
			}
		} catch (InterruptedException e) {
			executorService.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}

	public static Date now() {
		return AppUtils.now();
	}

	public static boolean isScreenOn() {
		return AppUtils.isScreenOn();
	}

	public static boolean isAvailable(Context context, String packageName) {
		return AppUtils.isPackageInstalled(context, packageName);
	}

	/**
	 * The title views are those of the custom action bar view, set up on first use.
	 */
	public static void initTitleView(Activity activity, OnInitTitleViewListener listener) {
		ActionBar actionBar = activity.getActionBar();
		if (actionBar == null) {
			return;
		}
		if (actionBar.getCustomView() == null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.action_bar_view);
		}
		View customView = actionBar.getCustomView();
		listener.onInitTitleView((ImageView) customView.findViewById(R.id.action_bar_home),
				(TextView) customView.findViewById(R.id.action_bar_title),
				(TextView) customView.findViewById(R.id.action_bar_subtitle));
	}

	public static boolean hasSmartBar() {
		return AppUtils.isSmartBarDevice();
	}

	public static String getSimOperatorName(Context context) {
		return AppUtils.getSimOperatorName(context);
	}

	public static String getIpAddress(Context context) {
		return AppUtils.getLocalIpAddress(context);
	}

	public static String getFormattedSource(String source) {
		return source == null ? "" : source;
	}

	public static String getFormattedDate(String pattern, Date date) {
		return AppUtils.formatDate(pattern, date);
	}

	public static Bundle getExtras(Bundle savedInstanceState, Activity activity) {
		return savedInstanceState != null ? savedInstanceState : activity.getIntent().getExtras();
	}

	public static String getDrawableUriFromResId(int drawableId) {
		return AppUtils.toDrawableUri(drawableId);
	}

	public static void copyTextToClipboard(String content) {
		AppUtils.copyToClipboard(content);
	}

	/**
	 * Preview text of a chat's last message, in the order of AppUtils.getChatPreviewText.
	 */
	public static String convertLastMessage(ChatMessage message) {
		if (message == null || message.getChatMsgItem() == null) {
			return null;
		}
		Context context = MainApplication.context;
		if (message.isText()) {
			return ((ChatMsgText) message.getChatMsgItem()).getContent();
		}
		if (message.isImage() || message.isTransientImage()) {
			return context.getString(R.string.chat_message_preview_image);
		}
		if (message.isSecret()) {
			return context.getString(R.string.chat_message_preview_secret);
		}
		if (message.isSystem()) {
			return ((ChatMsgSys) message.getChatMsgItem()).getContent();
		}
		if (message.isGroupChat()) {
			return context.getString(R.string.chat_message_preview_group_chat);
		}
		if (message.isSummons()) {
			return ((ChatMsgSummons) message.getChatMsgItem()).getContent();
		}
		if (message.isVoice()) {
			return context.getString(R.string.chat_message_preview_voice);
		}
		return context.getString(R.string.chat_message_preview_new_type);
	}

	public static short[] byteToShortSmall(byte[] data) {
		return AppUtils.bytesToShorts(data);
	}
}
