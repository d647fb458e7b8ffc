package com.qualeto.android.mimi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.io.File;
import java.io.FileOutputStream;

/** What the application sets up at the start: the image loader and the logging. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainApplicationTest {

	@Test
	public void startedAppLoadsAnImageFromAFileThroughTheLoader() throws Exception {
		assertSame(RuntimeEnvironment.getApplication(), MainApplication.getInstance());
		assertSame(MainApplication.getInstance(), com.qualeto.android.config.MainApplication.getContext());

		Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.RED);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			source.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Bitmap loaded = ImageLoader.getInstance().loadImageSync("file://" + file.getAbsolutePath());
		assertNotNull(loaded);
		// the configured EXACTLY_STRETCHED scale type keeps the 4:3 shape
		assertEquals(loaded.getWidth() * 3 / 4, loaded.getHeight(), 1);
		assertEquals(Color.RED, loaded.getPixel(loaded.getWidth() / 2, loaded.getHeight() / 2));

		// not in dev mode (QUALETO_DEV is false): INFO and up
		assertEquals(Level.INFO, ((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).getLevel());
	}
}
