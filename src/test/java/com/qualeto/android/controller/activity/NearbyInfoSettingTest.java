package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.controller.adapter.NearbyUserListAdapter;
import com.qualeto.android.mimi.ui.activities.SignIn;
import com.qualeto.android.mimi.ui.activities.chat.KnockChatListActivity;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyUser;
import com.qualeto.stub.server.ChatStandIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The nearby profile set up before nearby users are shown, saved on the server stand-in; the nearby users screen. */
@RunWith(RobolectricTestRunner.class)
public class NearbyInfoSettingTest extends StandInTest {

	/** A new user signed in, with a nearby profile saved on the server stand-in; returns the user's id. */
	private String nearbyUser(String gender, String intro, boolean discoverable) throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("gender", gender);
		params.put("description", intro);
		params.put("discoverable", discoverable);
		http.post("nearby/user", params);
		return ChatStandIn.userId(users.getAppUserInfo().getPhoneNumber());
	}

	/** The nearby users screen as the nearby profile screen opens it, once it has listed its users. */
	private static NearbyUserListActivity openList() throws Exception {
		return openList(new Intent(RuntimeEnvironment.getApplication(), NearbyUserListActivity.class));
	}

	private static NearbyUserListActivity openList(Intent intent) throws Exception {
		final NearbyUserListActivity activity = Robolectric.buildActivity(NearbyUserListActivity.class, intent).setup().get();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// the screen answers RESULT_OK once a list has loaded (its adapter starts with an empty one)
				return shadowOf(activity).getResultCode() == Activity.RESULT_OK;
			}
		});
		return activity;
	}

	private static NearbyUserListAdapter adapter(NearbyUserListActivity activity) {
		return (NearbyUserListAdapter) ((ListView) activity.findViewById(R.id.list)).getAdapter();
	}

	@Test
	public void nearbyUsersAreListedFilteredAndOpenAChat() throws Exception {
		final String woman = nearbyUser("FEMALE", "reads books", true);
		nearbyUser("MALE", "plays chess", true);
		nearbyUser("MALE", "me", false);
		final NearbyUserListActivity activity = openList();
		assertTrue(adapter(activity).getNearbyUsers().size() >= 2);

		shadowOf(activity).clickMenuItem(R.id.action_female);
		final List<String> genders = new ArrayList<String>();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				genders.clear();
				for (MobileNearbyUser user : adapter(activity).getNearbyUsers()) {
					genders.add(user.getGender() + (woman.equals(user.getId()) ? " woman" : ""));
				}
				return genders.contains("FEMALE woman") && !genders.contains("MALE");
			}
		});

		ListView list = (ListView) activity.findViewById(R.id.list);
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals(SingleChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** Saves a male gender and an intro on the nearby profile screen; returns the screen it opens next. */
	private static Intent saveGender(NearbyInfoSettingActivity activity) throws Exception {
		activity.clickOnMale(null);
		((EditText) activity.findViewById(R.id.edit_box)).setText("likes hiking");
		shadowOf(activity).clickMenuItem(R.id.action_save);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Intent[] next = new Intent[1];
		StandIn.waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** A user signed up on the newer screens, without a gender, sets one from the knock list's nearby entry, then sees nearby users. */
	@Test
	public void userSignedUpOnTheNewerScreensSetsAGenderThenSeesNearbyUsersFromTheKnockList() throws Exception {
		String woman = nearbyUser("FEMALE", "reads books", true);
		SignIn.asNewUser(StandIn.newPhone());
		KnockChatListActivity knocks = Robolectric.buildActivity(KnockChatListActivity.class).setup().get();
		knocks.clickOnNearby(null);
		Intent setting = shadowOf(knocks).getNextStartedActivity();
		assertEquals(NearbyInfoSettingActivity.class.getName(), setting.getComponent().getClassName());
		Intent list = saveGender(Robolectric.buildActivity(NearbyInfoSettingActivity.class, setting).setup().get());
		assertEquals(NearbyUserListActivity.class.getName(), list.getComponent().getClassName());
		List<String> ids = new ArrayList<String>();
		for (MobileNearbyUser user : adapter(openList(list)).getNearbyUsers()) {
			ids.add(user.getId());
		}
		assertTrue(ids.contains(woman));
	}

	@Test
	public void nearbyUsersShowTheirKnockQuestionAndDistanceFromWhereTheyAre() throws Exception {
		final String woman = nearbyUser("FEMALE", "paints", true);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("knockQuestion", "Which colour?");
		http.post("nearby/user", params);
		// her list, asked for where the location stand-in puts everyone
		params.clear();
		params.put("lon", 116.3975);
		params.put("lat", 39.9087);
		http.get("nearby/users", params);
		nearbyUser("MALE", "looks", true);
		final NearbyUserListActivity activity = openList();
		final MobileNearbyUser[] her = new MobileNearbyUser[1];
		StandIn.waitUntil(() -> {
			for (MobileNearbyUser user : adapter(activity).getNearbyUsers()) {
				her[0] = woman.equals(user.getId()) ? user : her[0];
			}
			return her[0] != null;
		});
		assertEquals("0.0km", her[0].getDistance());
		assertEquals("Which colour?", her[0].getKnockQuestion());
	}

	@Test
	public void blockingMessagesHidesTheUser() throws Exception {
		nearbyUser("MALE", "quiet", true);
		final NearbyUserListActivity activity = openList();

		shadowOf(activity).clickMenuItem(R.id.action_block_message);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertFalse(http.get("settings", new HashMap<String, Object>()).get("data").get("nearbyEnabled").asBoolean());
	}

	@Test
	public void introEditedFromTheListIsSavedAndShown() throws Exception {
		nearbyUser("MALE", "old intro", false);
		NearbyUserListActivity list = openList();
		list.clickOnLoginUser(null);
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(NearbyUserIntroEditActivity.class.getName(), edit.getComponent().getClassName());

		final NearbyUserIntroEditActivity activity = Robolectric.buildActivity(NearbyUserIntroEditActivity.class, edit).setup().get();
		EditText intro = (EditText) activity.findViewById(R.id.edit_box);
		assertEquals("old intro", intro.getText().toString());
		intro.setText("new intro");
		shadowOf(activity).clickMenuItem(R.id.action_save);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertEquals("new intro", http.get("nearby/users", new HashMap<String, Object>()).get("data").get("loginUser")
				.get("description").asText());
		shadowOf(list).receiveResult(edit, Activity.RESULT_OK, null);
		assertTrue(((TextView) list.findViewById(R.id.intro)).getText().toString().endsWith("new intro"));
	}

	@Test
	public void genderAndIntroAreSavedThenNearbyUsersOpen() throws Exception {
		StandIn.signIn();

		final NearbyInfoSettingActivity activity = Robolectric.buildActivity(NearbyInfoSettingActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NearbyInfoSettingActivity.class)).setup().get();
		assertEquals(NearbyUserListActivity.class.getName(), saveGender(activity).getComponent().getClassName());
		JsonNode loginUser = http.get("nearby/users", new HashMap<String, Object>()).get("data").get("loginUser");
		assertEquals("likes hiking", loginUser.get("description").asText());
		assertEquals("MALE", loginUser.get("gender").asText());
	}
}
