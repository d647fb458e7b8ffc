package com.qualeto.android.mimi.ui.activities.secret;

import static com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport.get;
import static com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport.phone;
import static com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport.post;
import static com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport.secret;
import static com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport.settle;
import static com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport.textShown;
import static com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport.textView;
import static com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.ui.activities.SignIn;
import com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport;
import com.qualeto.android.mimi.ui.activities.chat.SecretSingleChatInfoActivity;
import com.qualeto.android.mimi.ui.activities.chat.SingleChatActivity;
import com.qualeto.android.mimi.ui.widgets.CommentOperationDialog.CommentOperation;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.stub.server.ChatStandIn;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A secret's detail and a comment's detail against the stand-in: like, reply, report, remove, share, chat. */
@RunWith(RobolectricTestRunner.class)
public class SecretDetailJobsTest {
	private String[] me;
	private String[] author;

	@Before
	public void setUp() throws Exception {
		String phone = phone();
		SignIn.as(phone);
		me = new String[] { ChatStandIn.userId(phone), AppModels.getInstance().getUserService().getAppUserInfo().getCookie() };
		author = ChatStandIn.addUser(phone(), "author");
	}

	@After
	public void tearDown() throws Exception {
		settle();
	}

	private SecretActivity open(String sid) throws Exception {
		Intent intent = SecretActivity.buildIntent(RuntimeEnvironment.getApplication(), sid, FeedType.ALL, false);
		SecretActivity activity = Robolectric.buildActivity(SecretActivity.class, intent).setup().get();
		waitFor(() -> activity.findViewById(R.id.loading).getVisibility() != View.VISIBLE && activity.scopedUser != null);
		return activity;
	}

