/*
 * Shows a chat image full screen in one of two modes chosen by the starting intent. In auto-remove
 * mode the image waits behind a curtain and shows only while pressed, for up to two seconds. Once
 * loaded it is marked read locally and on the server, and lifting the finger or the countdown
 * ending closes the screen with RESULT_OK. FLAG_SECURE blocks screenshots, and a media-store
 * observer detects them for other users' images. In plain mode a thumbnail loads first, then the
 * full image, and a tap closes the screen. The fields read, autoRemoveImageLoaded,
 * screenShotObserver and warningDialog carry state between callbacks and lifecycle methods.
 */
package com.qualeto.android.controller.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Images.Media;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.task.HttpAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.support.RealtimeCountdownTimer;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ChatImageActivity extends TrackedRoboActivity {

	/**
	 * How long an auto-remove image stays visible once the curtain is pressed; countDown starts
	 * from this value.
	 */
	private static final long TIME_TO_DESTROY = 2 * DateUtils.SECOND_IN_MILLIS;

	private static final String EXTRA_CHAT_ID = "chatId";
	private static final String EXTRA_MESSAGE_ID = "messageId";
	private static final String EXTRA_IMAGE_URL = "imageUrl";
	private static final String EXTRA_THUMBNAIL_URL = "thumbnailUrl";
	private static final String EXTRA_AUTO_REMOVE = "autoRemove";
	private static final String EXTRA_READ = "read";
	private static final String EXTRA_FROM_LOGIN_USER = "isFromLoginUser";

	private static final Logger logger = LoggerFactory.getLogger(ChatImageActivity.class);

	@Inject
	private DisplayMetrics displayMetrics;

	@InjectView(R.id.image)
	private PhotoView photoView;

	@InjectView(R.id.loading)
	private View loadingView;

	@InjectView(R.id.reload)
	private ImageView reloadView;

	@InjectView(R.id.curtain)
	private View curtainView;

	@InjectView(R.id.countdown)
	private TextView countdownView;

	@InjectView(R.id.tips_image)
	private ImageView tipsImageView;

	@InjectView(R.id.tips)
	private TextView tipsTextView;

	@Inject
	private UserService userService;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private RealtimeCountdownTimer countDownTimer;
	private ActionBar actionBar;
	private Drawable actionBarBackground;
	private ScreenShotObserver screenShotObserver;

	private AlertDialog warningDialog;

	private String chatId;
	private String messageId;
	private String imageUrl;
	private String thumbnailUrl;
	private boolean autoRemove;
	private boolean read;
	/**
	 * Set once an auto-remove image has loaded and may be revealed; quit() asks for confirmation
	 * only while this is true and the image is unread.
	 */
	private boolean autoRemoveImageLoaded;
	private boolean isFromLoginUser;

	/**
	 * Starts auto-remove mode and waits for a result under CHAT_IMAGE_ACTIVITY; RESULT_OK comes
	 * back once the image has been viewed and removed.
	 */
	public static void startFrom(Activity activity, String chatId, String imageUrl, String messageId, boolean read, boolean isFromLoginUser) {
		Intent intent = new Intent(activity, ChatImageActivity.class);
		intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
		intent.putExtra(EXTRA_AUTO_REMOVE, true);
		intent.putExtra(EXTRA_CHAT_ID, chatId);
		intent.putExtra(EXTRA_MESSAGE_ID, messageId);
		intent.putExtra(EXTRA_READ, read);
		intent.putExtra(EXTRA_FROM_LOGIN_USER, isFromLoginUser);
		activity.startActivityForResult(intent, Constants.RequestCode.CHAT_IMAGE_ACTIVITY);
	}

	/**
	 * Starts plain mode: no result is requested and autoRemove falls back to false, so the
	 * thumbnail loads before the full image.
	 */
	public static void startFrom(Activity activity, String imageUrl, String thumbnailUrl) {
		Intent intent = new Intent(activity, ChatImageActivity.class);
		intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
		intent.putExtra(EXTRA_THUMBNAIL_URL, thumbnailUrl);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_image);
		actionBar = getActionBar();
		actionBarBackground = getResources().getDrawable(R.drawable.ab_transparent_light_holo);
		actionBar.setBackgroundDrawable(actionBarBackground);

		chatId = getIntent().getStringExtra(EXTRA_CHAT_ID);
		messageId = getIntent().getStringExtra(EXTRA_MESSAGE_ID);
		imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
		thumbnailUrl = getIntent().getStringExtra(EXTRA_THUMBNAIL_URL);
		autoRemove = getIntent().getBooleanExtra(EXTRA_AUTO_REMOVE, false);
		read = getIntent().getBooleanExtra(EXTRA_READ, false);
		isFromLoginUser = getIntent().getBooleanExtra(EXTRA_FROM_LOGIN_USER, false);

		imageLoader = ImageLoader.getInstance();
		// Caching is off in auto-remove mode, so the loader keeps no memory or disk copy of a
		// transient image; plain mode caches in both.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(!autoRemove)
				.cacheOnDisk(!autoRemove)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();

		if (autoRemove) {
			// 阻止系统截屏
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			// An image already read is never loaded; markRead shows the removed tip over the
			// curtain instead. Otherwise the curtain hides the image while checkPermission runs.
			if (read) {
				markRead();
			} else {
				Utils.setVisibility(curtainView, View.VISIBLE);
				checkPermission();
			}
		} else {
			actionBar.hide();
			displayThumbnail();
		}
	}

	@Override
	protected void onHomePressed() {
		quit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerScreenShotObserver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterScreenShotObserver();
	}

	@Override
	public void onBackPressed() {
		quit();
	}

	/**
	 * Passes the result code of any activity started from here on as this activity's own result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		setResult(resultCode);
	}

	public void clickOnReload(View view) {
		Utils.setVisibility(reloadView, View.GONE);
		Utils.setVisibility(loadingView, View.VISIBLE);
		displayImage();
	}

	/**
	 * Leaving an unread auto-remove image that is ready to view asks for confirmation. Confirming
	 * counts as viewing it, so the image is removed and marked read. In every other case the
	 * screen just closes.
	 */
	private void quit() {
		if (autoRemove && !read && autoRemoveImageLoaded) {
			AlertDialogBuilder builder = new AlertDialogBuilder(this, displayMetrics, eventManager);
			builder.setMessage(R.string.quit_prompt_dialog_messsage);
			builder.setNegativeButton(R.string.quit_prompt_dialog_button_cancle, null);
			builder.setPositiveButton(R.string.quit_prompt_dialog_button_quit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onRemoved();
				}
			});
			builder.show();
		} else {
			finish();
		}
	}

	/**
	 * Every outcome of the thumbnail load, including failure or cancellation, moves on to loading
	 * the full image.
	 */
	private void displayThumbnail() {
		imageLoader.displayImage(thumbnailUrl, photoView, options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				displayImage();
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				displayImage();
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				displayImage();
			}
		});
	}

	/**
	 * Images sent by the logged-in user load at once, as do images whose local setting already
	 * allows transient reading. Otherwise the setting is fetched from the server and saved when
	 * the reply contains it. displayImage runs in onFinally, so the image loads whether or not the
	 * request succeeds.
	 */
	private void checkPermission() {
		if(!isFromLoginUser && !userService.getUserSettings().isTransientImageReadEnabled()) {
			new HttpAsyncTask(this) {
				@Override
				public JsonNode call() throws Exception {
					return httpHelper.get("setting/read_transient_image", new HashMap<String, Object>());
				}

				@Override
				protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
					if (data.has("transientImageReadEnabled")) {
						boolean transientImageReadEnabled = httpHelper.parse(data, Boolean.class, "transientImageReadEnabled");
						userService.getUserSettings().setTransientImageReadEnabled(transientImageReadEnabled);
						userService.persistentUserSettings();
					}
				}

				@Override
				protected void onFinally() throws RuntimeException {
					displayImage();
				}
			}.execute();
		} else {
			displayImage();
		}
	}

	private void displayImage() {
		imageLoader.displayImage(imageUrl, photoView, options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// In auto-remove mode a missing file is taken to mean the image was already
				// removed, so the screen treats it as viewed instead of offering a reload.
				if (autoRemove && failReason.getCause() instanceof FileNotFoundException) {
					updateLoadingStatus(true);
					onRemoved();
				} else {
					updateLoadingStatus(false);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				updateLoadingStatus(true);

				// The setting is read again here because checkPermission may have updated it from
				// the server. If reading is still disabled, the image stays behind the curtain
				// with a disabled tip and nothing is marked read.
				if (autoRemove) {
					if (!isFromLoginUser && !userService.getUserSettings().isTransientImageReadEnabled()) {
						tipsImageView.setImageResource(R.drawable.ic_big_transient_image_view_disabled);
						tipsTextView.setTextColor(getResources().getColor(R.color.hint_text));
						tipsTextView.setText(R.string.image_read_disable);
					} else {
						// The observer is set up only for images from other users, and it reports
						// only screenshots taken after this moment.
						if(!isFromLoginUser) {
							long startTime = System.currentTimeMillis();
							screenShotObserver = new ScreenShotObserver(new Runnable() {
								@Override
								public void run() {
									ChatImageActivity.this.warning();
								}
							}, startTime, ThreadUtils.getMainHandler());
							registerScreenShotObserver();
						}
						
						autoRemoveImageLoaded = true;
						// Pressing reveals the image and starts the countdown; lifting the finger
						// removes it at once. The image is therefore visible only while held, and
						// for at most TIME_TO_DESTROY.
						curtainView.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								switch (event.getAction()) {
									case MotionEvent.ACTION_DOWN:
										showAutoRemoveImage();
										break;
									case MotionEvent.ACTION_UP:
										onRemoved();
										break;
									default:
										break;
								}
								return true;
							}
						});
						// The message is marked read on the server and in ChatMessageCenter as
						// soon as the image is ready, before the user reveals it.
						new MarkReadTask(ChatImageActivity.this).execute();
						ChatMessageCenter.getInstance().setTransientImageMessageRead(chatId, messageId);
					}
				} else {
					photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
						@Override
						public void onViewTap(View view, float x, float y) {
							finish();
						}
					});
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				updateLoadingStatus(false);
			}
		});
	}

	/**
	 * The spinner is hidden in every case; the reload button appears only on failure, and the tips
	 * appear only on success in auto-remove mode.
	 */
	private void updateLoadingStatus(boolean success) {
		Utils.setVisibility(loadingView, View.GONE);
		Utils.setVisibility(reloadView, success ? View.GONE : View.VISIBLE);
		Utils.setVisibility(tipsImageView, success && autoRemove ? View.VISIBLE : View.GONE);
		Utils.setVisibility(tipsTextView, success && autoRemove ? View.VISIBLE : View.GONE);
	}

	/**
	 * The timer is built on the first call and restarted on each later one. It ticks every second
	 * and calls onRemoved when it ends.
	 */
	private void countDown(long millisInFuture) {
		Utils.setVisibility(countdownView, View.VISIBLE);
		countdownView.setText(getCountDownText(millisInFuture));
		if (countDownTimer == null) {
			countDownTimer = new RealtimeCountdownTimer() {
				@Override
				protected void onTick(long millisUntilFinished) {
					countdownView.setText(getCountDownText(millisUntilFinished));
				}

				@Override
				protected void onFinish() {
					onRemoved();
				}
			};
		}
		countDownTimer.start(millisInFuture, DateUtils.SECOND_IN_MILLIS);
	}

	/**
	 * Rounds up to whole seconds so the display never shows 0 while time remains: 2000 ms gives 2,
	 * 1500 ms gives 2 and 999 ms gives 1.
	 */
	private String getCountDownText(long millisUntilFinished) {
		return String.valueOf((int) Math.ceil(millisUntilFinished / (double) DateUtils.SECOND_IN_MILLIS));
	}

	/**
	 * Register and unregister do nothing until an observer exists, so onResume and onPause change
	 * nothing before the image loads. Registration watches the whole external images tree,
	 * including descendants.
	 */
	private void registerScreenShotObserver() {
		if(screenShotObserver != null) {
			getContentResolver().registerContentObserver(Media.EXTERNAL_CONTENT_URI, true, screenShotObserver);
		}
	}
	
	private void unregisterScreenShotObserver() {
		if(screenShotObserver != null) {
			getContentResolver().unregisterContentObserver(screenShotObserver);
		}
	}
	
	/**
	 * The observer is unregistered first so no more screenshot warnings arrive. If a warning
	 * dialog is showing, the screen stays open and the dialog's button sets the result and
	 * finishes instead.
	 */
	private void onRemoved() {
		unregisterScreenShotObserver();
		actionBar.show();

		markRead();

		if(warningDialog == null || !warningDialog.isShowing()) {
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}

	/**
	 * Setting read to true stops quit() from prompting again. It also shows the removed state, and
	 * the curtain no longer responds to touch.
	 */
	private void markRead() {
		read = true;

		updateLoadingStatus(true);
		Utils.setVisibility(curtainView, View.VISIBLE);
		curtainView.setOnTouchListener(null);
		tipsTextView.setTextColor(getResources().getColor(R.color.image_removed_tips));
		tipsTextView.setText(R.string.image_already_removed);
		tipsImageView.setImageResource(R.drawable.ic_big_transient_image_view_disabled);
	}

	private void showAutoRemoveImage() {
		Utils.setVisibility(curtainView, View.INVISIBLE);
		actionBar.setBackgroundDrawable(null);
		actionBar.hide();
		countDown(TIME_TO_DESTROY);
	}

	/**
	 * The first screenshot only shows a warning; a private preference that defaults to true tracks
	 * whether it has happened. Every later screenshot also disables transient image reading in the
	 * saved settings and reports the message id to the server.
	 */
	private void warning() {
		MobclickAgent.onEvent(this, "screenshot_user", "");
		
		boolean isFirst = prefHelper.getPrivate(boolean.class, "first_scheenshots", true);
		showWarningDialog(isFirst);
		if(isFirst) {
			prefHelper.savePrivate(false, "first_scheenshots");
		} else {
			try {
				userService.getUserSettings().setTransientImageReadEnabled(false);
				userService.persistentUserSettings();
			} catch (IOException e) {
				logger.error(e.toString(), e);
			}
			// 第一次截屏只提示风险，并不关闭阅后即焚图片读取
			new HttpAsyncTask(this) {
				@Override
				public JsonNode call() throws Exception{
					Map<String, Object> httpParams = new HashMap<String, Object>();
					httpParams.put("mid", messageId);
					return httpHelper.post("chat/report/transient_image/screenshot", httpParams);
				}
			}.execute();
		}
	}

	/**
	 * The dialog is built once and then reused, so the isFirst value of the first call fixes its
	 * message. It cannot be cancelled, and its only button returns RESULT_OK and closes the
	 * screen.
	 */
	private void showWarningDialog(boolean isFirst) {
		if(warningDialog == null) {
			AlertDialogBuilder builder = new AlertDialogBuilder(this, displayMetrics, eventManager);
			builder.setMessage(isFirst ? R.string.dialog_message_screenshot_first : R.string.dialog_message_screenshot_forbid);
			builder.setCancelable(false);
			builder.setNeutralButton(R.string.default_negative_button_text_only, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_OK, getIntent());
					finish();
				}
			});
			
			warningDialog = builder.show();
		} else {
			warningDialog.show();
		}
	}

	/**
	 * Watches the media store and, for each image taken after startTime, posts the given callback
	 * to the handler.
	 */
	private static class ScreenShotObserver extends ContentObserver{
		private int mDatabaseColumnIndex;
		private Runnable runnable;
		private long startTime;
		private Handler handler;

		public ScreenShotObserver(Runnable runnable, long startTime, Handler handler) {
			super(handler);

			this.runnable = runnable;
			this.startTime = startTime;
			this.handler = handler;
		}

		@Override
		public void onChange(boolean selfChange) {
			startScreenShotDetect();
		}

		/**
		 * Queries images whose DATE_TAKEN is after startTime, sorted by that column. After a
		 * match, startTime moves to the current time, so the same image does not trigger again on
		 * the next change notice. Later rows in the same cursor trigger only if they are dated
		 * after that moment.
		 */
		private void startScreenShotDetect(){
			Context ctx = MainApplication.getContext();

			// noinspection deprecation
			Cursor cursor = Media.query(ctx.getContentResolver(), Media.EXTERNAL_CONTENT_URI, new String[] { Media.DATE_TAKEN, Media.DISPLAY_NAME }, Media.DATE_TAKEN
					+ ">" + startTime, Media.DATE_TAKEN);
			if (cursor != null) {
				mDatabaseColumnIndex = cursor.getColumnIndexOrThrow(Media.DATE_TAKEN);
				int count = cursor.getCount();
				for (int i = 0; i < count; i++) {
					cursor.moveToPosition(i);
					long dateTaken = cursor.getLong(mDatabaseColumnIndex);
					if (dateTaken > startTime) {
						startTime = System.currentTimeMillis();
						if(runnable != null) {
							handler.post(runnable);
						}
					}
				}
				cursor.close();
			}
		}
	}

	/**
	 * Posts the message id to chat/read/message. It reads messageId from the enclosing activity,
	 * so it must be an inner class, not a static one.
	 */
	private class MarkReadTask extends HttpAsyncTask {
		protected MarkReadTask(Context context) {
			super(context, true);
		}

		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("mid", messageId);

			return httpHelper.post("chat/read/message", httpParams);
		}
	}
}
