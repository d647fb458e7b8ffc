package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.SignIn;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Utils;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

/** The invitation screen loads the user's friend count from the server stand-in and shows it. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest extends StandInTest {

	@Test
	@Config(qualifiers = "h800dp")
	public void friendCountComesFromTheServer() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		String friend = users.getAppUserInfo().getPhoneNumber();
		StandIn.signIn();
		users.checkAuthentication(true);
		http.post("friend/add", Collections.<String, Object>singletonMap("pno", friend));
		final PreferencesHelper prefs = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(PreferencesHelper.class);

		final InviteActivity activity = Robolectric.buildActivity(InviteActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), InviteActivity.class)).setup().get();
		final TextView count = (TextView) activity.findViewById(R.id.friends_count);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return prefs.getPrivate(int.class, "friendCount", 0) == 1;
			}
		});
		assertEquals(Utils.getFriendCountDesc(activity, 1), count.getText().toString());
		// the gap before the contacts' rows is the header's 8dp, so those rows show on a phone's screen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ViewGroup list = (ViewGroup) activity.findViewById(R.id.invite_list);
		View last = list.getChildAt(list.getChildCount() - 1);
		assertTrue(last.getHeight() > 0 && last.getBottom() <= list.getHeight());
	}

	/** A friend link opened while the invitation screen is already running adds the friend too. */
	@Test
	public void friendLinkOnTheRunningScreenAddsTheFriend() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		String friend = users.getAppUserInfo().getPhoneNumber();
		StandIn.signIn();
		users.checkAuthentication(true);
		final PreferencesHelper prefs = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(PreferencesHelper.class);
		ActivityController<InviteActivity> invite = Robolectric.buildActivity(InviteActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), InviteActivity.class)).setup();
		StandIn.settle();
		invite.newIntent(new Intent(RuntimeEnvironment.getApplication(), InviteActivity.class)
				.setData(Uri.parse("wmmimi://friend?pno=" + friend + "&snsType=WEIXIN")));
		StandIn.waitUntil(() -> prefs.getPrivate(int.class, "friendCount", 0) == 1);
	}

	@Test
	public void smsInvitationIsSentAndLeadsHome() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		// the numbers as the contact selection hands them on
		SmsEditActivity sms = Robolectric.buildActivity(SmsEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				SmsEditActivity.class).putExtra("pns", Utils.encrypt("[\"13900000001\"]", (byte) 1))).setup().get();
		((EditText) sms.findViewById(R.id.sms_invitation_content)).setText("come and try it");
		((EditText) sms.findViewById(R.id.sms_invitation_sign)).setText("Lin");
		shadowOf(sms).clickMenuItem(R.id.action_send);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		assertEquals(NavigationActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(sms.getString(R.string.toast_sms_invitation_send_success),
				((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		StandIn.progressGone();
	}

	/** A signs out from the older settings, E signs in on the newer screens: E's invitation carries E's phone number, not A's. */
	@Test
	public void nextAccountInvitesWithItsOwnPhoneNumber() throws Exception {
		final PreferencesHelper prefs = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(PreferencesHelper.class);
		SignIn.as(StandIn.newPhone());
		Robolectric.buildActivity(InviteActivity.class, new Intent(RuntimeEnvironment.getApplication(), InviteActivity.class)).setup();
		StandIn.waitUntil(() -> prefs.getPrivate(String.class, "phoneNumber", null) != null);
		SignIn.outFromOlderSettings();

		String next = StandIn.newPhone();
		SignIn.as(next);
		Robolectric.buildActivity(InviteActivity.class, new Intent(RuntimeEnvironment.getApplication(), InviteActivity.class)).setup();
		StandIn.settle();
		assertEquals(next, prefs.getPrivate(String.class, "phoneNumber", null));
	}
}
