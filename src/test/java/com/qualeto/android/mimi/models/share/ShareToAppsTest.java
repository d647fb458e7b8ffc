package com.qualeto.android.mimi.models.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.controller.WeixinShareController;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.ui.activities.setting.FeedbackActivity;
import com.qualeto.android.mimi.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.api.share.WeiboShareStandIn;
import com.tencent.connect.share.QQShareStandIn;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXApiStandIn;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import roboguice.activity.RoboActivity;

/**
 * Sharing to WeChat, QQ and Weibo: the app's share code hands its request to the SDK (stand-in), and
 * the other app's answer, delivered as that app would, reaches the app's own handler.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareToAppsTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		WXApiStandIn.lastRequest = null;
		QQShareStandIn.lastParams = null;
		WeiboShareStandIn.lastRequest = null;
	}

	private static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView()).getText().toString();
	}

	private static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void weixinTimelineShareIsSentAndWeixinsAnswerIsHandled() {
		install("com.tencent.mm");
		AppModels.getInstance().getUserService().login(new UserService.AppUserInfo("13900000002", "sid=x"));
		WeixinShare.getInstance().shareWebpageToTimeline("http://share.example/s?id=1", "title", "subtitle", new byte[16],
				R.id.weixin_transaction_id_invitation);

		SendMessageToWX.Req req = (SendMessageToWX.Req) WXApiStandIn.lastRequest;
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals(String.valueOf(R.id.weixin_transaction_id_invitation), req.transaction);

		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		resp.transaction = req.transaction;
		Bundle answer = new Bundle();
		resp.toBundle(answer);
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
				new Intent(activity, WXEntryActivity.class).putExtras(answer)).create().get();

		assertTrue(entry.isFinishing());
		assertTrue(AppModels.getInstance().getPreferenceStore().getUserValue(Boolean.class, "shared_to_weixin_timeline", false));
	}

	@Test
	public void withoutWeixinNothingIsSentAndTheUserIsTold() {
		WeixinShare.getInstance().shareWebpageToTimeline("http://share.example/s?id=1", "title", "subtitle", null, 1);

		assertNull(WXApiStandIn.lastRequest);
		assertEquals(activity.getString(R.string.toast_weixin_not_installed), latestToast());
	}

	/** The older controller's invitation share, given a failure callback, tells that callback when WeChat is missing. */
	@Test
	public void withoutWeixinTheOlderShareTellsItsFailureCallback() {
		final boolean[] failed = new boolean[1];
		new WeixinShareController(Robolectric.buildActivity(RoboActivity.class).setup().get()).share(1L, () -> failed[0] = true);

		assertNull(WXApiStandIn.lastRequest);
		assertTrue(failed[0]);
	}

	@Test
	public void qqShareIsSentAndQqsErrorIsShown() {
		install("com.tencent.mobileqq");
		QqShareHelper.getInstance().shareToQq("http://img.example/a.jpg", "title", "http://share.example/s", "summary", activity);

		assertEquals("qq", QQShareStandIn.lastTarget);
		assertEquals("http://share.example/s", QQShareStandIn.lastParams.getString("targetUrl"));
		assertEquals(2, QQShareStandIn.lastParams.getInt("cflag"));

		QQShareStandIn.lastListener.onError(new UiError(-1, "refused", null));
		assertEquals(activity.getString(R.string.toast_share_to_qq_qzone_failed), latestToast());
	}

	@Test
	public void weiboShareIsSentWithTextAndImage() throws Exception {
		install("com.sina.weibo");
		File image = File.createTempFile("share", ".jpg");
		image.deleteOnExit();
		new FileOutputStream(image).close();
		new WeiboShare().sendWeiboShare(activity, image.getPath(), "text and link");

		assertNotNull(WeiboShareStandIn.lastRequest);
		assertEquals("text and link", WeiboShareStandIn.lastRequest.multiMessage.textObject.text);
		assertEquals(image.getPath(), WeiboShareStandIn.lastRequest.multiMessage.imageObject.imagePath);
	}

	/** A secret shared through the system's chooser carries its content and its link. */
	@Test
	public void secretSharedBySystemCarriesItsContentAndLink() throws Exception {
		// a screen of the app shares it
		Activity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		new SecretShare(new Secret("77", "Rain again", null, false, null), activity, null).shareBySystem();
		Intent chooser = null;
		for (long end = System.currentTimeMillis() + 30000; chooser == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			chooser = shadowOf(activity).getNextStartedActivity();
		}
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Rain again") && text.contains("77"));
	}

	/** A secret shared to Weibo carries its link once, tracked for Weibo. */
	@Test
	public void secretSharedToWeiboCarriesItsLinkOnce() throws Exception {
		install("com.sina.weibo");
		Activity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		new SecretShare(new Secret("77", "Rain again", null, false, null), activity, null).shareToWeibo();
		for (long end = System.currentTimeMillis() + 30000; WeiboShareStandIn.lastRequest == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		String text = WeiboShareStandIn.lastRequest.multiMessage.textObject.text;
		assertTrue(text, text.contains("Rain again") && text.contains("77?utm_source=weibo&utm_medium=android_secret_share"));
		assertEquals(text, text.indexOf("utm_source"), text.lastIndexOf("utm_source"));
	}

	@Test
	public void withoutWeiboNothingIsSentAndTheUserIsTold() {
		new WeiboShare().sendWeiboShare(activity, null, "text");

		assertNull(WeiboShareStandIn.lastRequest);
		assertEquals(activity.getString(R.string.toast_weibo_not_installed), latestToast());
	}
}
