/*
 * Static helpers for the Android client, grouped by concern: view visibility, animation, padding
 * and keyboard tracking; character-width, relative-time, chat-time, count and digit-group
 * formatting for display; device, network, package and process queries; and conversion of mobile
 * chat payloads into chat entities. Most methods are independent and keep no state.
 * formatRelativeTime and formatChatTime share one lazily created StringBuilder, which each empties
 * before returning. formatCount lazily builds a single NumberFormat under a class lock.
 */
package com.qualeto.android.mimi.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.util.SimpleArrayMap;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.chat.mapper.ChatMapperFactory;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgGroupApplicationResult;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgSummons;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgSys;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgText;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.circle.OrganizationType;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.OnStatusChangeListener;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.widgets.ItemsDialogBuilder;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.BreakIterator;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppUtils
{
	private static final Logger logger = LoggerFactory.getLogger(AppUtils.class);

	/**
	 * Sets the listener before starting, so visibility changes only once the animation ends. The
	 * listener replaces any listener already on the animation.
	 */
	public static void startAnimationThenSetVisibility(final View view, Animation animation, final int targetVisibility)
	{

		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				view.setVisibility(targetVisibility);
			}
		});
		view.startAnimation(animation);
	}

	public static void setVisibilityIfChanged(View view, int visibility)
	{
		// A null view is ignored, and setVisibility is skipped when the value would not change.
		if (view != null && view.getVisibility() != visibility)
		{
			view.setVisibility(visibility);
		}
	}

	public static void disableOverScroll(View view)
	{
		// Calls setOverScrollMode by reflection rather than directly, and runs only at API level
		// GINGERBREAD or above. Any reflective failure is logged and leaves the view unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			try
			{
				Method method = View.class.getMethod("setOverScrollMode", int.class);
				// The constant is looked up through ListView and inherited from View; getInt
				// ignores the instance for a static field.
				int overScrollNever = ListView.class.getField("OVER_SCROLL_NEVER").getInt(view);
				method.invoke(view, overScrollNever);
			}
			catch (Exception ignore)
			{
				logger.warn("Error when call 'setOverScrollMode(int)' on the " + view.getClass().getName(), ignore);
			}
		}
	}

	public static void hideSoftInput(InputMethodManager imm, IBinder windowToken)
	{
		imm.hideSoftInputFromWindow(windowToken, 0);
	}

	public static void toggleSoftInput(View view)
	{
		if (view != null)
		{
			((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
		}
	}

	/**
	 * Sums a per-character weight over user-perceived characters (grapheme boundaries), not over
	 * Java chars. For example, "ab中" gives 0.5 + 0.5 + 1.0 = 2.0.
	 */
	public static double measureTextWidth(String str)
	{
		// 计算每个字符的宽度，英文和数字都算作0.5个
		double length = 0;
		BreakIterator iterator = BreakIterator.getCharacterInstance();
		iterator.setText(str);
		int start = iterator.first();
		int end = iterator.next();
		while (end != BreakIterator.DONE)
		{
			length += getCharWidth(str.substring(start, end));
			start = end;
			end = iterator.next();
		}

		return length;
	}

	/**
	 * Weights: a two-char modifier counts 0, a single half-width char counts 0.5, and anything
	 * else counts 1.0. This includes surrogate pairs and multi-char clusters such as emoji
	 * sequences.
	 */
	private static double getCharWidth(String s)
	{
		return isEmojiModifier(s) ? 0 : (isHalfWidthChar(s) ? 0.5 : 1.0);
	}

	private static boolean isEmojiModifier(String s)
	{
		// Only a single code point stored as a surrogate pair can match, so a cluster that
		// combines several code points never counts as a modifier.
		if (s.length() != 2)
		{
			return false;
		}
		int cp = s.codePointAt(0);

		if (Character.charCount(cp) != 2)
		{
			return false;
		}

		Character.UnicodeBlock charUnicodeBlock = Character.UnicodeBlock.of(cp);

		// Matches either the code point range 0x1F3FB–0x1F3FF or a code point from one of the two
		// variation-selector blocks.
		boolean emojiModifier = (cp >= 0x1F3FB && cp <= 0x1F3FF)
				|| (charUnicodeBlock == Character.UnicodeBlock.VARIATION_SELECTORS)
				|| (charUnicodeBlock == Character.UnicodeBlock.VARIATION_SELECTORS_SUPPLEMENT);

		return emojiModifier;
	}

	/** 半宽字符 */
	private static boolean isHalfWidthChar(String str)
	{
		// Only a lone char can be half-width: Latin-1 (0x00–0xFF), the half-width forms
		// 0xFF61–0xFF9F and 0xFFE8–0xFFEE.
		if (str.length() == 1)
		{
			char ch = str.charAt(0);
			if ((ch >= 0x0000 && ch <= 0x00FF)
					|| (ch >= 0xFF61 && ch <= 0xFF9F)
					|| (ch >= 0xFFE8 && ch <= 0xFFEE))
			{
				return true;
			}
		}

		return false;
	}

	private static final String DEFAULT_BACKGROUND_URI = "/resources/background/1.jpg";

	public static boolean isDefaultBackground(String background)
	{
		// A null background is treated as the default. Otherwise only the path suffix is compared,
		// so any host or scheme prefix is accepted.
		return background == null ? true : background.endsWith(DEFAULT_BACKGROUND_URI);
	}

	private static final String BACKGROUND_PATH = "/resources/background/";

	public static boolean isBackgroundPath(String background)
	{
		// Null also counts as a background path; otherwise the marker may appear anywhere in the
		// string.
		return background == null ? true : background.contains(BACKGROUND_PATH);
	}

	/**
	 * setBackgroundResource can replace padding with the drawable's own padding, so the four
	 * values are saved first and restored afterwards.
	 */
	public static void setBackgroundResourceKeepPadding(View view, int backgroundResId)
	{
		int paddingLeft = view.getPaddingLeft();
		int paddingTop = view.getPaddingTop();
		int paddingRight = view.getPaddingRight();
		int paddingBottom = view.getPaddingBottom();
		view.setBackgroundResource(backgroundResId);
		view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	public static <E> boolean isCollectionEmpty(Collection<E> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean hasFlag(int flags, int flag)
	{
		// True if any bit of flag is set in flags; a zero flag always gives false.
		return (flags & flag) != 0;
	}

	public static Date now()
	{
		return Calendar.getInstance().getTime();
	}

	private static StringBuilder sharedBuilder;

	/**
	 * Whole units are truncated by integer division, and the largest unit whose bound is not
	 * reached is chosen. For example, 90,000 ms gives "1分钟前" and 3,700,000 ms gives "1小时前". A
	 * month is taken as 30 days and a year as 360 days.
	 */
	public static String formatRelativeTime(Date time)
	{
		if (sharedBuilder == null)
		{
			sharedBuilder = new StringBuilder();
		}

		long deltaTime = System.currentTimeMillis() - time.getTime();

		// A timestamp in the future, for example from clock skew, is clamped to 0 so it shows as 0
		// seconds ago.
		if (deltaTime < 0)
		{
			deltaTime = 0;
		}

		if (deltaTime < 1000L * 60)
		{
			sharedBuilder.append(deltaTime / 1000);
			sharedBuilder.append("秒");
		}
		else if (deltaTime < 1000L * 60 * 60)
		{
			sharedBuilder.append((deltaTime / (1000 * 60)));
			sharedBuilder.append("分钟");
		}
		else if (deltaTime < 1000L * 60 * 60 * 24)
		{
			sharedBuilder.append(((deltaTime / (1000 * 60 * 60))));
			sharedBuilder.append("小时");
		}
		else if (deltaTime < 1000L * 60 * 60 * 24 * 30)
		{
			sharedBuilder.append((deltaTime / (1000 * 60 * 60 * 24)));
			sharedBuilder.append("天");
		}
		else if (deltaTime < 1000L * 60 * 60 * 24 * 30 * 12)
		{
			sharedBuilder.append((deltaTime / (1000L * 60 * 60 * 24 * 30)));
			sharedBuilder.append("月");
		}
		else
		{
			sharedBuilder.append((deltaTime / (1000L * 60 * 60 * 24 * 30 * 12)));
			sharedBuilder.append("年");
		}

		sharedBuilder.append("前");
		String res = sharedBuilder.toString();
		// The shared builder is cleared so the next call to this method or formatChatTime starts
		// empty.
		sharedBuilder.delete(0, sharedBuilder.length());
		return res;
	}

	/**
	 * Builds a SimpleDateFormat pattern step by step. The Chinese characters are not ASCII
	 * letters, so they pass through as literals, while y, M, d, hh and mm are date fields. A
	 * message at 14:05 today formats as "下午02:05", because hh is the 12-hour field.
	 */
	public static String formatChatTime(Date msgTime)
	{
		if (sharedBuilder == null)
		{
			sharedBuilder = new StringBuilder();
		}

		Calendar calMsg = Calendar.getInstance();
		calMsg.setTime(msgTime);

		Calendar calNow = Calendar.getInstance();
		calNow.setTime(new Date());

		// A different calendar year adds the full date. Otherwise the day-of-year difference
		// chooses between a month/day prefix (more than one day), "昨天" (exactly one day) or no
		// prefix (the same day).
		if (calMsg.get(Calendar.YEAR) != calNow.get(Calendar.YEAR))
		{
			sharedBuilder.append("yyyy年M月d日 ");
		}
		else if (calNow.get(Calendar.DAY_OF_YEAR) - calMsg.get(Calendar.DAY_OF_YEAR) > 1)
		{
			sharedBuilder.append("M月d日 ");
		}
		else if (calNow.get(Calendar.DAY_OF_YEAR) - calMsg.get(Calendar.DAY_OF_YEAR) == 1)
		{
			sharedBuilder.append("昨天 ");
		}

		int hour = calMsg.get(Calendar.HOUR_OF_DAY);

		// The period prefix is chosen from the 24-hour value, since the time printed later is
		// 12-hour.
		if (0 <= hour && hour < 6)
		{
			sharedBuilder.append("凌晨");
		}
		else if (6 <= hour && hour < 12)
		{
			sharedBuilder.append("早上");
		}
		else if (12 <= hour && hour < 13)
		{
			sharedBuilder.append("中午");
		}
		else if (13 <= hour && hour < 18)
		{
			sharedBuilder.append("下午");
		}
		else
		{
			sharedBuilder.append("晚上");
		}

		sharedBuilder.append("hh:mm");
		String res = formatDate(sharedBuilder.toString(), msgTime);
		sharedBuilder.delete(0, sharedBuilder.length());
		return res;
	}

	public static String formatDate(String pattern, Date date)
	{
		// A new formatter is created on each call, so concurrent callers do not share one.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	public static boolean isOlderThanOneDay(long time)
	{
		long now = System.currentTimeMillis();
		long younger = 1000L * 60 * 60 * 24;
		// Both age checks are strict: a time exactly 24 hours (or 7 days) ago does not count as
		// older.
		return now - time > younger;
	}

	public static boolean isOlderThanOneWeek(long time)
	{
		long now = System.currentTimeMillis();
		long younger = 1000L * 60 * 60 * 24 * 7;
		return now - time > younger;
	}

	public static boolean isIntentResolvable(Context context, Intent intent)
	{
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// MATCH_DEFAULT_ONLY limits the check to activities that accept implicit intents through
		// the default category.
		return activities.size() > 0;
	}

	private static volatile NumberFormat numberFormat;

	/**
	 * Compact count labels: 0 gives "", 1–999 are printed as is, 1,000–9,999 give one floored
	 * decimal plus k (1234 → "1.2k", 9999 → "9.9k"), 10,000–99,999 give whole thousands (45678 →
	 * "45k"), and anything larger gives "99k+". A negative count falls in the first branch and is
	 * printed as is.
	 */
	public static String formatCount(long count)
	{
		if (count < 1000)
		{
			// 0 -- ""
			// 1--999
			return count == 0 ? "" : String.valueOf(count);
		}
		else if (count < 10000)
		{
			// 1k--9.9k
			if (numberFormat == null)
			{
				synchronized (AppUtils.class)
				{
					if (numberFormat == null)
					{
						numberFormat = NumberFormat.getNumberInstance();
						numberFormat.setMaximumFractionDigits(1);
						// FLOOR keeps a value just under a boundary from rounding up, so 9999
						// never shows as "10k".
						numberFormat.setRoundingMode(RoundingMode.FLOOR);
					}
				}
			}
			return numberFormat.format((double) count / 1000) + "k";
		}
		else if (count < 100000)
		{
			// 10k -- 99k
			return (count / 1000) + "k";
		}
		else
		{
			return "99k+";
		}
	}

	/**
	 * Asks the platform's optional Build.hasSmartBar method through reflection and returns its
	 * answer when present.
	 */
	public static boolean isSmartBarDevice()
	{
		try
		{
			Method method = Class.forName("android.os.Build").getMethod("hasSmartBar");
			return ((Boolean) method.invoke(null)).booleanValue();
		}
		catch (Exception e)
		{
			// When the reflective call fails, devices named exactly "mx" or "m9" are reported as
			// false. Any other device still falls through to the prefix test below.
			if (Build.DEVICE.equals("mx") || Build.DEVICE.equals("m9"))
			{
				return false;
			}
		}
		return (Build.DEVICE.startsWith("mx"));
	}

	public static void addKeyboardListener(final Activity activity, final DisplayMetrics metrics,
			final OnStatusChangeListener listener)
	{
		final View contentView = activity.getWindow().findViewById(android.R.id.content);
		final View decorView = activity.getWindow().getDecorView();
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{
					// Threshold and the last reported state live in the listener, so each call to
					// addKeyboardListener tracks its own state.
					private final int threshold = AppUtils.dpToPx(metrics, 60);

					private final Rect visibleFrame = new Rect();

					private boolean keyboardShown;

					@Override
					public void onGlobalLayout()
					{
						decorView.getWindowVisibleDisplayFrame(visibleFrame);
						// The gap between the root view's bottom and the visible frame's bottom is
						// the height covered, for example by the keyboard. A gap above 60 dp
						// counts as shown.
						final int heightDiff = contentView.getRootView().getBottom() - visibleFrame.bottom;
						final boolean isKeyboardShown = heightDiff > threshold;
						// The listener is called only when the shown/hidden state flips, not on
						// every layout pass.
						if (keyboardShown != isKeyboardShown)
						{
							keyboardShown = !keyboardShown;
							listener.onStatusChanged(keyboardShown, heightDiff);
						}
					}
				});
	}

	public static com.nostra13.universalimageloader.core.DisplayImageOptions buildAvatarOptions(int cornerRadius)
	{
		// The same default avatar appears while loading, on failure and for an empty URI. RGB_565
		// drops alpha, and the rounded displayer clips each image to cornerRadius.
		return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.ic_default_avatar)
				.showImageOnLoading(R.drawable.ic_default_avatar)
				.showImageForEmptyUri(R.drawable.ic_default_avatar).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(cornerRadius))
				.build();
	}

	public static String toFileUri(String path)
	{
		return !org.apache.commons.lang.StringUtils.startsWith(path, "file://") ? "file://" + path : path;
	}

	public static String toDrawableUri(int drawableId)
	{
		return "drawable://" + drawableId;
	}

	public static Point getScreenLocation(View view)
	{
		int[] output = new int[2];
		view.getLocationOnScreen(output);
		DisplayMetrics dm = view.getResources().getDisplayMetrics();
		// Folds x into the screen width, for example 1500 on a 1080-pixel screen gives 420. y is
		// left as returned.
		output[0] %= dm.widthPixels;
		return new Point(output[0], output[1]);
	}

	public static int getStatusBarHeight(Activity activity)
	{
		try
		{
			// Reads the platform's internal status_bar_height resource id by reflection. If that
			// fails, the top of the window's visible frame is used instead.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int statusBarHeightId = Integer.parseInt(field.get(obj).toString());
			return activity.getResources().getDimensionPixelSize(statusBarHeightId);
		}
		catch (Exception e)
		{
			logger.error("Failed to get status bar height", e);
		}

		Rect rectangle = new Rect();
		activity.getWindow()
				.getDecorView()
				.getWindowVisibleDisplayFrame(rectangle);
		return rectangle.top;

	}

	public static int dpToPx(DisplayMetrics dm, float dp)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
	}

	public static String getNetworkName(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();

		if (networkInfo == null || !networkInfo.isAvailable())
		{
			return null;
		}

		// For wifi the type name itself is returned; for any other network, such as mobile data,
		// the NetworkInfo extra info is returned. An absent or unavailable network gives null.
		return "wifi".equalsIgnoreCase(networkInfo.getTypeName()) ? networkInfo
				.getTypeName()
				: networkInfo.getExtraInfo();
	}

	public static String getSimOperatorName(Context context)
	{
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getSimOperatorName();
	}

	public static String getLocalIpAddress(Context context)
	{
		String address = null;
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (wifi.isWifiEnabled())
		{
			address = formatIpAddress(wifi.getConnectionInfo()
					.getIpAddress());
		}

		// use the inet address
		else
		{
			try
			{
				Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces();
				while (en.hasMoreElements())
				{
					NetworkInterface nif = en.nextElement();
					Enumeration<InetAddress> inet = nif.getInetAddresses();

					while (inet.hasMoreElements())
					{
						InetAddress ip = inet.nextElement();
						// Returns the first non-loopback address of any interface, which may be
						// IPv6. Errors are swallowed and leave the result null.
						if (!ip.isLoopbackAddress())
						{
							return ip.getHostAddress();
						}
					}
				}
			}
			catch (Exception ignore)
			{
			}
		}

		return address;
	}

	private static String formatIpAddress(int addr)
	{
		return (addr & 0xFF) + "." + ((addr >> 8) & 0xFF) + "."
				+ ((addr >> 16) & 0xFF) + "." + (addr >> 24 & 0xFF);
	}

	public static final String UNREAD_CHAT_MESSAGE_COUNT_KEY = "unread_chat_message_count";

	/**
	 * The old entry is removed before saving, so the key always ends up holding an Integer.
	 */
	public static void saveUnreadChatCount(PreferenceStore preferenceStore, int count)
	{
		preferenceStore.removeUserValue(AppUtils.UNREAD_CHAT_MESSAGE_COUNT_KEY);
		preferenceStore.saveUserValue(Integer.valueOf(count), AppUtils.UNREAD_CHAT_MESSAGE_COUNT_KEY);
	}

	/**
	 * Returns a view backed by source, not a copy. A count above the size is capped at the size,
	 * while a negative count makes subList throw.
	 */
	public static <E> List<E> takeFirst(List<E> source, int count)
	{
		int length = source.size();
		int end = count > length ? length : count;
		return source.subList(0, end);
	}

	public static void copyToClipboard(String content)
	{
		// Null or empty content leaves the clipboard untouched. Other content goes through
		// EmoticonHelper.toPlainText before it is copied.
		if (org.apache.commons.lang.StringUtils.isNotEmpty(content))
		{
			android.content.ClipboardManager cmb = (android.content.ClipboardManager) MainApplication
					.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(EmoticonHelper.toPlainText(content));
		}
	}

	public static boolean isScreenOn()
	{
		return ((PowerManager) MainApplication.getInstance().getSystemService(Context.POWER_SERVICE)).isScreenOn();
	}

	public static boolean isPackageInstalled(Context context, String packageName)
	{
		boolean isInstalled = false;
		List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++)
		{
			PackageInfo packageInfo = packages.get(i);
			if (packageInfo.packageName.equalsIgnoreCase(packageName))
			{
				isInstalled = true;
				break;
			}
		}
		return isInstalled;
	}

	/**
	 * The checks run in a fixed order and the first match wins. Text, system, summons and
	 * group-application-result items show their own content; the other known kinds show a fixed
	 * label; and anything else shows the new-type label.
	 */
	public static String getChatPreviewText(Context context, ChatMessage message)
	{
		if (message == null || message.getChatMsgItem() == null)
		{
			return null;
		}
		else
		{
			if (message.isText())
			{
				return ((ChatMsgText) message.getChatMsgItem())
						.getContent();
			}

			if (message.isImage() || message.isTransientImage())
			{
				return context.getString(R.string.chat_message_preview_image);
			}

			if (message.isSecret())
			{
				return context.getString(R.string.chat_message_preview_secret);
			}

			if (message.isSystem())
			{
				return ((ChatMsgSys) (message.getChatMsgItem()))
						.getContent();
			}

			if (message.isGroupChat())
			{
				return context.getString(R.string.chat_message_preview_group_chat);
			}

			if (message.isSummons())
			{
				return ((ChatMsgSummons) (message.getChatMsgItem()))
						.getContent();
			}

			if (message.isVoice())
			{
				return context.getString(R.string.chat_message_preview_voice);
			}

			if (message.isGroupApplicationResult())
			{
				return ((ChatMsgGroupApplicationResult) (message.getChatMsgItem()))
						.getContent();
			}
			return context.getString(R.string.chat_message_preview_new_type);
		}
	}

	public static int toCeilSeconds(long milliseconds)
	{
		// Rounds up to whole seconds, so 1001 ms gives 2 and 0 gives 0.
		return (int) Math.ceil(milliseconds / 1000.0F);
	}

	/**
	 * Little-endian packing: each short becomes a low byte followed by a high byte, so 0x1234
	 * gives 0x34, 0x12.
	 */
	public static byte[] shortsToBytes(short[] data)
	{
		byte[] byteValue = new byte[data.length * 2];

		for (int i = 0, index = 0; i < data.length; ++i, index += 2)
		{
			byteValue[index] = (byte) (data[i] & 0xff);
			byteValue[index + 1] = (byte) ((data[i] >> 8) & 0xff);
		}

		return byteValue;
	}

	public static short[] bytesToShorts(byte[] data)
	{
		// An odd trailing byte is dropped. The high byte is masked to 0xff00 so sign extension of
		// the low byte does not spill into it.
		short[] shortValue = new short[data.length / 2];

		for (int i = 0; i < shortValue.length; ++i)
		{
			shortValue[i] = (short) (data[i * 2] & 0xff | (data[i * 2 + 1] << 8) & 0xff00);
		}

		return shortValue;
	}

	public static String toHashKey(String string)
	{
		// Prefixes the String hash with "f"; a negative hash keeps its sign, for example "f-5".
		return "f" + String.valueOf(string.hashCode());
	}

	public static void logoutAndNavigate()
	{
		// Cookies are cleared before navigation. FLAG_ACTIVITY_NEW_TASK is needed because the
		// activity is started from the application context rather than an Activity. CLEAR_TOP
		// drops activities above the navigation screen, and the extra marks the authentication as
		// invalid.
		clearCookies(MainApplication.getInstance());
		Intent intent = new Intent(MainApplication.getInstance(), NavigationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("authenticationInvalid", true);
		MainApplication.getInstance().startActivity(intent);
	}

	public static void clearCookies(Context context)
	{
		// 清空Cookie
		CookieSyncManager.createInstance(context);
		// The sync manager is created before CookieManager is used, as older platforms require.
		CookieManager.getInstance().removeAllCookie();
	}

	public static void startDrawableAnimation(ImageView imageView)
	{
		Drawable img = imageView.getDrawable();
		// Only an AnimationDrawable is started; any other drawable, or none, is left alone.
		if (img instanceof AnimationDrawable)
		{
			((AnimationDrawable) img).start();
		}
	}

	public static CharSequence highlightText(String content, int color)
	{
		if (!org.apache.commons.lang.StringUtils.isEmpty(content))
		{
			SpannableString highlight = new SpannableString(content);
			// color is used directly as the colour. The inclusive span also colours text later
			// inserted at either edge.
			highlight.setSpan(new ForegroundColorSpan(color),
					0, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			return highlight;
		}
		// Null or empty content is returned unchanged, without a span.
		return content;
	}

	public static String getFriendCountText(Context context, long count)
	{
		if (count < 3)
		{
			// Counts below 3 show the "less than" text with 3 as its argument, rather than the
			// exact number.
			return context.getString(R.string.friend_less_than, 3);
		}
		return context.getString(R.string.friend_count, count);
	}

	public static String stackTraceToString(Throwable ex)
	{
		if (ex == null)
		{
			// A null throwable gives an empty string rather than failing.
			return "";
		}

		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);

		return result.toString();
	}

	public static AlertDialog createSecretOperationDialog(Activity activity, DisplayMetrics metrics,
			EventBus eventBus, ItemsDialogBuilder.OnItemSelectListener listener)
	{
		// The dialog has a single item, keyed 0, which is the key the select listener receives.
		SimpleArrayMap<Integer, Integer> items = new SimpleArrayMap<>();
		items.put(0, R.string.message_action_copy_secret);
		ItemsDialogBuilder builder = new ItemsDialogBuilder(activity, metrics, eventBus);
		builder.setTitle(R.string.dialog_title_secret_operation);
		builder.showItems(items, listener);
		return builder.create();
	}

	public static File getResourceCacheFile(Context context, String fileName, int drawableResId)
	{
		File imageFile = FileCache.getTmpFile(context, fileName);

		// The resource is decoded and written only when the cached file is missing, so later calls
		// reuse it. It is stored as a JPEG at quality 75 in RGB_565.
		if (!imageFile.exists())
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableResId, options);
			FileOutputStream os = null;

			try
			{
				os = org.apache.commons.io.FileUtils.openOutputStream(imageFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);
			}
			catch (IOException e)
			{
				logger.error(e.toString(), e);
			}
			finally
			{
				// The bitmap is always recycled in finally. closeQuietly also handles a stream
				// that was never opened.
				bitmap.recycle();
				org.apache.commons.io.IOUtils.closeQuietly(os);
			}
		}

		return imageFile;
	}

	public static ChatBase toChatBase(MobileChat chat)
	{
		return new ChatMapperFactory().mapperFor(chat).toChat(chat);
	}

	public static List<GroupChat> toGroupChats(List<MobileGroupChat> mobileGroupChats)
	{
		List<GroupChat> groupChats = new ArrayList<>();
		// One factory is reused for the whole list. Each mapped result is cast to GroupChat, and
		// the order of the input is kept.
		ChatMapperFactory chatMapperFactory = new ChatMapperFactory();
		for (MobileGroupChat mobileGroupChat : mobileGroupChats)
		{
			groupChats.add((GroupChat) chatMapperFactory.mapperFor(mobileGroupChat).toChat(mobileGroupChat));
		}
		return groupChats;
	}

	public static void closeCursor(Cursor cursor)
	{
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
	}

	public static String getProcessName(Context context, int pid)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		// A null process list, or no entry with a matching pid, gives null.
		if (processInfos != null)
		{
			for (RunningAppProcessInfo info : processInfos)
			{
				if (info.pid == pid)
				{
					return info.processName;
				}
			}
		}

		return null;
	}

	public static String formatWithSpaces(String digits)
	{
		if (org.apache.commons.lang.StringUtils.isEmpty(digits))
		{
			return "";
		}
		else
		{
			// Digits are grouped in fours from the right, with any remainder as a shorter first
			// group. "1234567890" gives "12 3456 7890". "12345678" gives "1234 5678": the empty
			// first segment means no leading space.
			int groupCount = digits.length() / 4;
			int firstSegmentLength = digits.length() - groupCount * 4;
			StringBuilder builder = new StringBuilder(digits.substring(0, firstSegmentLength));
			for (int i = 0; i < groupCount; i++)
			{
				builder.append((builder.length() > 0 ? " " : "") + digits.substring(i * 4 + firstSegmentLength, (i + 1) * 4 + firstSegmentLength));
			}
			return builder.toString();
		}
	}

	public static int getOrgTypeNameRes(OrganizationType orgType)
	{
		// Null or any type other than company or school maps to the none_org string.
		return orgType == OrganizationType.COMPANY ? R.string.company
				: orgType == OrganizationType.SCHOOL ? R.string.school
						: R.string.none_org;
	}

}
