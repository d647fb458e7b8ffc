package com.qualeto.android.mimi.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.ImageSearchHotsType;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.stub.server.ChatStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The image screens: viewing and deleting, cropping, the image search and the image that may be seen once. */
@RunWith(RobolectricTestRunner.class)
public class ImageScreensTest {

	@After
	public void signOut() throws Exception {
		SecretTestSupport.settle();
		AppModels.getInstance().getUserService().logout();
	}

	private static byte[] png() {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static Activity caller() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void imageFromTheServerIsShownAndItsDeletionReported() throws Exception {
		SignIn.as(SecretTestSupport.phone());
		String url = ChatStandIn.addImage(png());
		Activity caller = caller();
		DeletableImageActivity.start(caller, url, null);
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(53, request.requestCode);
		DeletableImageActivity image = Robolectric.buildActivity(DeletableImageActivity.class, request.intent).setup().get();
		SecretTestSupport.waitFor(() -> ((ImageView) image.findViewById(R.id.image)).getDrawable() != null);
		assertEquals(View.GONE, image.findViewById(R.id.reload).getVisibility());

		shadowOf(image).clickMenuItem(R.id.action_delete);
		assertTrue(image.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(image).getResultCode());
	}

	/** The saved crop keeps the picture's colours (drawn natively, so its pixels are real). */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void croppedImageIsSavedAndItsPathReturned() throws Exception {
		File source = File.createTempFile("photo", ".png");
		source.deleteOnExit();
		Files.write(source.toPath(), png());
		Activity caller = caller();
		CropImageActivity.start(caller, source.getPath());
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class,
				shadowOf(caller).getNextStartedActivityForResult().intent).setup().visible().get();
		SecretTestSupport.settle();
		// the crop frame is placed when the image is first drawn
		View cropView = crop.findViewById(R.id.crop_image);
		cropView.draw(new Canvas(Bitmap.createBitmap(cropView.getWidth(), cropView.getHeight(), Bitmap.Config.ARGB_8888)));
		ViewGroup buttons = (ViewGroup) ((ViewGroup) crop.findViewById(R.id.crop_image).getParent()).getChildAt(1);
		buttons.getChildAt(1).performClick();
		SecretTestSupport.waitFor(crop::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		byte[] jpeg = Files.readAllBytes(new File(shadowOf(crop).getResultIntent().getStringExtra("path")).toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		int pixel = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 230 && Color.green(pixel) < 25 && Color.blue(pixel) < 25);
	}

	@Test
	public void imageFoundByAHotWordIsDownloadedAndReturned() throws Exception {
		SignIn.as(SecretTestSupport.phone());
		byte[] bytes = png();
		ChatStandIn.addImage(bytes);
		Activity caller = caller();
		SearchImageActivity.start(caller, ImageSearchHotsType.CHAT_ICON, false);
		SearchImageActivity search = Robolectric.buildActivity(SearchImageActivity.class,
				shadowOf(caller).getNextStartedActivityForResult().intent).setup().visible().get();
		GridView hotWords = (GridView) search.findViewById(R.id.hot_search_keys);
		hotWords.measure(0, 0);
		hotWords.layout(0, 0, 480, 200);
		hotWords.getChildAt(0).performClick();
		View grid = search.findViewById(R.id.grid_view);
		// the results come after the grid's footer
		SecretTestSupport.waitFor(() -> grid.getVisibility() == View.VISIBLE && ((android.widget.AdapterView<?>) grid).getAdapter().getCount() > 1);
		android.widget.AdapterView<?> images = (android.widget.AdapterView<?>) grid;
		for (int i = 0; i < images.getAdapter().getCount(); i++) {
			View found = images.getAdapter().getView(i, null, images);
			if (found.getTag(R.id.image_search_tag) != null) {
				images.getOnItemClickListener().onItemClick(images, found, i, i);
				break;
			}
		}
		SecretTestSupport.waitFor(search::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		assertArrayEquals(bytes, Files.readAllBytes(new File(shadowOf(search).getResultIntent().getStringExtra("path")).toPath()));
	}

	@Test
	public void transientImageIsReportedReadOnceShownAndClosesWhenReleased() throws Exception {
		String[] sender = ChatStandIn.addUser(SecretTestSupport.phone(), "Sender");
		String phone = SecretTestSupport.phone();
		SignIn.as(phone);
		String chat = ChatStandIn.addChat("ANONYMOUS_LETTER", "letter", sender[0], ChatStandIn.userId(phone));
		ChatStandIn.addMessage(chat, sender[0], "a picture");
		String messageId = ChatStandIn.message(chat, "a picture")[0];
		Activity caller = caller();
		TransientImageActivity.start(caller, chat, ChatStandIn.addImage(png()), null, messageId, false);
		TransientImageActivity image = Robolectric.buildActivity(TransientImageActivity.class,
				shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
		SecretTestSupport.waitFor(() -> "true".equals(ChatStandIn.message(chat, "a picture")[1]));

		View tips = image.findViewById(R.id.tips);
		assertEquals(View.VISIBLE, tips.getVisibility());
		long now = SystemClock.uptimeMillis();
		tips.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, image.findViewById(R.id.countdown).getVisibility());
		tips.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(image.isFinishing());
	}
}
