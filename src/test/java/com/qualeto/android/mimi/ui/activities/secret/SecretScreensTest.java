package com.qualeto.android.mimi.ui.activities.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.Image;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.secret.Comment;
import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.models.entities.secret.Feed.FeedItemType;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.Promotion;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.entities.survey.Survey;
import com.qualeto.android.mimi.models.entities.survey.SurveyOption;
import com.qualeto.android.mimi.task.UserProfileTask;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.activities.NotificationActivity;
import com.qualeto.android.mimi.ui.activities.SignIn;
import com.qualeto.android.mimi.ui.activities.TagSecretListActivity;
import com.qualeto.android.mimi.ui.activities.chat.GroupChatSquareActivity;
import com.qualeto.android.mimi.ui.activities.publish.PublishSecretActivity;
import com.qualeto.android.mimi.ui.activities.publish.PublishSurveyActivity;
import com.qualeto.android.mimi.ui.apdaters.secret.FeedListAdapter;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.android.mimi.ui.widgets.feed.SurveyCardView;
import com.qualeto.android.mimi.ui.widgets.secret.SecretCardView;
import com.qualeto.stub.server.ChatStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Secrets against the server stand-in: detail and commenting, publishing (text, image, survey), the home, circle, hot, organisation and tag feeds. */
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

	@After
	public void tearDown() throws Exception {
		SecretTestSupport.settle();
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
	public void commentsTypedAndSentAreStoredOnTheSecretAndShownOnce() throws Exception {
		post("organization/apply", author[1], "name", "Org " + phone());
		final String sid = post("secret/create", author[1], "content", "A secret to comment on", "type", "ORGANIZATION").get("secret").get("id").asText();
		SecretActivity activity = open(sid);
		waitFor(() -> activity.findViewById(R.id.edit_box).isEnabled());

		for (String text : new String[] { "Nice one", "Another one" }) {
			((EditText) activity.findViewById(R.id.edit_box)).setText(text);
			activity.clickOnSend(activity.findViewById(R.id.send));
			waitFor(() -> get("secret?sid=" + sid, author[1]).get("comments").toString().contains(text));
			SecretTestSupport.settle();
		}
		List<String> shown = new ArrayList<String>();
		for (int section = 0; section < activity.commentAdapter.getSectionCount(); section++) {
			for (int i = 0; i < activity.commentAdapter.getCountForSection(section); i++) {
				Object item = activity.commentAdapter.getItem(section, i);
				if (item instanceof Comment) {
					shown.add(((Comment) item).getContent().trim());
				}
			}
		}
		assertEquals(shown.toString(), 2, shown.size());
		assertTrue(shown.toString(), shown.contains("Nice one") && shown.contains("Another one"));
	}

	@Test
	public void detailPagesOnToLaterCommentsFromItsLoadMoreRow() throws Exception {
		String me = AppModels.getInstance().getUserService().getAppUserInfo().getCookie();
		String sid = SecretTestSupport.secret(me, "A secret with a page of comments");
		for (int i = 1; i <= 21; i++) {
			post("comment/create", me, "sid", sid, "content", "Comment " + i);
		}
		SecretActivity activity = open(sid);
		waitFor(() -> laidOut(activity.listView) && commentCount(activity) == 20);
		SecretTestSupport.settle();
		activity.listView.setSelection(activity.listView.getCount() - 1);
		laidOut(activity.listView);
		activity.listView.findViewById(R.id.load_more).performClick();
		waitFor(() -> laidOut(activity.listView) && commentCount(activity) == 21);
	}

	@Test
	public void secretOpenedFromANotificationRowLoadsEarlierCommentsFromItsLoadMoreRow() throws Exception {
		String me = AppModels.getInstance().getUserService().getAppUserInfo().getCookie();
		String sid = SecretTestSupport.secret(me, "A secret with many comments");
		for (int i = 1; i <= 20; i++) {
			post("comment/create", me, "sid", sid, "content", "Comment " + i);
		}
		post("comment/create", author[1], "sid", sid, "content", "The newest comment");
		Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
		NotificationActivity.start(feed, true);
		NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) notifications.findViewById(R.id.list);
		waitFor(() -> laidOut(rows) && SecretTestSupport.textView(rows, "A secret with many comments") != null);
		View row = SecretTestSupport.textView(rows, "A secret with many comments");
		while (row.getTag(R.id.item_tag) == null) {
			row = (View) row.getParent();
		}
		row.performClick();

		SecretActivity activity = Robolectric.buildActivity(SecretActivity.class, shadowOf(notifications).getNextStartedActivity()).setup().get();
		String title = activity.getString(R.string.load_more_title_prev);
		waitFor(() -> laidOut(activity.listView) && textShown(activity.listView, "The newest comment") && textShown(activity.listView, title));
		// a secret opened on its own (no feed colour) reads dark on its white card
		assertEquals(Color.WHITE, ((ColorDrawable) activity.headerView.findViewById(R.id.container).getBackground()).getColor());
		assertTrue(Color.red(SecretTestSupport.textView(activity.listView, "A secret with many comments").getCurrentTextColor()) < 0x80);
		activity.listView.findViewById(R.id.load_more).performClick();
		waitFor(() -> laidOut(activity.listView) && commentCount(activity) == 21);
		assertFalse(textShown(activity.listView, title));
	}

	/** A secret's notification row shows its comments below the secret's text and count, and below its picture, not over them
	 * (drawn natively: Robolectric's legacy text is taller than the 60dp picture). */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void notificationRowsShowTheirCommentsBelowTheirTextAndPicture() throws Exception {
		String me = AppModels.getInstance().getUserService().getAppUserInfo().getCookie();
		// a text secret carries its background template, as the publish screen sends it
		String[] sids = { post("secret/create", me, "content", "A text secret", "circleId", crowd("Photography"), "bid", "3").get("secret").get("id").asText(),
				pictureSecret("A picture secret", crowd("Photography")) };
		for (String sid : sids) {
			post("comment/create", author[1], "sid", sid, "content", "First reply");
			post("comment/create", author[1], "sid", sid, "content", "Second reply");
		}
		Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
		NotificationActivity.start(feed, true);
		NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) notifications.findViewById(R.id.list);
		waitFor(() -> laidOut(rows) && textShown(rows, "A text secret") && textShown(rows, "A picture secret"));
		for (String text : new String[] { "A text secret", "A picture secret" }) {
			View row = SecretTestSupport.textView(rows, text);
			while (row.getTag(R.id.item_tag) == null) {
				row = (View) row.getParent();
			}
			View image = row.findViewById(R.id.secret_vertical_item_image_container);
			assertEquals(text, text.equals("A picture secret"), image.isShown());
			View info = row.findViewById(R.id.secret_vertical_item_info);
			assertTrue(info.isShown() && info.getBottom() > 0);
			int comments = top(row.findViewById(R.id.notification_comment_list));
			assertTrue(text, comments >= top(info) + info.getHeight() && comments >= top(image) + image.getHeight());
		}
	}

	/** A text secret published with its template shows no picture on its feed card or its screen's header; a picture secret's
	 * header shows its picture in the picture's own ratio (2:1). */
	@Test
	public void textSecretsShowNoPictureAndPicturesKeepTheirRatio() throws Exception {
		String me = AppModels.getInstance().getUserService().getAppUserInfo().getCookie();
		String text = post("secret/create", me, "content", "A template secret", "circleId", crowd("Running"), "bid", "3").get("secret").get("id").asText();
		String wide = pictureSecret("A wide picture", crowd("Running"));
		SecretFeedsFragment feeds = feeds(FeedType.CIRCLE, new Circle(crowd("Running"), "Running"));
		waitFor(() -> feedIds(feeds).contains(text));
		assertFalse(card(feeds, text).findViewById(R.id.image_container).getVisibility() == View.VISIBLE);
		for (String[] secret : new String[][] { { text, "A template secret" }, { wide, "A wide picture" } }) {
			SecretActivity activity = open(secret[0]);
			waitFor(() -> laidOut(activity.listView) && textShown(activity.listView, secret[1]));
			View image = activity.headerView.findViewById(R.id.image_container);
			ViewGroup.LayoutParams size = image.findViewById(R.id.image).getLayoutParams();
			assertTrue(secret[1], secret[0] == text ? !image.isShown() : image.isShown() && Math.abs(size.width - 2 * size.height) <= 1);
		}
	}

	private static int top(View view) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return location[1];
	}

	/** The notification list has no next page to load: scrolled to its end, its footer shows no loading. */
	@Test
	public void notificationListScrolledToItsEndShowsNoLoading() throws Exception {
		String me = AppModels.getInstance().getUserService().getAppUserInfo().getCookie();
		post("comment/create", author[1], "sid", SecretTestSupport.secret(me, "A secret to scroll past"), "content", "A reply");
		Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
		NotificationActivity.start(feed, true);
		NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) notifications.findViewById(R.id.list);
		waitFor(() -> textShown(rows, "A secret to scroll past"));
		SecretTestSupport.dragToEnd(rows);
		SecretTestSupport.settle();
		assertFalse(rows.findViewById(R.id.xlist_view_footer_progressbar).isShown());
	}

	private static int commentCount(SecretActivity activity) {
		int count = 0;
		for (int section = 0; section < activity.commentAdapter.getSectionCount(); section++) {
			for (int i = 0; i < activity.commentAdapter.getCountForSection(section); i++) {
				count += activity.commentAdapter.getItem(section, i) instanceof Comment ? 1 : 0;
			}
		}
		return count;
	}

	private static boolean laidOut(ListView list) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 3200);
		return true;
	}

	@Test
	public void secretPublishedFromTheMainScreenShowsInItsFeed() throws Exception {
		post("secret/create", author[1], "content", "Already there", "circleId", crowd("Photography"));
		AppModels.getInstance().getUserSettingsCache().setCompleteUserGuide(true);
		NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, main).setup().get();
		waitFor(() -> navigation.getFeedFragment() != null && textShown(navigation.getWindow().getDecorView(), "Already there"));
		SecretTestSupport.settle();
		PublishSecretActivity.startWithGuidance(navigation, null, null, null, FeedType.FRIEND);
		ShadowActivity.IntentForResult request = shadowOf(navigation).getNextStartedActivityForResult();
		PublishSecretActivity activity = Robolectric.buildActivity(PublishSecretActivity.class, request.intent).setup().get();
		((EditText) activity.findViewById(R.id.secret_content)).setText("My first secret");
		activity.onItemSelected(new ActionMenuItem("publishSecret", 0, "publish"));
		waitFor(() -> activity.isFinishing());
		shadowOf(navigation).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		waitFor(() -> textShown(navigation.getWindow().getDecorView(), "My first secret"));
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

	@Test
	public void homeFeedPromotionsOpenTheirPages() throws Exception {
		// promotions stand between two secrets, near their position
		for (int i = 0; i < 8; i++) {
			post("secret/create", author[1], "content", "Around the sale " + i, "circleId", crowd("Photography"));
		}
		post("admin/promotion", "", "content", "Spring sale", "url", server + "spring", "shareable", "true", "displayPosition", "1");
		post("admin/promotion", "", "content", "Summer fair", "url", server + "summer", "displayPosition", "5");
		AppModels.getInstance().getUserSettingsCache().setCompleteUserGuide(true);
		NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, main).setup().get();
		waitFor(() -> navigation.getFeedFragment() != null && feedCard(navigation, FeedItemType.PROMOTION, "Summer fair") != null);

		feedCard(navigation, FeedItemType.PROMOTION, "Spring sale").performClick();
		assertEquals(com.qualeto.android.mimi.ui.activities.webview.PromotionWebViewActivity.class.getName(),
				shadowOf(navigation).getNextStartedActivity().getComponent().getClassName());
		feedCard(navigation, FeedItemType.PROMOTION, "Summer fair").performClick();
		assertEquals(com.qualeto.android.mimi.ui.activities.webview.WeixinPromotionWebViewActivity.class.getName(),
				shadowOf(navigation).getNextStartedActivity().getComponent().getClassName());
	}

	/** A guidance card added through the stand-in's admin path shows on a new user's home feed, and in their beginner questions. */
	@Test
	public void homeFeedShowsAGuidanceCard() throws Exception {
		for (int i = 0; i < 4; i++) {
			post("secret/create", author[1], "content", "Around the guidance " + i, "circleId", crowd("Photography"));
		}
		post("admin/guidance", "", "content", "What do you never tell your friends?", "displayPosition", "1");
		AppModels.getInstance().getUserSettingsCache().setCompleteUserGuide(true);
		NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, main.putExtra("is_new_user", true)).setup().get();
		waitFor(() -> navigation.getFeedFragment() != null
				&& feedCard(navigation, FeedItemType.GUIDANCE, "What do you never tell your friends?") != null);
		waitFor(() -> navigation.findViewById(R.id.beginner_post_secret_guidance) != null);
	}

	/** A new user's overlay asks for a first question; its icon opens the beginner questions, where the answer to one fills the box and is
	 * published with its guidance. The guidance stands far down the home feed, after those of other tests. */
	@Test
	public void beginnerQuestionAnsweredIsPublishedWithItsGuidance() throws Exception {
		String ask = "#Who do you miss, " + phone() + "?#";
		String guidance = post("admin/guidance", "", "content", ask.replace("#", ""), "displayPosition", "40").get("id").asText();
		PublishSecretActivity publish = publishFromBeginnerOverlay();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView question = (TextView) dialog.findViewById(R.id.question);
		for (int i = 0; i < 9 && !ask.equals(question.getText().toString()); i++) {
			dialog.findViewById(R.id.swich_question).performClick();
		}
		assertEquals(ask, question.getText().toString());
		((EditText) dialog.findViewById(R.id.comment)).setText("My brother");
		dialog.findViewById(R.id.next_step).performClick();
		assertEquals(ask + "My brother", ((EditText) publish.findViewById(R.id.secret_content)).getText().toString());
		assertEquals(publish.getString(R.string.beginner_post_guidance_done), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		publish.onItemSelected(new ActionMenuItem("publishSecret", 0, "publish"));
		waitFor(() -> publish.isFinishing());
		String cookie = AppModels.getInstance().getUserService().getAppUserInfo().getCookie();
		assertTrue(get("topic/secrets?topicId=" + guidance, cookie).toString().contains(ask + "My brother"));
	}

	/** The overlay's first showing centres its icon on the new secret button and gives its words room; the words open the publish screen. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void beginnerOverlayCentresItsIconOnTheButtonAndItsWordsRead() throws Exception {
		post("admin/guidance", "", "content", "What keeps you awake, " + phone() + "?", "displayPosition", "40");
		NavigationActivity navigation = startedWithGuide();
		View overlay = navigation.findViewById(R.id.beginner_post_secret_guidance);
		waitFor(() -> overlay.isShown());
		View button = navigation.findViewById(R.id.new_secret), icon = overlay.findViewById(R.id.icon);
		TextView words = (TextView) overlay.findViewById(R.id.content);
		int[] at = new int[2], iconAt = new int[2];
		button.getLocationOnScreen(at);
		icon.getLocationOnScreen(iconAt);
		assertEquals(at[0] + button.getWidth() / 2, iconAt[0] + icon.getWidth() / 2);
		assertEquals(at[1] + button.getHeight() / 2, iconAt[1] + icon.getHeight() / 2);
		assertTrue(words.getLineCount() + " lines, " + words.getWidth() + " px", words.getLineCount() <= 2 && words.getWidth() > 100);
		words.performClick();
		assertEquals(PublishSecretActivity.class.getName(), shadowOf(navigation).getNextStartedActivity().getComponent().getClassName());
	}

	/** The beginner questions stand on an opaque background of their own whose colour contrasts with the question's (they were drawn
	 * straight over the publish screen). */
	@Test
	public void beginnerQuestionsHaveAReadableBackground() throws Exception {
		post("admin/guidance", "", "content", "What keeps you awake?", "displayPosition", "41");
		publishFromBeginnerOverlay();
		TextView question = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.question);
		int background = ((ColorDrawable) ((View) question.getParent()).getBackground()).getColor();
		float[] luminance = { Color.luminance(background), Color.luminance(question.getCurrentTextColor()) };
		assertEquals(0xff, Color.alpha(background));
		assertTrue((Math.max(luminance[0], luminance[1]) + 0.05f) / (Math.min(luminance[0], luminance[1]) + 0.05f) >= 4.5f);
	}

	/** The publish screen as a new user opens it with the beginner overlay's icon, on the home screen the app starts with its guide. */
	private static PublishSecretActivity publishFromBeginnerOverlay() throws Exception {
		View overlay = startedWithGuide().findViewById(R.id.beginner_post_secret_guidance);
		assertEquals("Tap here to ask your first question", ((TextView) overlay.findViewById(R.id.content)).getText().toString());
		overlay.findViewById(R.id.icon).performClick();
		return Robolectric.buildActivity(PublishSecretActivity.class, SignIn.awaitStarted(PublishSecretActivity.class)).setup().get();
	}

	/** The home screen as the app starts it for a new user, with its guide, once it has added the beginner overlay. */
	private static NavigationActivity startedWithGuide() throws Exception {
		AppModels.getInstance().getUserSettingsCache().setCompleteUserGuide(true);
		NavigationActivity.startWithGuide(RuntimeEnvironment.getApplication(), false, true);
		NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, SignIn.awaitStarted(NavigationActivity.class)).setup().get();
		waitFor(() -> navigation.findViewById(R.id.beginner_post_secret_guidance) != null);
		return navigation;
	}

	/** The secrets of a user's two friends stay off the home feed, which shows the small circle card with their count. */
	@Test
	public void homeFeedOfAUserWithTwoFriendsShowsTheSmallCircleCard() throws Exception {
		String myPhone = AppModels.getInstance().getUserService().getAppUserInfo().getPhoneNumber();
		for (String name : new String[] { "Ann", "Ben" }) {
			String[] friend = ChatStandIn.addUser(phone(), name);
			post("friend/add", friend[1], "pno", myPhone);
			post("secret/create", friend[1], "content", "Only a friend knows " + name);
		}
		for (int i = 0; i < 8; i++) {
			post("secret/create", author[1], "content", "Beside the small circle " + i, "circleId", crowd("Photography"));
		}
		AppModels.getInstance().getUserSettingsCache().setCompleteUserGuide(true);
		NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, main).setup().get();
		String words = navigation.getString(R.string.card_small_circle_content, 2);
		waitFor(() -> navigation.getFeedFragment() != null && feedCard(navigation, FeedItemType.SMALL_CIRCLE, words) != null);
		assertFalse(textShown(navigation.getWindow().getDecorView(), "Only a friend knows"));
	}

	/** A promotion card the feed list reuses for another promotion with the same picture opens that promotion's page. */
	@Test
	public void promotionCardReusedForAnotherWithTheSamePictureOpensItsPage() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FeedListAdapter adapter = new FeedListAdapter(activity, FeedType.ALL, null);
		Image picture = new Image("file://" + image("sale"), 16, 8);
		adapter.setFeeds(Arrays.asList(new Feed(FeedType.ALL, "", FeedItemType.PROMOTION, new Promotion("p1", "Autumn market", null, picture, null, null, 1, server + "autumn", true, null, false), null),
				new Feed(FeedType.ALL, "", FeedItemType.PROMOTION, new Promotion("p2", "Winter market", null, picture, null, null, 2, server + "winter", true, null, false), null)));
		ListView list = new ListView(activity);
		ViewGroup card = (ViewGroup) adapter.getView(0, null, list);
		waitFor(() -> card.findViewById(R.id.image).getTag(R.id.image_url_tag) != null);
		adapter.getView(1, card, list);
		card.getChildAt(0).performClick();
		assertEquals(server + "winter", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
	}

	/** A survey card the home feed reuses for a friend's survey (no organisation, no circle) opens the friends' feed from its source
	 * line, not the earlier survey's circle. */
	@Test
	public void surveyCardReusedForAFriendsSurveyOpensTheFriendsFeed() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FeedListAdapter adapter = new FeedListAdapter(activity, FeedType.ALL, null);
		adapter.setSurveyListener(new SurveyCardView.OnSurveyCardClickListener(activity));
		List<Feed> feeds = new ArrayList<Feed>();
		for (Circle circle : new Circle[] { new Circle("running", "Running"), null }) {
			Survey survey = new Survey();
			survey.setId("survey" + feeds.size());
			survey.setContent("Which one?");
			survey.setCircle(circle);
			SurveyOption[] options = { new SurveyOption(), new SurveyOption() };
			for (SurveyOption option : options) {
				option.setImage(new Image("file://" + image("option"), 16, 8));
			}
			survey.setOptions(Arrays.asList(options));
			feeds.add(new Feed(FeedType.ALL, "", FeedItemType.SURVEY, survey, null));
		}
		adapter.setFeeds(feeds);
		ListView list = new ListView(activity);
		View card = adapter.getView(0, null, list);
		adapter.getView(1, card, list);
		card.findViewById(R.id.author_org_info).performClick();
		assertEquals(FeedType.FRIEND, shadowOf(activity).getNextStartedActivity().getSerializableExtra("feedType"));
	}

	/** A nearby feed's card reused for a secret with neither a distance nor a source no longer shows the earlier secret's distance. */
	@Test
	public void nearbyCardReusedForASecretWithoutDistanceShowsNoDistance() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FeedListAdapter adapter = new FeedListAdapter(activity, FeedType.NEARBY, new SecretCardView.SecretCardClickListener(activity));
		Secret near = new Secret("near", "Round the corner", null, false, null);
		near.setDistance("300m");
		adapter.setFeeds(Arrays.asList(new Feed(FeedType.NEARBY, "", FeedItemType.SECRET, near, null),
				new Feed(FeedType.NEARBY, "", FeedItemType.SECRET, new Secret("far", "Somewhere", null, false, null), null)));
		ListView list = new ListView(activity);
		View card = adapter.getView(0, null, list);
		assertEquals(View.VISIBLE, card.findViewById(R.id.distance).getVisibility());
		adapter.getView(1, card, list);
		assertEquals(View.GONE, card.findViewById(R.id.distance).getVisibility());
	}

	/** The home feed's card of this type with this text, as the feed list draws it. */
	private static View feedCard(NavigationActivity navigation, FeedItemType type, String content) {
		SecretFeedsFragment feeds = navigation.getFeedFragment();
		for (int i = 0; i < feeds.feedAdapter.getCount(); i++) {
			ViewGroup card = (ViewGroup) feeds.feedAdapter.getView(i, null, feeds.listView);
			if (feeds.feedAdapter.getFeed(i).getFeedItemType() == type && SecretTestSupport.textView(card, content) != null) {
				// the card's one child holds its click
				return card.getChildAt(0);
			}
		}
		return null;
	}

	@Test
	public void publishedSecretWithAnImageCarriesIt() throws Exception {
		Intent intent = PublishSecretActivity.newIntentWithGuidance(RuntimeEnvironment.getApplication(), image("photo"), null, FeedType.CIRCLE)
				.putExtra("circleId", crowd("Running"));
		PublishSecretActivity activity = Robolectric.buildActivity(PublishSecretActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.secret_content)).setText("A secret with a photo");
		activity.onItemSelected(new ActionMenuItem("publishSecret", 0, "publish"));
		waitFor(() -> activity.isFinishing());
		JsonNode feed = get("feeds", author[1]).get("feed");
		for (JsonNode item : feed) {
			if (item.toString().contains("A secret with a photo")) {
				assertTrue(item.toString().contains("/app/files/"));
				return;
			}
		}
		throw new AssertionError("not published: " + feed);
	}

	/** A picture secret's card in its circle's feed shows the picture at a size that can be seen. */
	@Test
	public void pictureSecretsFeedCardShowsItsPicture() throws Exception {
		String circle = crowd("Photography");
		String sid = pictureSecret("A picture to see", circle);
		SecretFeedsFragment feeds = feeds(FeedType.CIRCLE, new Circle(circle, "Photography"));
		waitFor(() -> feedIds(feeds).contains(sid));
		ViewGroup.LayoutParams image = card(feeds, sid).findViewById(R.id.image_container).getLayoutParams();
		assertTrue(image.width + "x" + image.height, image.width >= 48 && image.height >= 48);
	}

	/** The feed list's card of the secret with this id, as the list draws it. */
	private static View card(SecretFeedsFragment feeds, String sid) {
		for (int i = 0; i < feeds.feedAdapter.getCount(); i++) {
			if (feeds.feedAdapter.getFeed(i).getFeedItemType() == FeedItemType.SECRET && sid.equals(feeds.feedAdapter.getFeed(i).getSecret().getId())) {
				return feeds.feedAdapter.getView(i, null, feeds.listView);
			}
		}
		throw new AssertionError("no card of " + sid);
	}

	/** A picture secret the user publishes in the circle, its picture sent as the publish screen sends it; returns its id. */
	private static String pictureSecret(String content, String circleId) throws Exception {
		Map<String, Object> picture = new HashMap<String, Object>();
		picture.put("content", content);
		picture.put("circleId", circleId);
		picture.put("file", new File(image("picture")));
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
		return AppModels.getInstance().getHttpHelper().postMultipart("secret/create", picture).get("data").get("secret").get("id").asText();
	}

	@Test
	public void publishedSurveyWithTwoImagesReachesTheServer() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishSurveyActivity.class)
				.putExtra("postToFeedType", FeedType.CIRCLE).putExtra("circle", new Circle(crowd("Running"), "Running"));
		PublishSurveyActivity activity = Robolectric.buildActivity(PublishSurveyActivity.class, intent).setup().get();
		java.lang.reflect.Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		activity.onClick(activity.findViewById(R.id.poll_image_wrapper_1));
		result.invoke(activity, 4, Activity.RESULT_OK, new Intent().putExtra("path", image("left")));
		activity.onClick(activity.findViewById(R.id.poll_image_wrapper_2));
		result.invoke(activity, 4, Activity.RESULT_OK, new Intent().putExtra("path", image("right")));
		((EditText) activity.findViewById(R.id.poll_desc_input)).setText("Which one?");
		activity.onItemSelected(new ActionMenuItem("publish", "publish"));

		waitFor(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(get("feeds", author[1]).toString().contains("Which one?"));
	}

	@Test
	public void surveyImagePickedShowsWithoutLeavingTheLoadingDialogUp() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishSurveyActivity.class)
				.putExtra("postToFeedType", FeedType.CIRCLE).putExtra("circle", new Circle(crowd("Running"), "Running"));
		PublishSurveyActivity activity = Robolectric.buildActivity(PublishSurveyActivity.class, intent).setup().get();
		java.lang.reflect.Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		ViewGroup wrapper = (ViewGroup) activity.findViewById(R.id.poll_image_wrapper_1);
		activity.onClick(wrapper);
		result.invoke(activity, 4, Activity.RESULT_OK, new Intent().putExtra("path", image("left")));

		waitFor(() -> wrapper.getChildAt(0) instanceof ImageView && ((ImageView) wrapper.getChildAt(0)).getDrawable() != null);
		SecretTestSupport.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void circleFeedShowsTheNewestPageAndPagesOnToOlderSecrets() throws Exception {
		String circle = crowd("Running");
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < 21; i++) {
			ids.add(post("secret/create", author[1], "content", "Run " + i, "circleId", circle).get("secret").get("id").asText());
			Thread.sleep(2);
		}
		SecretFeedsFragment feeds = feeds(FeedType.CIRCLE, new Circle(circle, "Running"));
		waitFor(() -> feedIds(feeds).contains(ids.get(20)));
		assertFalse(feedIds(feeds).contains(ids.get(0)));

		feeds.loadMoreFeeds();
		waitFor(() -> feedIds(feeds).contains(ids.get(0)));
	}

	/** The circle feed's header lies over the list's top, in the band the list keeps above its first card, and its entries
	 * open the circle's hottest list and its outsiders' feed (drawn natively, as the text's height is real then). */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void circleFeedsHeaderLiesOverTheListAndItsEntriesOpenTheirFeeds() throws Exception {
		String circle = crowd("Running");
		// the author is one of the circle's members
		post("user/profile", author[1], "crowdId", circle);
		String sid = post("secret/create", author[1], "content", "Under the header", "circleId", circle).get("secret").get("id").asText();
		SecretFeedsFragment feeds = feeds(FeedType.CIRCLE, new Circle(circle, "Running"));
		waitFor(() -> feedIds(feeds).contains(sid) && feeds.getView().findViewById(R.id.hot) != null);
		waitFor(() -> feeds.listView.getChildCount() > feeds.listView.getHeaderViewsCount());
		View card = feeds.listView.getChildAt(feeds.listView.getHeaderViewsCount());
		assertOverTheList(feeds, R.id.hot, "Hottest", top(card));
		assertOverTheList(feeds, R.id.outter, "Outsiders", top(card));

		feeds.getView().findViewById(R.id.hot).performClick();
		assertEquals(FeedType.CIRCLE_HOTEST, shadowOf(feeds.getActivity()).getNextStartedActivity().getSerializableExtra("feedType"));
		feeds.getView().findViewById(R.id.outter).performClick();
		Intent outsiders = shadowOf(feeds.getActivity()).getNextStartedActivity();
		assertEquals(FeedType.OUTSIDER, outsiders.getSerializableExtra("feedType"));
		// Outsiders lists the secrets of those who publish to the circle without being its members: none yet, then the user's
		SecretFeedsFragment none = (SecretFeedsFragment) Robolectric.buildActivity(CircleFeedsActivity.class, outsiders).setup().get().contentFragment;
		waitFor(() -> textShown(none.getView(), none.getString(R.string.org_no_outsider_secret_of_org, "Running")));
		String me = AppModels.getInstance().getUserService().getAppUserInfo().getCookie();
		String outsider = post("secret/create", me, "content", "From outside", "circleId", circle).get("secret").get("id").asText();
		SecretFeedsFragment some = (SecretFeedsFragment) Robolectric.buildActivity(CircleFeedsActivity.class, outsiders).setup().get().contentFragment;
		waitFor(() -> feedIds(some).contains(outsider));
		assertFalse(feedIds(some).contains(sid));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void circleFeedShowsTheCirclesDescriptionAndPictureAtItsTop() throws Exception {
		String name = "Crowd " + phone();
		String circle = post("crowd/apply", author[1], "name", name, "reason", "We run at dawn").get("crowd").get("id").asText();
		String sid = post("secret/create", author[1], "content", "Dawn run", "circleId", circle).get("secret").get("id").asText();
		SecretFeedsFragment feeds = feeds(FeedType.CIRCLE, new Circle(circle, name));
		waitFor(() -> feedIds(feeds).contains(sid) && feeds.getView().findViewById(R.id.circle_image) != null
				&& ((ImageView) feeds.getView().findViewById(R.id.circle_image)).getDrawable() instanceof BitmapDrawable);
		assertTrue(textShown(feeds.getView(), "We run at dawn"));
		// the info keeps to the 100dp that the list leaves for it, so the entries stay above the first card
		assertOverTheList(feeds, R.id.hot, "Hottest", top(feeds.listView.getChildAt(feeds.listView.getHeaderViewsCount())));
	}

	/** The feed header's entry shows its word, over the list and above its first card (at cardTop). */
	private static void assertOverTheList(SecretFeedsFragment feeds, int entry, String word, int cardTop) {
		TextView view = (TextView) feeds.getView().findViewById(entry);
		assertEquals(word, view.getText().toString());
		assertTrue(view.isShown() && view.getHeight() > 0);
		int list = top(feeds.listView);
		assertTrue(list + " " + top(view) + "+" + view.getHeight() + " " + cardTop, top(view) >= list && top(view) + view.getHeight() <= cardTop);
	}

	@Test
	public void hotFeedShowsOnlySecretsWithReactions() throws Exception {
		String circle = crowd("Photography");
		String quiet = post("secret/create", author[1], "content", "Nobody cares", "circleId", circle).get("secret").get("id").asText();
		String hot = post("secret/create", author[1], "content", "Everybody likes", "circleId", circle).get("secret").get("id").asText();
		post("secret/like", author[1], "sid", hot);

		SecretFeedsFragment feeds = feeds(FeedType.CIRCLE_HOTEST, new Circle(circle, "Photography"));
		waitFor(() -> feedIds(feeds).contains(hot));
		assertFalse(feedIds(feeds).contains(quiet));
	}

	/** The organisation's feed, under its header, whose entries fit above the first card and whose group chat entry opens the group chat square (drawn natively). */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void organisationFeedShowsTheOrganisationsSecrets() throws Exception {
		String me = AppModels.getInstance().getUserService().getAppUserInfo().getCookie();
		String org = post("organization/apply", me, "name", "Org " + phone()).get("organization").get("id").asText();
		String sid = post("secret/create", me, "content", "Inside the organisation", "type", "ORGANIZATION").get("secret").get("id").asText();
		// a group of the organisation, which another member made
		post("user/profile", author[1], "organizationId", org);
		post("chat/group", author[1], "name", "Office lunch", "setOrganization", "true");

		SecretFeedsFragment feeds = feeds(FeedType.ORGANIZATION, new OrganizationV2(org, "Org", null, null));
		waitFor(() -> feedIds(feeds).contains(sid));
		waitFor(() -> feeds.listView.getChildCount() > feeds.listView.getHeaderViewsCount());
		int cardTop = top(feeds.listView.getChildAt(feeds.listView.getHeaderViewsCount()));
		assertOverTheList(feeds, R.id.group_chat, "Group chats", cardTop);
		assertOverTheList(feeds, R.id.other_circle_name, feeds.getString(R.string.feed_other_circle), cardTop);
		// the app learns of the organisation from the user's profile
		new UserProfileTask(feeds.getActivity()).start(null, false);
		SecretTestSupport.settle();
		feeds.getView().findViewById(R.id.group_chat).performClick();
		Intent square = shadowOf(feeds.getActivity()).getNextStartedActivity();
		assertEquals(GroupChatSquareActivity.class.getName(), square.getComponent().getClassName());
		// the square opens on its organisation tab, which lists the organisation's groups the user may join
		GroupChatSquareActivity groups = Robolectric.buildActivity(GroupChatSquareActivity.class, square).setup().get();
		waitFor(() -> textShown(groups.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1").getView(), "Office lunch"));
	}

	@Test
	public void tagFeedShowsTheSecretsWithTheTag() throws Exception {
		String circle = crowd("Photography");
		post("secret/create", author[1], "content", "Light at dusk #goldenhour#", "circleId", circle);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagSecretListActivity.class)
				.putExtra("circle", new Circle(circle, "Photography")).putExtra("tag", "goldenhour");
		TagSecretListActivity activity = Robolectric.buildActivity(TagSecretListActivity.class, intent).setup().get();
		waitFor(() -> textShown(activity.getWindow().getDecorView(), "Light at dusk"));
	}

	private SecretFeedsFragment feeds(FeedType type, Circle circle) {
		Intent intent = CircleFeedsActivity.createIntent(RuntimeEnvironment.getApplication(), type, circle);
		return (SecretFeedsFragment) Robolectric.buildActivity(CircleFeedsActivity.class, intent).setup().get().contentFragment;
	}

	private static List<String> feedIds(SecretFeedsFragment feeds) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < feeds.feedAdapter.getCount(); i++) {
			Feed feed = feeds.feedAdapter.getFeed(i);
			if (feed.getFeedItemType() == FeedItemType.SECRET) {
				ids.add(feed.getSecret().getId());
			}
		}
		return ids;
	}

	/** A small picture (twice as wide as high) in a file, as the image picker leaves it. */
	private static String image(String name) throws Exception {
		File file = File.createTempFile(name, ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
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

	static void waitFor(Callable<Boolean> condition) throws Exception {
		SecretTestSupport.waitFor(condition);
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
