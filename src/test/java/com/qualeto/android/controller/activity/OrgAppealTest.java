package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.SignIn;
import com.qualeto.android.mimi.ui.widgets.TitleItemView;
import com.qualeto.android.model.domain.GenderType;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;
import com.qualeto.stub.server.ChatStandIn;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Organisations chosen on the older organisation screens and appeals sent, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrgAppealTest extends StandInTest {

	/** A school that another user set up, then a new user signed in. */
	private String newSchool(String name) throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", name);
		params.put("type", "SCHOOL");
		String id = http.post("organization/apply", params).get("data").get("organization").get("id").asText();
		StandIn.signIn();
		users.checkAuthentication(true);
		return id;
	}

	/** Chooses "school", searches the name and taps the first result, as the user does. */
	private void pick(OrgInfoActivity activity, String name) throws Exception {
		activity.findViewById(R.id.school_cb).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((SearchView) activity.findViewById(R.id.search_view)).setQuery(name, true);
		final ListView list = (ListView) activity.findViewById(R.id.search_result_list);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() > 1;
			}
		});
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
	}

	private String userId() throws Exception {
		return ChatStandIn.userId(users.getAppUserInfo().getPhoneNumber());
	}

	@Test
	public void schoolChosenIsSetOnTheServer() throws Exception {
		String name = "School " + System.nanoTime();
		final String orgId = newSchool(name);
		final OrgInfoActivity activity = Robolectric.buildActivity(OrgInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OrgInfoActivity.class)).setup().get();
		pick(activity, name);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(orgId, ((MobileOrganization) shadowOf(activity).getResultIntent().getSerializableExtra("org")).getId());
		assertEquals(orgId, http.get("user/profile", Collections.<String, Object>emptyMap()).get("data").get("profile")
				.get("organization").get("id").asText());
	}

	@Test
	public void selectedOrgIsReturnedWithoutBeingSet() throws Exception {
		String name = "School " + System.nanoTime();
		String orgId = newSchool(name);
		SelectOrgActivity activity = Robolectric.buildActivity(SelectOrgActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SelectOrgActivity.class)).setup().get();
		pick(activity, name);

		assertTrue(activity.isFinishing());
		assertEquals(orgId, ((MobileOrganization) shadowOf(activity).getResultIntent().getSerializableExtra("org")).getId());
		assertTrue(http.get("user/profile", Collections.<String, Object>emptyMap()).get("data").get("profile")
				.path("organization").path("id").isMissingNode());
	}

	@Test
	public void reselectedOrgIsAppealed() throws Exception {
		String name = "School " + System.nanoTime();
		final String orgId = newSchool(name);
		ReselectOrgActivity reselect = Robolectric.buildActivity(ReselectOrgActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ReselectOrgActivity.class)).setup().get();
		pick(reselect, name);
		Intent appealIntent = shadowOf(reselect).getNextStartedActivity();
		assertEquals(AppealOrganizationActivity.class.getName(), appealIntent.getComponent().getClassName());

		final AppealOrganizationActivity appeal = Robolectric.buildActivity(AppealOrganizationActivity.class, appealIntent)
				.setup().get();
		((EditText) appeal.findViewById(R.id.edit_box)).setText("I moved schools");
		shadowOf(appeal).clickMenuItem(R.id.action_send_feedback);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return appeal.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(appeal).getResultCode());
		assertTrue(ChatStandIn.reportsBy(userId()).contains("appeal/organization " + orgId + " I moved schools"));

		shadowOf(reselect).receiveResult(appealIntent, Activity.RESULT_OK, shadowOf(appeal).getResultIntent());
		assertTrue(reselect.isFinishing());
	}

	@Test
	public void genderAppealReachesTheServer() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		final AppealGenderActivity activity = Robolectric.buildActivity(AppealGenderActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AppealGenderActivity.class)
						.putExtra("gender", GenderType.FEMALE)).setup().get();
		((EditText) activity.findViewById(R.id.edit_box)).setText("picked the wrong one");
		shadowOf(activity).clickMenuItem(R.id.action_send_feedback);

		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertTrue(ChatStandIn.reportsBy(userId()).contains("appeal/gender FEMALE picked the wrong one"));
	}

	/** Taps a profile row's appeal icon and confirms the appeal once the server stand-in allows it; returns the screen opened. */
	private Intent appealFrom(UserProfileActivity profile, int row) throws Exception {
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		profile.findViewById(row).findViewById(R.id.image).performClick();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				return latest != before && latest.isShowing() && !(latest instanceof ProgressDialog);
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(profile).getNextStartedActivity();
	}

	@Test
	public void profileAppealsOpenTheAppealScreens() throws Exception {
		final String name = "School " + System.nanoTime();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("organizationId", newSchool(name));
		params.put("gender", "FEMALE");
		http.post("user/profile", params);
		final UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)).setup().get();
		// The rows' appeal icons show from the start but answer taps only once the profile has loaded
		// and its values show.
		final TitleItemView org = (TitleItemView) profile.findViewById(R.id.item_org);
		final TitleItemView genderRow = (TitleItemView) profile.findViewById(R.id.item_gender);
		StandIn.waitUntil(() -> name.equals(org.getValue())
				&& profile.getString(R.string.user_gender_female).equals(genderRow.getValue()));

		assertEquals(ReselectOrgActivity.class.getName(), appealFrom(profile, R.id.item_org).getComponent().getClassName());
		Intent gender = appealFrom(profile, R.id.item_gender);
		assertEquals(AppealGenderActivity.class.getName(), gender.getComponent().getClassName());
		assertEquals(GenderType.MALE, gender.getSerializableExtra("gender"));
	}

	/** The profile as the server stand-in keeps it. */
	private com.fasterxml.jackson.databind.JsonNode profile() throws Exception {
		return http.get("user/profile", Collections.<String, Object>emptyMap()).get("data").get("profile");
	}

	@Test
	public void genderChosenOnlyIsSavedAndReturned() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		UserProfileActivity.startFromSetGender(caller);
		final UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class,
				shadowOf(caller).getNextStartedActivity()).setup().get();
		((ViewGroup) activity.findViewById(R.id.permission_items_group)).getChildAt(3).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		StandIn.waitUntil(() -> activity.isFinishing());
		StandIn.settle();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("FEMALE", profile().get("gender").asText());
	}

	@Test
	public void descriptionEditedIsSaved() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		UserProfileActivity.startFrom(caller);
		final UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class,
				shadowOf(caller).getNextStartedActivity()).setup().get();
		activity.findViewById(R.id.item_desc).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(R.id.edit_box)).setText("likes tea");
		shadowOf(activity).clickMenuItem(R.id.action_save);

		final TitleItemView value = (TitleItemView) activity.findViewById(R.id.item_desc);
		StandIn.waitUntil(() -> "likes tea".equals(value.getValue()));
		StandIn.settle();
		assertEquals("likes tea", profile().get("description").asText());
	}

	@Test
	public void descriptionEditIsKeptWhenTheAppIsLeftBriefly() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		ActivityController<UserProfileActivity> screen = Robolectric.buildActivity(UserProfileActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)).setup();
		screen.get().findViewById(R.id.item_desc).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) screen.get().findViewById(R.id.edit_box)).setText("likes tea");
		shadowOf(screen.get()).clickMenuItem(R.id.action_save);
		final TitleItemView value = (TitleItemView) screen.get().findViewById(R.id.item_desc);
		StandIn.waitUntil(() -> "likes tea".equals(value.getValue()));
		StandIn.settle();
		screen.get().findViewById(R.id.item_desc).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		EditText box = (EditText) screen.get().findViewById(R.id.edit_box);
		assertEquals("likes tea", box.getText().toString());
		box.setText("likes coffee");
		screen.pause().stop().restart().start().resume();
		assertEquals("likes coffee", box.getText().toString());
		screen.get().onBackPressed();
		screen.get().findViewById(R.id.item_desc).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("unsaved edits are not shown again", "likes tea", ((EditText) screen.get().findViewById(R.id.edit_box)).getText().toString());
	}

	/** For a user signed in on the newer screens, the settings' profile row opens the profile with its gender and school. */
	@Test
	public void profileFromTheSettingsOfAUserSignedInOnTheNewerScreens() throws Exception {
		SignIn.as(StandIn.newPhone());
		users.checkAuthentication(true);
		final String name = "School " + System.nanoTime();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", name);
		params.put("type", "SCHOOL");
		http.post("organization/apply", params);
		http.post("user/profile", Collections.<String, Object>singletonMap("gender", "FEMALE"));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
		settings.findViewById(R.id.user_profile_setting).performClick();
		UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		final TitleItemView org = (TitleItemView) activity.findViewById(R.id.item_org);
		StandIn.waitUntil(() -> name.equals(org.getValue()));
		assertEquals(activity.getString(R.string.school), org.getTitle());
		assertEquals(activity.getString(R.string.user_gender_female), ((TitleItemView) activity.findViewById(R.id.item_gender)).getValue());
	}
}
