package com.qualeto.android.mimi.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.CircleTags;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.circle.SetOrgActivity;
import com.qualeto.android.mimi.ui.activities.circle.SetOrgGuideActivity;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.android.mimi.util.CacheUpgrader;
import com.qualeto.android.mimi.util.ThreadUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The new-user guide (friend circle steps, organization, circles to follow), circle tags and the data upgrade. */
@RunWith(RobolectricTestRunner.class)
public class EnableFriendCircleActivityTest {

	@After
	public void signOut() throws Exception {
		SecretTestSupport.settle();
		AppModels.getInstance().getUserService().logout();
	}

	@Test
	public void newUserSkippingTheFriendCircleGoesOnToTheOrganization() throws Exception {
		Intent main = SignIn.asNewUser("13900000041");
		assertTrue(main.getBooleanExtra("is_new_user", false));
		Robolectric.buildActivity(NavigationActivity.class, main).create();
		ActivityController<EnableFriendCircleActivity1> controller = Robolectric.buildActivity(EnableFriendCircleActivity1.class,
				SignIn.awaitStarted(EnableFriendCircleActivity1.class)).setup();
		EnableFriendCircleActivity1 friendCircle = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(friendCircle.isFinishing());
		// destroyed, it no longer listens for uploads (the broadcast manager outlives the test)
		controller.pause().stop().destroy();

		Robolectric.buildActivity(NavigationActivity.class, SignIn.awaitStarted(NavigationActivity.class)).create();
		SignIn.awaitStarted(SetOrgGuideActivity.class);
	}

	@Test
	public void uploadEndingWhileTheFriendCircleStepIsStoppedStillEndsIt() throws Exception {
		SignIn.as(SecretTestSupport.phone());
		ActivityController<EnableFriendCircleActivity1> controller = Robolectric.buildActivity(EnableFriendCircleActivity1.class,
				new Intent(RuntimeEnvironment.getApplication(), EnableFriendCircleActivity1.class)).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// the upload waits behind this until the user has switched away
		CompletableFuture<Void> away = new CompletableFuture<Void>();
		ThreadUtils.runInBackground(away::join);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		controller.pause().stop();
		away.complete(null);
		SecretTestSupport.waitFor(controller.get()::isFinishing);
		controller.destroy();
		SignIn.awaitStarted(NavigationActivity.class);
	}

