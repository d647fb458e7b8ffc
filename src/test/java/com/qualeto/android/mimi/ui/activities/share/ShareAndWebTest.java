package com.qualeto.android.mimi.ui.activities.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.qualeto.android.QueryOnlyProvider;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.survey.Survey;
import com.qualeto.android.mimi.models.share.ChatShare;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.activities.SignIn;
import com.qualeto.android.mimi.ui.activities.SurveyDetailActivity;
import com.qualeto.android.controller.activity.ContactSelectionActivity;
import com.qualeto.android.controller.activity.NotificationTest;
import com.qualeto.android.controller.activity.SendAnonymousLetterActivity;
import com.qualeto.android.controller.activity.SmsEditActivity;
import com.qualeto.android.mimi.models.entities.Contact;
import com.qualeto.android.mimi.ui.activities.lab.AssociatedWithWeixinActivity;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.android.mimi.ui.activities.setting.FeedbackActivity;
import com.qualeto.android.mimi.ui.activities.webview.PromotionWebViewActivity;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.ui.activities.webview.WeixinPromotionWebViewActivity;
import com.qualeto.android.mimi.models.entities.share.InviteMenuItem;
import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.models.entities.Image;
import com.qualeto.android.mimi.models.entities.secret.Promotion;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import org.robolectric.shadows.ShadowAlertDialog;
import com.qualeto.android.mimi.wxapi.WXEntryActivity;
import com.qualeto.mimi.model.domain.mobile.MobileSurvey;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.stub.server.ChatStandIn;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXApiStandIn;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/** Invitations, sharing to a chat and from other apps, web pages, polls and the WeChat account link. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndWebTest {

	@After
	public void signOut() throws Exception {
		SecretTestSupport.settle();
		AppModels.getInstance().getUserService().logout();
	}

	private static String cookie() {
		return AppModels.getInstance().getUserService().getAppUserInfo().getCookie();
	}

	private static void installWeixin() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void friendLinkInAWebPageAddsTheFriend() throws Exception {
		String friend = SecretTestSupport.phone();
		ChatStandIn.addUser(friend, "Friend");
		SignIn.as(SecretTestSupport.phone());
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		feedback.clickOnPrivacy(null);
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(feedback).getNextStartedActivity()).setup().get();
		WebView page = (WebView) web.findViewById(R.id.web_view);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/privacy"));

		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "wmmimi://friend?pno=" + friend + "&snsType=WEIXIN"));
		Intent invite = shadowOf(web).getNextStartedActivity();
		assertEquals(InviteActivity.class.getName(), invite.getComponent().getClassName());
		Robolectric.buildActivity(InviteActivity.class, invite).setup();
		SecretTestSupport.waitFor(() -> SecretTestSupport.get("friend/invitation", cookie()).get("data").get("friendCount").asInt() == 1);
	}

	/** A friend link opened while the invitation screen is already running adds the friend too. */
	@Test
	public void friendLinkOnTheRunningInvitationScreenAddsTheFriend() throws Exception {
		SignIn.as(SecretTestSupport.phone());
		String friend = SecretTestSupport.phone();
		ChatStandIn.addUser(friend, "Friend");
		ActivityController<InviteActivity> invite = Robolectric.buildActivity(InviteActivity.class).setup();
		SecretTestSupport.settle();
		invite.newIntent(new Intent(RuntimeEnvironment.getApplication(), InviteActivity.class)
				.setData(Uri.parse("wmmimi://friend?pno=" + friend + "&snsType=WEIXIN")));
		SecretTestSupport.waitFor(() -> SecretTestSupport.get("friend/invitation", cookie()).get("data").get("friendCount").asInt() == 1);
	}

	@Test
	public void promotionPageShareLinkIsSentToWeixin() throws Exception {
		SignIn.as(SecretTestSupport.phone());
		installWeixin();
		WXApiStandIn.lastRequest = null;
		Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
		WeixinPromotionWebViewActivity.start(feed, "http://api.example/promotion");
		WeixinPromotionWebViewActivity promotion = Robolectric.buildActivity(WeixinPromotionWebViewActivity.class,
				shadowOf(feed).getNextStartedActivity()).setup().get();
		WebView page = (WebView) promotion.findViewById(R.id.web_view);
		assertEquals("http://api.example/promotion", shadowOf(page).getLastLoadedUrl());
		String link = "wmmimi://share?shareType=WEIXIN_FRIEND&shareContent=Red&url=" + Uri.encode("http://api.example/p")
				+ "&shareImg=" + Uri.encode(ChatStandIn.addImage(new byte[] { 1, 2, 3 }));
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
		SecretTestSupport.waitFor(() -> WXApiStandIn.lastRequest != null);
		assertEquals(String.valueOf(R.id.share_red_envelope_to_weixin_friends), ((SendMessageToWX.Req) WXApiStandIn.lastRequest).transaction);
	}

	@Test
	public void promotionIsSharedToAWeixinFriendFromItsMenu() throws Exception {
		SignIn.as(SecretTestSupport.phone());
		installWeixin();
		WXApiStandIn.lastRequest = null;
		Promotion promotion = new Promotion("p1", "Spring sale", "Half price today", null,
				new Image(ChatStandIn.addImage(new byte[] { 1, 2, 3 }), 200, 200), "", 0, "http://api.example/promotion", true, "spring", true);
		Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
		PromotionWebViewActivity.start(feed, promotion);
		PromotionWebViewActivity page = Robolectric.buildActivity(PromotionWebViewActivity.class,
				shadowOf(feed).getNextStartedActivity()).setup().get();
		page.onItemSelected(new ActionMenuItem("menuSharePromotion", R.drawable.ic_action_share, "share"));
		ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag(ShareAction.WEIXIN_FRIEND).performClick();
		SecretTestSupport.waitFor(() -> WXApiStandIn.lastRequest != null);
		SecretTestSupport.settle();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXApiStandIn.lastRequest;
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("Half price today", req.message.title);
		assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.contains("spring"));
	}

	@Test
	public void invitationIsSharedToTheWeixinTimeline() throws Exception {
		SignIn.as(SecretTestSupport.phone());
		installWeixin();
		WXApiStandIn.lastRequest = null;
		InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
		SecretTestSupport.settle();
		invite.findViewById(R.id.invite_list).findViewWithTag(InviteMenuItem.WEIXIN_TIMELINE).performClick();
		SecretTestSupport.waitFor(() -> WXApiStandIn.lastRequest != null);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXApiStandIn.lastRequest).scene);
	}

	/** The newer invitation screen's contact row opens the contacts' selection, whose picked contact is invited by text message. */
	@Test
	public void invitationIsSentToAContactFromTheContactRow() throws Exception {
		SignIn.as(SecretTestSupport.phone());
		NotificationTest.fakeContacts();
		AtomicInteger sent = ChatStandIn.count("POST invitation/sms");
		InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
		SecretTestSupport.settle();
		invite.findViewById(R.id.invite_list).findViewWithTag(InviteMenuItem.CONTACT).performClick();
		ContactSelectionActivity contacts = Robolectric.buildActivity(ContactSelectionActivity.class,
				SignIn.awaitStarted(ContactSelectionActivity.class)).setup().get();
		((View) SecretTestSupport.shownIn((ListView) contacts.findViewById(R.id.list_view), "Alice").getParent()).performClick();
		contacts.findViewById(R.id.next_step).performClick();
		SmsEditActivity sms = Robolectric.buildActivity(SmsEditActivity.class, shadowOf(contacts).getNextStartedActivity()).setup().get();
		((EditText) sms.findViewById(R.id.sms_invitation_content)).setText("come and try it");
		shadowOf(sms).clickMenuItem(R.id.action_send);
		SecretTestSupport.waitFor(() -> sent.get() == 1);
	}

	/** The last invitation row, the one with the bottom line, is as high as the others plus that line, which lies under its words. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a device's text sizes
	public void lastInvitationRowIsAsHighAsTheOthers() throws Exception {
		SignIn.as(SecretTestSupport.phone());
		InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
		SecretTestSupport.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the frame that lays the rows out
		ViewGroup list = (ViewGroup) invite.findViewById(R.id.invite_list);
		View last = list.getChildAt(list.getChildCount() - 1), line = last.findViewById(R.id.line2);
		assertEquals(list.getChildAt(0).getHeight() + line.getHeight(), last.getHeight());
		assertTrue(line.isShown() && line.getTop() >= last.findViewById(R.id.title).getBottom());
	}

	@Test
	public void secretIsSharedToAChat() throws Exception {
		String phone = SecretTestSupport.phone();
		SignIn.as(phone);
		String[] other = ChatStandIn.addUser(SecretTestSupport.phone(), "Other");
		String chat = ChatStandIn.addChat("GROUP", "Friends", ChatStandIn.userId(phone), other[0]);
		ChatStandIn.addMessage(chat, other[0], "hello");
		String sid = SecretTestSupport.secret(other[1], "Worth sharing");
		// the chat list was loaded before, as the chat tab does
		HandlerRegistry.getInstance().getChatMessageManager().loadChatPreviews();
		SecretTestSupport.waitFor(() -> !AppModels.getInstance().getSessionCache().getSessionsByFlag(1).isEmpty());
		Activity secret = Robolectric.buildActivity(Activity.class).setup().get();
		ShareToChatActivity.start(secret, new ChatShare.SecretShareParams(sid, "Worth sharing", null));
		ShareToChatActivity share = Robolectric.buildActivity(ShareToChatActivity.class, shadowOf(secret).getNextStartedActivity()).setup().get();
		View row = SecretTestSupport.shownIn((ListView) share.findViewById(R.id.list), "Friends");
		while (row.getTag(R.id.chat_preview_tag) == null) {
			row = (View) row.getParent();
		}
		share.clickOnChat(row);
		assertTrue(share.isFinishing());
		SecretTestSupport.waitFor(() -> ChatStandIn.kinds(chat).size() == 2);
		assertTrue(ChatStandIn.kinds(chat).get(1).toLowerCase().contains("secret"));
	}

	/** The gallery's provider, as another app's share names its picture. */
	public static class Gallery extends QueryOnlyProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { "/sdcard/DCIM/shared.jpg" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	@Test
	public void pictureSharedFromAnotherAppOpensTheMainScreenWithIt() throws Exception {
		SignIn.as(SecretTestSupport.phone());
		Robolectric.setupContentProvider(Gallery.class, "media");
		Intent send = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), SystemShareJumpActivity.class)
				.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7"));
		SystemShareJumpActivity jump = Robolectric.buildActivity(SystemShareJumpActivity.class, send).create().get();
		assertTrue(jump.isFinishing());
		Intent main = shadowOf(jump).getNextStartedActivity();
		assertEquals(NavigationActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getExtras().toString().contains("/sdcard/DCIM/shared.jpg"));
	}

	@Test
	public void pollIsShownAndVotedOn() throws Exception {
		String[] author = ChatStandIn.addUser(SecretTestSupport.phone(), "Author");
		String phone = SecretTestSupport.phone();
		SignIn.as(phone);
		String surveyId = ChatStandIn.addSurvey(author[0], "Which lens?", ChatStandIn.addImage(new byte[] { 1, 2, 3 }));
		// the poll as a feed or a notification carries it
		Survey survey = Survey.parse(AppModels.getInstance().getJsonMapper().parseJson(
				SecretTestSupport.get("survey?id=" + surveyId, cookie()).get("data").get("survey").toString(), MobileSurvey.class));
		Activity notifications = Robolectric.buildActivity(Activity.class).setup().get();
		SurveyDetailActivity.startSurvey(notifications, survey);
		SurveyDetailActivity detail = Robolectric.buildActivity(SurveyDetailActivity.class, shadowOf(notifications).getNextStartedActivity()).setup().get();
		SecretTestSupport.waitFor(() -> SecretTestSupport.textShown(detail.getWindow().getDecorView(), "Which lens?"));
		detail.findViewById(R.id.survey_option_1).findViewById(R.id.survey_option_image).performClick();
		SecretTestSupport.waitFor(() -> ChatStandIn.votes(surveyId).get(0).contains(ChatStandIn.userId(phone)));
	}

	@Test
	public void weixinAccountIsAssociatedWithTheCodeWeixinHandsBack() throws Exception {
		SignIn.as(SecretTestSupport.phone());
		installWeixin();
		System.setProperty("weixin.api", System.getProperty("mimi.server"));
		Activity lab = Robolectric.buildActivity(Activity.class).setup().get();
		AssociatedWithWeixinActivity.start(lab);
		ActivityController<AssociatedWithWeixinActivity> screen = Robolectric.buildActivity(AssociatedWithWeixinActivity.class,
				shadowOf(lab).getNextStartedActivityForResult().intent).setup();
		Button associate = (Button) screen.get().findViewById(R.id.associate_button);
		assertEquals(screen.get().getString(R.string.associate_weixin), associate.getText().toString());
		associate.performClick();
		assertEquals("snsapi_userinfo", ((SendAuth.Req) WXApiStandIn.lastRequest).scope);

		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, WXApiStandIn.authorized(lab)).create().get();
		assertTrue(entry.isFinishing());
		Intent back = shadowOf(entry).getNextStartedActivityForResult().intent;
		// the open screen gets the code, as its launch mode has Android hand it there
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, lab.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
		screen.newIntent(back);
		EditText name = (EditText) screen.get().findViewById(R.id.nick_name_edit);
		SecretTestSupport.waitFor(() -> name.getText().toString().startsWith("WeChat user"));
		// the WeChat user is shown, the associate button hidden with its part
		assertTrue(name.isShown() && !associate.isShown());
		SecretTestSupport.waitFor(() -> ((ImageView) screen.get().findViewById(R.id.weixin_icon)).getDrawable() != null);
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
		shadowOf(screen.get()).clickMenuItem(R.id.action_associated_save);
		SecretTestSupport.waitFor(() -> screen.get().isFinishing());
		assertEquals(name.getText().toString(), AppModels.getInstance().getUserService().getUserSettings().getProfile().getNamedUser().getName());
		// the WeChat head picture is uploaded as the avatar's file: the stand-in keeps it and answers its address
		String avatar = AppModels.getInstance().getUserService().getUserSettings().getProfile().getNamedUser().getAvatar();
		assertTrue(avatar, avatar.contains("/app/files/"));
	}

	@Test
	public void letterScreenOpenedOnWeixinsAnswerSendsAsTheUserSignedInOnTheNewerScreens() throws Exception {
		SignIn.as(SecretTestSupport.phone());
		String friend = SecretTestSupport.phone();
		ChatStandIn.addUser(friend, "Friend");
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		resp.transaction = String.valueOf(R.id.weixin_transaction_id_anonymous_letter);
		Bundle answer = new Bundle();
		resp.toBundle(answer);
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(answer)).create().get();
		SendAnonymousLetterActivity letter = Robolectric.buildActivity(SendAnonymousLetterActivity.class,
				shadowOf(entry).getNextStartedActivityForResult().intent).setup().get();
		letter.clickOnReceiver(null);
		shadowOf(letter).receiveResult(shadowOf(letter).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				SendAnonymousLetterActivity.createResultIntent(new Contact("c1", "Friend", friend)));
		((EditText) letter.findViewById(R.id.edit_box)).setText("a letter long enough to send");
		shadowOf(letter).clickMenuItem(R.id.action_send_anonymous_letter);
		SecretTestSupport.waitFor(letter::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(letter).getResultCode());
	}

	@Test
	public void creditAndFaqPagesOfTheMainScreenLoadFromTheServer() throws Exception {
		String phone = SecretTestSupport.phone();
		Intent main = SignIn.as(phone);
		AppModels.getInstance().getUserSettingsCache().setCompleteUserGuide(true);
		NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, main).setup().get();
		((FragmentTabHost) navigation.findViewById(android.R.id.tabhost)).setCurrentTabByTag("MINE");
		shadowOf(Looper.getMainLooper()).idle();
		for (int item : new int[] { R.id.item_my_rp, R.id.item_faq }) {
			navigation.findViewById(item).performClick();
			WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(navigation).getNextStartedActivity()).setup().get();
			String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
			HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
			page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
			String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(url + ": " + html, url.startsWith(System.getProperty("mimi.server"))
					&& html.contains(item == R.id.item_faq ? "privacy" : "User " + phone));
		}
	}
}
