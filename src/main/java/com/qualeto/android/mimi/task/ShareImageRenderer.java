package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.ui.EmoticonHelper;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Draws a secret as a share picture: its image scaled to a screen-wide square, with the secret's
 * text centred on it, written to a JPEG file named after the secret.
 */
public class ShareImageRenderer extends ImageFileHelper {

	public ShareImageRenderer(Activity activity) {
		super(activity);
	}

	public void render(final Secret secret, final Bitmap image, ShareImageCallback callback) {
		deliver(new Callable<File>() {
			@Override
			public File call() {
				return draw(secret, image);
			}
		}, callback);
	}

	private File draw(Secret secret, Bitmap image) {
		File file = FileCache.getTmpFile(activity, secret.getId() + "_share.jpg");
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int padding = width / 10;
		Bitmap card = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		try {
			Canvas canvas = new Canvas(card);
			canvas.drawColor(Color.WHITE);
			if (image != null) {
				Bitmap scaled = Bitmap.createScaledBitmap(image, width, width, true);
				canvas.drawBitmap(scaled, 0, 0, null);
				if (scaled != image) {
					scaled.recycle();
				}
			}
			TextPaint textPaint = new TextPaint();
			textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(activity.getResources().getDimensionPixelSize(R.dimen.secret_information_text) * 2);
			textPaint.setColor(image != null ? Color.WHITE : Color.BLACK);
			String content = EmoticonHelper.toPlainText(secret.getContent());
			StaticLayout layout = new StaticLayout(content == null ? "" : content, textPaint, width - padding * 2,
					Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
			canvas.save();
			canvas.translate(padding, (width - layout.getHeight()) / 2.0f);
			layout.draw(canvas);
			canvas.restore();
			return writeJpeg(card, file) ? file : null;
		} finally {
			card.recycle();
		}
	}
}