	@Test
	public void organizationSearchedInTheGuideIsSet() throws Exception {
		SignIn.as(SecretTestSupport.phone());
		String cookie = AppModels.getInstance().getUserService().getAppUserInfo().getCookie();
		SetOrgGuideActivity guide = Robolectric.buildActivity(SetOrgGuideActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SetOrgGuideActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
		guide.findViewById(R.id.btn_set_org).performClick();
		assertTrue(guide.isFinishing());
		SetOrgActivity setOrg = Robolectric.buildActivity(SetOrgActivity.class, SignIn.awaitStarted(SetOrgActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// an empty box shows no clear button
		assertEquals(View.INVISIBLE, setOrg.findViewById(R.id.clear).getVisibility());
		// Enter on the keyboard ends the query with a newline: a full search
		((EditText) setOrg.findViewById(R.id.search_text)).setText("Qualeto\n");
		ListView list = (ListView) setOrg.findViewById(R.id.search_result_list);
		final View[] row = { null };
		SecretTestSupport.waitFor(() -> {
			for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
				row[0] = list.getAdapter().getView(i, null, list);
				// the row shows the type before the name, e.g. "公司 Qualeto"
				if (((TextView) row[0].findViewById(R.id.org)).getText().toString().trim().endsWith("Qualeto")) {
					return list.performItemClick(row[0], i, i);
				}
			}
			return false;
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SecretTestSupport.waitFor(setOrg::isFinishing);
		SignIn.awaitStarted(NavigationActivity.class);
		SecretTestSupport.settle();
		JsonNode profile = SecretTestSupport.get("user/profile", cookie).get("data").get("profile");
		assertEquals("Qualeto", profile.get("organizationV2").get("name").asText());
	}

	@Test
	public void friendCircleStepsUploadTheContactsAndGoOnToTheMainScreen() throws Exception {
		SignIn.as(SecretTestSupport.phone());
		ActivityController<EnableFriendCircleActivity> controller = Robolectric.buildActivity(EnableFriendCircleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EnableFriendCircleActivity.class)).setup();
		controller.get().findViewById(R.id.upload_contact).performClick();
		SecretTestSupport.waitFor(controller.get()::isFinishing);
		controller.pause().stop().destroy();
		assertTrue(AppModels.getInstance().getUserSettingsCache().isSkipEnableFriendCircleActivity());
		SignIn.awaitStarted(NavigationActivity.class);

		// The second variant uploads by itself as soon as it opens.
		ActivityController<EnableFriendCircleActivity2> auto = Robolectric.buildActivity(EnableFriendCircleActivity2.class,
				new Intent(RuntimeEnvironment.getApplication(), EnableFriendCircleActivity2.class)).setup();
		SecretTestSupport.waitFor(auto.get()::isFinishing);
		auto.pause().stop().destroy();
		SignIn.awaitStarted(NavigationActivity.class);
	}

	@Test
	public void uploadEndingWhileTheSecondVariantIsStoppedStillGoesOn() throws Exception {
		SignIn.as(SecretTestSupport.phone());
		// the upload waits behind this until the user has switched away
		CompletableFuture<Void> away = new CompletableFuture<Void>();
		ThreadUtils.runInBackground(away::join);
		ActivityController<EnableFriendCircleActivity2> controller = Robolectric.buildActivity(EnableFriendCircleActivity2.class,
				new Intent(RuntimeEnvironment.getApplication(), EnableFriendCircleActivity2.class)).setup();
		controller.pause().stop();
		away.complete(null);
		SecretTestSupport.waitFor(controller.get()::isFinishing);
		controller.destroy();
		SignIn.awaitStarted(NavigationActivity.class);
	}

	@Test
	public void newUsersCompletedUploadInTheSecondVariantGoesOnWithoutARetry() throws Exception {
		SignIn.asNewUser(SecretTestSupport.phone());
		ActivityController<EnableFriendCircleActivity2> controller = Robolectric.buildActivity(EnableFriendCircleActivity2.class,
				new Intent(RuntimeEnvironment.getApplication(), EnableFriendCircleActivity2.class)).setup();
		// runs on the upload's thread once the upload has sent its result
		CompletableFuture<Void> uploaded = new CompletableFuture<Void>();
		ThreadUtils.runInBackground(() -> uploaded.complete(null));
		uploaded.get();
		// the main clock stands still: a retry 5 s later would not end the screen here
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		SignIn.awaitStarted(NavigationActivity.class);
	}

	@Test
	public void circlePickedToFollowIsSubscribedAndTheGuideEnds() throws Exception {
		SignIn.as(SecretTestSupport.phone());
		String cookie = AppModels.getInstance().getUserService().getAppUserInfo().getCookie();
		FollowCircleActivity follow = Robolectric.buildActivity(FollowCircleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FollowCircleActivity.class)).setup().get();
		SecretTestSupport.shownIn((ListView) follow.findViewById(R.id.list_view), "Photography").performClick();
		SecretTestSupport.waitFor(() -> profileCircles(cookie).contains("Photography"));

		SecretTestSupport.settle();
		SecretTestSupport.textView(follow.getWindow().getDecorView(), "进入首页").performClick();
		assertTrue(follow.isFinishing());
		assertEquals("Photography", AppModels.getInstance().getUserService().getUserSettings().getProfile().getSubscribedCircles().get(0).getName());
		SignIn.awaitStarted(NavigationActivity.class);
	}

	private static String profileCircles(String cookie) throws Exception {
		JsonNode profile = SecretTestSupport.get("user/profile", cookie).get("data").get("profile");
		return profile.get("subscribedCircles").toString();
	}

	@Test
	public void circleTagOpensTheSecretsCarryingIt() throws Exception {
		SignIn.as(SecretTestSupport.phone());
		String cookie = AppModels.getInstance().getUserService().getAppUserInfo().getCookie();
		SecretTestSupport.secret(cookie, "New #Lenses for my camera");
		SecretTestSupport.secret(cookie, "Untagged picture");
		Circle circle = new Circle();
		circle.setId(SecretTestSupport.get("circle/search?keyword=Photography", cookie).get("data").get("circles").get(0).get("id").asText());
		circle.setName("Photography");
		CircleTags tags = new CircleTags();
		tags.setCircle(circle);
		tags.setTags(Collections.singletonList("Lenses"));
		Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
		CircleTagsActivity.start(feed, tags);

		CircleTagsActivity tagsScreen = Robolectric.buildActivity(CircleTagsActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) tagsScreen.findViewById(R.id.tags_grid);
		shadowOf(grid).performItemClick(0);
		TagSecretListActivity secrets = Robolectric.buildActivity(TagSecretListActivity.class,
				SignIn.awaitStarted(TagSecretListActivity.class)).setup().get();
		ListView list = (ListView) secrets.findViewById(R.id.list_view);
		SecretTestSupport.waitFor(() -> contents(list).contains("New #Lenses for my camera"));
		SecretTestSupport.settle();
		assertEquals(1, contents(list).size());
	}

	private static List<String> contents(ListView list) {
		List<String> contents = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Feed) {
				contents.add(((Feed) list.getAdapter().getItem(i)).getSecret().getContent());
			}
		}
		return contents;
	}

	@Test
	public void oldCacheIsUpgradedBeforeTheMainScreen() throws Exception {
		Intent main = SignIn.as(SecretTestSupport.phone());
		AppModels.getInstance().getUserSettingsCache().setCompleteUserGuide(true);
		AppModels.getInstance().getFileCache().setVersion(1);
		Robolectric.buildActivity(NavigationActivity.class, main).create();
		DataUpgradeActivity upgrade = Robolectric.buildActivity(DataUpgradeActivity.class,
				SignIn.awaitStarted(DataUpgradeActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		SecretTestSupport.waitFor(upgrade::isFinishing);
		assertTrue(!CacheUpgrader.needsUpgrade());
		SignIn.awaitStarted(NavigationActivity.class);
	}
}
