package com.qualeto.android.mimi.ui.activities.secret;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.activities.SignIn;
import com.qualeto.android.mimi.ui.activities.publish.PublishSecretActivity;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.stub.server.ChatStandIn;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Secrets against the server stand-in: a secret's detail and commenting, publishing, the home feed. */
@RunWith(RobolectricTestRunner.class)
public class SecretScreensTest {
	private Intent main;
	private String server;
	private String[] author;

	@Before
	public void setUp() throws Exception {
		main = SignIn.as(phone());
		server = System.getProperty("mimi.server");
		author = ChatStandIn.addUser(phone(), "author");
	}

	@Test
	public void detailShowsTheSecretAndItsComments() throws Exception {
		post("organization/apply", author[1], "name", "Org " + phone());
		String sid = post("secret/create", author[1], "content", "A secret with comments", "type", "ORGANIZATION").get("secret").get("id").asText();
		post("comment/create", author[1], "sid", sid, "content", "First comment", "anonymous", "true");

		final SecretActivity activity = open(sid);
		waitFor(() -> textShown(activity.getWindow().getDecorView(), "First comment"));
		assertTrue(textShown(activity.getWindow().getDecorView(), "A secret with comments"));
	}

	@Test
	public void commentTypedAndSentIsStoredOnTheSecret() throws Exception {
		post("organization/apply", author[1], "name", "Org " + phone());
		final String sid = post("secret/create", author[1], "content", "A secret to comment on", "type", "ORGANIZATION").get("secret").get("id").asText();
		SecretActivity activity = open(sid);
		waitFor(() -> activity.findViewById(R.id.edit_box).isEnabled());

		((EditText) activity.findViewById(R.id.edit_box)).setText("Nice one");
		activity.clickOnSend(activity.findViewById(R.id.send));
		waitFor(() -> get("secret?sid=" + sid, author[1]).get("comments").toString().contains("Nice one"));
	}

	@Test
	public void publishedSecretReachesTheServer() throws Exception {
		Intent intent = PublishSecretActivity.newIntentWithGuidance(RuntimeEnvironment.getApplication(), null, null, FeedType.CIRCLE)
				.putExtra("circleId", crowd("Running"));
		PublishSecretActivity activity = Robolectric.buildActivity(PublishSecretActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.secret_content)).setText("My first secret");
		activity.onItemSelected(new ActionMenuItem("publishSecret", 0, "publish"));
		waitFor(() -> activity.isFinishing());
		assertTrue(get("feeds", author[1]).toString().contains("My first secret"));
	}

	@Test
	public void homeFeedRefreshShowsANewSecret() throws Exception {
		AppModels.getInstance().getUserSettingsCache().setCompleteUserGuide(true);
		NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, main).setup().get();
		waitFor(() -> navigation.getFeedFragment() != null && navigation.getFeedFragment().getView() != null);
		post("secret/create", author[1], "content", "Fresh from the crowd", "circleId", crowd("Photography"));

		navigation.getFeedFragment().handleFeedAction(1);
		waitFor(() -> textShown(navigation.getWindow().getDecorView(), "Fresh from the crowd"));
	}

	/** A crowd circle of the stand-in, by name. */
	private String crowd(String name) throws Exception {
		return get("circle/search?keyword=" + name, author[1]).get("circles").get(0).get("id").asText();
	}

	private SecretActivity open(String sid) {
		Intent intent = SecretActivity.buildIntent(RuntimeEnvironment.getApplication(), sid, FeedType.ALL, false);
		return Robolectric.buildActivity(SecretActivity.class, intent).setup().get();
	}

	static String phone() {
		return "139" + String.valueOf(System.nanoTime() % 100000000L + 100000000L).substring(1);
	}

	static boolean textShown(View view, String text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (textShown(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the main looper until the condition holds (the app's requests answer on other threads). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}

	JsonNode post(String path, String cookie, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server + "app/" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", cookie);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		return read(c);
	}

	JsonNode get(String pathAndQuery, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server + "app/" + pathAndQuery).openConnection();
		c.setRequestProperty("Cookie", cookie);
		return read(c);
	}

	private static JsonNode read(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			return new ObjectMapper().readTree(in).get("data");
		}
	}
}