	@Test
	public void likeOnTheSecretReachesTheServer() throws Exception {
		String sid = secret(author[1], "A secret to like");
		SecretActivity activity = open(sid);
		View like = activity.headerView.findViewById(R.id.like_container);
		waitFor(() -> like.getWidth() > 0);
		long now = SystemClock.uptimeMillis();
		like.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		like.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));

		waitFor(() -> get("secret?sid=" + sid, author[1]).get("data").get("secret").get("likedCounts").asInt() == 1);
	}

	@Test
	public void replyToACommentIsStoredUnderIt() throws Exception {
		String sid = secret(author[1], "A secret with a comment to reply to");
		String cid = post("comment/create", author[1], "sid", sid, "content", "Reply to me", "anonymous", "true")
				.get("data").get("comment").get("id").asText();
		SecretActivity activity = open(sid);
		waitFor(() -> textView(activity.listView, "Reply to me") != null);

		textView(activity.listView, "Reply to me").performClick();
		Dialog operations = ShadowDialog.getLatestDialog();
		findTagged(operations.getWindow().getDecorView(), CommentOperation.REPLY).performClick();
		((EditText) activity.findViewById(R.id.edit_box)).setText("Here is my reply");
		activity.clickOnSend(activity.findViewById(R.id.send));

		waitFor(() -> get("secret?sid=" + sid, author[1]).get("data").get("comments").toString().contains("Here is my reply"));
		assertTrue(get("comment?commentId=" + cid, author[1]).get("data").get("comment").get("replies").toString().contains("Here is my reply"));
	}

	@Test
	public void reportOfTheSecretReachesTheServerWithTheChosenReason() throws Exception {
		String sid = secret(author[1], "A secret to report");
		SecretActivity activity = open(sid);

		activity.onItemSelected(new ActionMenuItem("report", "report"));
		AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(reasons).clickOnItem(0);

		waitFor(() -> !ChatStandIn.reportsBy(me[0]).isEmpty());
		assertTrue(ChatStandIn.reportsBy(me[0]).get(0).startsWith("secret/report " + sid + " "));
	}

	@Test
	public void authorRemovesTheSecretAfterConfirming() throws Exception {
		String sid = secret(me[1], "A secret I regret");
		SecretActivity activity = open(sid);

		activity.onItemSelected(new ActionMenuItem("menuRemove", 0, "remove"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor(activity::isFinishing);
		assertEquals(102, get("secret?sid=" + sid, me[1]).get("status").asInt());
	}

	@Test
	public void shareToWeixinTimelineSendsTheSecretsLink() throws Exception {
		PackageInfo weixin = new PackageInfo();
		weixin.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weixin);
		WXApiStandIn.lastRequest = null;
		String sid = secret(author[1], "A secret to share");
		SecretActivity activity = open(sid);

		activity.onClick(activity.findViewById(R.id.share_timeline));

		waitFor(() -> WXApiStandIn.lastRequest != null);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXApiStandIn.lastRequest;
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.contains(sid));
	}

	@Test
	public void commentDetailShowsTheRepliesAndSendsAReply() throws Exception {
		String sid = secret(author[1], "A secret with a thread");
		String cid = post("comment/create", author[1], "sid", sid, "content", "Root comment", "anonymous", "true")
				.get("data").get("comment").get("id").asText();
		post("comment/create", author[1], "sid", sid, "content", "An earlier reply", "repliedCommentId", cid, "rootCommentId", cid);
		Intent intent = CommentDetailActivity.createIntent(RuntimeEnvironment.getApplication(), sid, cid, FeedType.ALL);
		CommentDetailActivity activity = Robolectric.buildActivity(CommentDetailActivity.class, intent).setup().get();
		waitFor(() -> textShown(activity.getWindow().getDecorView(), "An earlier reply"));

		((EditText) activity.findViewById(R.id.edit_box)).setText("A reply from the detail");
		activity.onClick(activity.findViewById(R.id.send_btn));

		waitFor(() -> get("comment?commentId=" + cid, author[1]).get("data").get("comment").get("replies").toString()
				.contains("A reply from the detail"));
	}

	/** A secret seen without comments (it says so), opened again and its comment's detail too while the server can't be reached:
	 * each shows its reload mark, and a tap on it, the server back, shows the comment. */
	@Test
	public void commentsThatFailedToLoadShowOnATapOfReload() throws Exception {
		String sid = secret(author[1], "A secret seen before");
		SecretActivity seen = open(sid);
		waitFor(() -> textShown(seen.headerView, seen.getString(R.string.no_comment)));
		String cid = post("comment/create", author[1], "sid", sid, "content", "Said while away", "anonymous", "true")
				.get("data").get("comment").get("id").asText();
		String server = System.getProperty("mimi.server");
		System.setProperty("mimi.server", "http://127.0.0.1:1/");
		SecretActivity activity = Robolectric.buildActivity(SecretActivity.class,
				SecretActivity.buildIntent(RuntimeEnvironment.getApplication(), sid, FeedType.ALL, false)).setup().get();
		waitFor(() -> activity.headerView.findViewById(R.id.reload_comments).isShown());
		CommentDetailActivity detail = Robolectric.buildActivity(CommentDetailActivity.class,
				CommentDetailActivity.createIntent(RuntimeEnvironment.getApplication(), sid, cid, FeedType.ALL)).setup().get();
		waitFor(() -> detail.findViewById(R.id.reload_comments).isShown());
		System.setProperty("mimi.server", server);

		activity.headerView.findViewById(R.id.reload_comments).performClick();
		waitFor(() -> textShown(activity.listView, "Said while away"));
		detail.findViewById(R.id.reload_comments).performClick();
		waitFor(() -> textShown(detail.getWindow().getDecorView(), "Said while away"));
	}

	@Test
	public void emoticonTappedGoesIntoTheCommentBoxAndTheDeleteKeyTakesItOut() throws Exception {
		SecretActivity activity = open(secret(author[1], "A secret to smile at"));
		EditText box = (EditText) activity.findViewById(R.id.edit_box);
		activity.findViewById(R.id.add_emoticon).performClick();
		waitFor(() -> findTagged(activity.getWindow().getDecorView(), 1) != null);
		View smile = findTagged(activity.getWindow().getDecorView(), 1);

		smile.performClick();
		assertEquals("[微笑]", box.getText().toString());
		// the delete key is the last cell of the emoticon's page
		ViewGroup page = (ViewGroup) smile.getParent();
		page.getChildAt(page.getChildCount() - 1).performClick();
		assertEquals("", box.getText().toString());
	}

	@Test
	public void authorShowsTheAuthorsCommentsOnly() throws Exception {
		String sid = secret(author[1], "A secret its author comments on");
		post("comment/create", me[1], "sid", sid, "content", "Said by someone else", "anonymous", "true");
		post("comment/create", author[1], "sid", sid, "content", "Said by the author", "anonymous", "true");
		SecretActivity activity = open(sid);
		waitFor(() -> textView(activity.listView, "Said by someone else") != null);

		textView(activity.listView, "Author").performClick();

		waitFor(() -> textShown(activity.listView, "Said by the author") && textView(activity.listView, "Said by someone else") == null);
	}

	@Test
	public void chatWithTheAuthorIsTheSecretsChat() throws Exception {
		String sid = secret(author[1], "A secret to talk about");
		// a user with a named identity, signed in afresh, so that the app loads the profile with it
		String phone = phone();
		String[] kite = ChatStandIn.addUser(phone, "kite");
		post("named/user", kite[1], "nickname", "Kite");
		AppModels.getInstance().getUserService().logout();
		ChatTestSupport.login(phone, kite);
		// (signing out closed the sign-in screen, which opened the main screen)
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		SecretActivity activity = open(sid);

		activity.onItemSelected(new ActionMenuItem("menuChat", "chat"));
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
		// no identity in the secret yet: the identity part shows, the user picks the name and sends
		waitFor(() -> chat.findViewById(R.id.morph).isShown());
		((View) chat.findViewById(R.id.avatar).getParent()).performClick();
		chat.findViewById(R.id.name_user_avatar).performClick();
		((EditText) chat.findViewById(R.id.edit_box)).getText().append("about your secret");
		chat.findViewById(R.id.send).performClick();
		// the info screen opens once the chat that the first message to the author's scoped id started has come back
		waitFor(() -> {
			shadowOf(chat).clickMenuItem(R.id.action_info);
			return shadowOf(chat).peekNextStartedActivity() != null;
		});
		assertEquals(SecretSingleChatInfoActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		// the author reads the message from Kite, and Kite is the user's identity in the secret from now on
		assertEquals("Kite", get("chat/messages?scopedUserId=S" + sid + "." + kite[0], author[1]).get("data").get("messages").get(0)
				.get("user").get("name").asText());
		assertEquals("Kite", open(sid).scopedUser.getName());

		// where the user has commented by name, a new chat with the author keeps that name
		String named = secret(author[1], "A secret commented by name");
		post("comment/create", kite[1], "sid", named, "content", "I am Kite", "anonymous", "false");
		SecretActivity commented = open(named);
		commented.onItemSelected(new ActionMenuItem("menuChat", "chat"));
		SingleChatActivity held = Robolectric.buildActivity(SingleChatActivity.class, SignIn.awaitStarted(SingleChatActivity.class)).setup().get();
		waitFor(() -> "Kite发言".equals(String.valueOf(((EditText) held.findViewById(R.id.edit_box)).getHint())));
	}

	private View findTagged(View view, Object tag) {
		if (tag.equals(view.getTag())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findTagged(((ViewGroup) view).getChildAt(i), tag);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
