package com.qualeto.android.mimi.models.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.Gender;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.task.ProfileUpdateRequest;
import com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport;
import com.qualeto.android.mimi.util.UserProfileLoader;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The signed-in user's profile: saved on the server through ProfileUpdateRequest, loaded back into the user settings. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
	private static int users;
	private Activity activity;

	@Before
	public void signIn() throws Exception {
		String phone = "1390000" + (1000 + ++users);
		ChatTestSupport.login(phone, ChatTestSupport.startAs(phone, "me"));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void signOut() {
		AppModels.getInstance().getUserService().logout();
	}

	@Test
	public void savedGenderIsLoadedBackIntoTheUserSettings() throws Exception {
		final boolean[] saved = new boolean[1];
		new ProfileUpdateRequest(activity) {
			@Override
			protected void onPayload(com.fasterxml.jackson.databind.JsonNode payload, com.fasterxml.jackson.databind.JsonNode extras) {
				super.onPayload(payload, extras);
				saved[0] = true;
			}
		}.update(Gender.FEMALE, null, null);
		ChatTestSupport.waitFor(() -> saved[0]);
		PreferenceFlag flag = new PreferenceFlag();
		assertTrue("the profile is marked out of date", flag.get());

		UserProfile profile = load();

		assertEquals(Gender.FEMALE, profile.getGender());
		UserService.UserSettings settings = AppModels.getInstance().getUserService().getUserSettings();
		assertEquals(Gender.FEMALE, settings.getProfile().getGender());
		assertTrue(settings.getPrivilege().isCanSendChatMessage());
		assertFalse("a fresh load clears the flag", flag.get());
	}

	@Test
	public void genderSetTwiceIsRefusedWithTheServersMessage() throws Exception {
		final int[] answers = new int[1];
		class Update extends ProfileUpdateRequest {
			Update() {
				super(activity);
			}

			@Override
			protected void onPayload(com.fasterxml.jackson.databind.JsonNode payload, com.fasterxml.jackson.databind.JsonNode extras) {
				answers[0]++;
			}

			@Override
			protected void onServerMessage(int statusCode, int errorCode, String serverMsg) {
				super.onServerMessage(statusCode, errorCode, serverMsg);
				answers[0]++;
			}
		}
		new Update().update(Gender.MALE, null, null);
		ChatTestSupport.waitFor(() -> answers[0] == 1);
		new Update().update(Gender.FEMALE, null, null);
		ChatTestSupport.waitFor(() -> answers[0] == 2);

		assertEquals("the gender is set already", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		assertEquals(Gender.MALE, load().getGender());
	}

	/** Loads the profile as the screens do before an action that needs the privilege. */
	private UserProfile load() throws Exception {
		final AtomicReference<UserProfile> loaded = new AtomicReference<UserProfile>();
		UserProfileLoader.getInstance().requireProfileAndPrivilege(activity, new UserProfileLoader.UserProfileCallback() {
			@Override
			public void onProfileReady(UserProfile profile, UserPrivilege privilege) {
				loaded.set(profile);
			}
		}, true);
		ChatTestSupport.waitFor(() -> loaded.get() != null);
		return loaded.get();
	}

	/** The "update_profile" flag of the user's preferences, which the main screen watches. */
	private static class PreferenceFlag {
		boolean get() {
			return AppModels.getInstance().getPreferenceStore().getUserValue(Boolean.TYPE, "update_profile", false);
		}
	}
}
