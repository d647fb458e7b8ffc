package com.qualeto.android.mimi.ui.activities.chat;

import static com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.stub.server.ChatStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** A picture picked from the album and confirmed is sent to the single chat as an image message. */
@RunWith(RobolectricTestRunner.class)
public class SingleChatImageTest {

	@Test
	public void pickedImageIsSentToTheChat() throws Exception {
		String[] alice = ChatTestSupport.startAs("13900000701", "Alice");
		String[] bob = ChatStandIn.addUser("13900000702", "Bob");
		final String chatId = ChatStandIn.addChat("ANONYMOUS_LETTER", null, alice[0], bob[0]);
		ChatTestSupport.login("13900000701", alice);
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		// a device with storage and an album app
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ResolveInfo album = new ResolveInfo();
		album.activityInfo = new ActivityInfo();
		album.activityInfo.packageName = "album";
		album.activityInfo.name = "album.Pick";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/image"), album);

		HandlerRegistry.getInstance().getChatMessageManager().loadChatPreviews();
		waitFor(() -> AppModels.getInstance().getChatBaseCache().getBase(chatId) != null);
		SingleChatBase chat = (SingleChatBase) AppModels.getInstance().getChatBaseCache().getBase(chatId);
		SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class,
				SingleChatActivity.createIntent(RuntimeEnvironment.getApplication(), chat, false, false)).setup().get();

		// the album answers with the picture, then the confirm screen with "send, keep it"
		activity.clickOnAlbum(null);
		ShadowActivity screen = shadowOf(activity);
		screen.receiveResult(screen.getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		Intent confirm = screen.getNextStartedActivity();
		screen.receiveResult(confirm, Activity.RESULT_OK, new Intent().putExtra("autoRemove", false));

		waitFor(() -> ChatStandIn.kinds(chatId).contains("image"));
	}
}
