package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;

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

/** The secret screen, opened as the lists open it: its card, comments, likes, reports and removal reach the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SecretTest extends StandInTest {

	private String newSecret(String content) throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		return http.post("secret/create", Collections.<String, Object>singletonMap("content", content))
				.get("data").get("secret").get("id").asText();
	}

	private JsonNode detail(String sid) throws Exception {
		return http.get("secret", Collections.<String, Object>singletonMap("sid", sid)).get("data");
	}

	private SecretActivity open(String sid) throws Exception {
		final SecretActivity activity = Robolectric.buildActivity(SecretActivity.class,
				SecretActivity.createIntent(RuntimeEnvironment.getApplication(), sid, null, false)).setup().get();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.findViewById(R.id.loading).getVisibility() != View.VISIBLE
						&& activity.findViewById(R.id.edit_box).isEnabled();
			}
		});
		return activity;
	}

	@Test
	public void textSecretShowsItsCardOnItsBackground() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("content", "on a template");
		// as the publishing screen sends a secret without a picture
		params.put("bid", 3);
		String sid = http.post("secret/create", params).get("data").get("secret").get("id").asText();
		final SecretActivity activity = open(sid);

		StandIn.waitUntil(() -> SecretTestSupport.textShown(activity.getWindow().getDecorView(), "on a template"));
	}

	/** Opened while signed out, the screen sends the user to sign in and closes; its destroy must not crash. */
	@Test
	public void openedSignedOutClosesWithoutCrashing() throws Exception {
		ActivityController<SecretActivity> controller = Robolectric.buildActivity(SecretActivity.class,
				SecretActivity.createIntent(RuntimeEnvironment.getApplication(), "s1", null, false)).create();
		assertTrue(controller.get().isFinishing());
		controller.destroy();
	}

	@Test
	public void commentAndLikeReachTheServer() throws Exception {
		final String sid = newSecret("tell me");
		StandIn.signIn();
		users.checkAuthentication(true);
		SecretActivity activity = open(sid);

		// typed as the keyboard does (setText goes through the box's emoticon factory, which appends a space)
		((EditText) activity.findViewById(R.id.edit_box)).getText().append("a comment");
		activity.clickOnSend(null);
		activity.clickOnLikeSecret(null);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				JsonNode d = detail(sid);
				return d.get("comments").size() == 1 && d.get("secret").get("likedCounts").asInt() == 1;
			}
		});
		assertEquals("a comment", detail(sid).get("comments").get(0).get("content").asText());
		shadowOf(activity).clickMenuItem(R.id.action_share);
	}

	@Test
	public void reportFromTheMenuBlocksTheAuthor() throws Exception {
		final String sid = newSecret("rude words");
		StandIn.signIn();
		users.checkAuthentication(true);
		SecretActivity activity = open(sid);

		shadowOf(activity).clickMenuItem(R.id.action_report_block);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return http.get("feed/blocked", Collections.<String, Object>emptyMap()).toString().contains(sid);
			}
		});
	}

	/** The report-or-block choices offer blocking too; confirmed, the secret is blocked on the server. */
	@Test
	public void blockChosenFromTheMenuBlocksTheSecret() throws Exception {
		final String sid = newSecret("spam");
		StandIn.signIn();
		users.checkAuthentication(true);
		SecretActivity activity = open(sid);

		shadowOf(activity).clickMenuItem(R.id.action_report_block);
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(2, choices.getAdapter().getCount());
		assertEquals(activity.getResources().getStringArray(R.array.report_block_items)[1], choices.getAdapter().getItem(1).toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return http.get("feed/blocked", Collections.<String, Object>emptyMap()).toString().contains(sid);
			}
		});
	}

	@Test
	public void authorRemovesTheSecret() throws Exception {
		final String sid = newSecret("regrets");
		final SecretActivity activity = open(sid);

		shadowOf(activity).clickMenuItem(R.id.action_remove);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertTrue((result.getFlags() & SecretActivity.FLAG_SECRET_REMOVED) != 0);
		assertFalse(http.get("feeds", Collections.<String, Object>singletonMap("type", "FRIEND")).toString().contains(sid));
	}
}
