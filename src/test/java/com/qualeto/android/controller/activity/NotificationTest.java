package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.QueryOnlyProvider;
import com.qualeto.android.controller.AnonymousShareController;
import com.qualeto.android.controller.adapter.NotificationAdapter;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.mimi.model.domain.mobile.MobileImage;
import com.qualeto.mimi.model.domain.mobile.MobilePromotion;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

/** The notifications screens: comments on the user's secrets, and the system's notifications, from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends StandInTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a device's text sizes
	public void commentOnMySecretIsListed() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		UserService.AppUserInfo author = users.getAppUserInfo();
		String sid = http.post("secret/create", Collections.<String, Object>singletonMap("content", "my secret"))
				.get("data").get("secret").get("id").asText();
		StandIn.signIn();
		users.checkAuthentication(true);
		Map<String, Object> comment = new HashMap<String, Object>();
		comment.put("sid", sid);
		comment.put("content", "nice one");
		http.post("comment/create", comment);
		users.persistentUserInfo(author);
		users.checkAuthentication(false);

		NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class).putExtra("refresh", true)).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.list);
		final NotificationAdapter adapter = (NotificationAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return adapter.getNotifications() != null && !adapter.getNotifications().isEmpty();
			}
		});
		assertEquals(sid, adapter.getNotifications().get(0).getSecret().getId());
		// the card's text, its "+1" and its "more" icon lie apart
		StandIn.waitUntil(() -> list.findViewById(R.id.more) != null && list.findViewById(R.id.more).isLaidOut());
		Rect text = bounds(list.findViewById(R.id.secret_content_text));
		assertFalse(Rect.intersects(text, bounds(list.findViewById(R.id.num_new_comment))));
		assertFalse(Rect.intersects(text, bounds(list.findViewById(R.id.more))));
	}

	private static Rect bounds(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
	}

	@Test
	public void systemNotificationIsReadInDetailThenCleared() throws Exception {
		StandIn.signIn();
		RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserService.class).checkAuthentication(true);
		final SysNotificationActivity activity = Robolectric.buildActivity(SysNotificationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SysNotificationActivity.class)).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.notification_list);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
		final SysNotificationDetailActivity detail = Robolectric.buildActivity(SysNotificationDetailActivity.class,
				opened.intent).setup().get();
		final WebView page = (WebView) detail.findViewById(R.id.web_view);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(page).getLastLoadDataWithBaseURL() != null && shadowOf(detail).getResultIntent() != null;
			}
		});
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Welcome to Mimi."));
		assertEquals(opened.intent.getStringExtra(SysNotificationDetailActivity.EXTRA_SYS_NOTIFICATION_ID),
				shadowOf(detail).getResultIntent().getStringExtra(SysNotificationDetailActivity.EXTRA_SYS_NOTIFICATION_ID));

		shadowOf(activity).clickMenuItem(R.id.action_clear);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == 0;
			}
		});
	}

	@Test
	public void promotionPageLoadsAndOpensSecretLinks() throws Exception {
		MobilePromotion promotion = new MobilePromotion("p1", "promo", "share me", null, new MobileImage("http://h/i.png", 200, 200),
				"", -1, "http://promo.example.com/p1", true, "p1", true);
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		PromotionWebViewActivity.startFrom(caller, promotion);
		PromotionWebViewActivity activity = Robolectric.buildActivity(PromotionWebViewActivity.class,
				shadowOf(caller).getNextStartedActivity()).setup().get();
		WebView page = (WebView) activity.findViewById(R.id.web_view);
		assertEquals("http://promo.example.com/p1", shadowOf(page).getLastLoadedUrl());

		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "wmmimi://secret?sid=42"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(SecretActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("wmmimi://secret?sid=42", opened.getDataString());
	}

	@Test
	public void promotionPageStaysOpenOnAJumpLinkWithoutItsUrl() throws Exception {
		MobilePromotion promotion = new MobilePromotion("p1", "promo", "share me", null, new MobileImage("http://h/i.png", 200, 200),
				"", -1, "http://promo.example.com/p1", true, "p1", true);
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		PromotionWebViewActivity.startFrom(caller, promotion);
		PromotionWebViewActivity activity = Robolectric.buildActivity(PromotionWebViewActivity.class,
				shadowOf(caller).getNextStartedActivity()).setup().get();
		WebView page = (WebView) activity.findViewById(R.id.web_view);

		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "wmmimi://common/jumpUrl"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void weixinPageClearsRedEnvelopesAndJumpsInside() throws Exception {
		StandIn.signIn();
		RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserService.class).checkAuthentication(true);
		final PreferencesHelper prefs = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(PreferencesHelper.class);
		prefs.savePrivate(3L, "unread_new_red_envelope_count");
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		WeixinPromotionWebViewActivity.startFrom(caller, "http://app.example.com/red_envelope/my");
		WebView page = (WebView) Robolectric.buildActivity(WeixinPromotionWebViewActivity.class,
				shadowOf(caller).getNextStartedActivity()).setup().get().findViewById(R.id.web_view);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(0L, (long) prefs.getPrivate(Long.class, "unread_new_red_envelope_count", -1L));
		assertEquals("http://app.example.com/red_envelope/my", shadowOf(page).getLastLoadedUrl());

		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"wmmimi://common/jumpUrl?isInterior=true&url=" + Uri.encode("http://app.example.com/red_envelope/open"));
		assertEquals("http://app.example.com/red_envelope/open", shadowOf(page).getLastLoadedUrl());
		assertEquals(HttpHelper.getExtraHeaders(), shadowOf(page).getLastAdditionalHttpHeaders());
	}

	/** The phone's contacts: Bob and Alice, each with one number. */
	public static void fakeContacts() {
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new QueryOnlyProvider() {
			@Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(columns);
				if (uri.getPath().startsWith("/contacts")) {
					c.addRow(new Object[] { "1", "Bob" });
					c.addRow(new Object[] { "2", "Alice" });
				} else {
					c.addRow(new Object[] { "1".equals(args[0]) ? "13900002222" : "13800001111" });
				}
				return c;
			}
		});
	}

	@Test
	public void anonymousLetterReceiverIsPickedFromContacts() throws Exception {
		StandIn.signIn();
		RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserService.class).checkAuthentication(true);
		fakeContacts();
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		AnonymousLetterReceiversActivity.startFrom(caller);
		ShadowActivity.IntentForResult opened = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(0x1d, opened.requestCode);
		final AnonymousLetterReceiversActivity activity = Robolectric.buildActivity(AnonymousLetterReceiversActivity.class,
				opened.intent).setup().get();
		StandIn.waitUntil(() -> activity.adapter != null && activity.adapter.getContacts().size() == 2);
		activity.adapter.getItemView(0, 0, null, null).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("Alice", result.getStringExtra("contactName"));
		assertEquals("13800001111", result.getStringExtra("contactPNO"));
		final FileHelper files = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(FileHelper.class);
		StandIn.waitUntil(() -> {
			try {
				return files.readPrivate("recent_contacts", new TypeReference<ArrayList<Contact>>() {
				}).size() == 1;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void contactsChosenAreHandedToTheInvitationText() throws Exception {
		StandIn.signIn();
		RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserService.class).checkAuthentication(true);
		fakeContacts();
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		new AnonymousShareController(caller).share();
		final ContactSelectionActivity activity = Robolectric.buildActivity(ContactSelectionActivity.class,
				shadowOf(caller).getNextStartedActivity()).setup().get();
		StandIn.waitUntil(() -> activity.adapter != null && activity.adapter.getContacts().size() == 2);
		CheckBox all = (CheckBox) activity.findViewById(R.id.select_all);
		all.setChecked(true);
		all.performClick();
		activity.findViewById(R.id.next_step).performClick();
		assertEquals(activity.getString(R.string.toast_none_selection), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity.adapter.getItemView(0, 0, null, null).performClick();
		assertTrue(((CheckBox) activity.adapter.getItemView(0, 0, null, null).findViewById(R.id.selection)).isChecked());
		assertFalse(((CheckBox) activity.adapter.getItemView(0, 1, null, null).findViewById(R.id.selection)).isChecked());
		activity.findViewById(R.id.next_step).performClick();
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(SmsEditActivity.class.getName(), sms.getComponent().getClassName());
		assertNotNull(sms.getStringExtra("pns"));
	}
}
