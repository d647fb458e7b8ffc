/*
 * Shows one image full screen in a zoomable PhotoView, showing a thumbnail first when one is
 * given. onCreate reads both URLs from the intent. loadThumbnail displays the thumbnail and starts
 * loadFullImage when it fails, completes or is cancelled. loadFullImage drives the round progress
 * bar and the reload view through its listeners. Tapping the photo or the container closes the
 * screen, and tapping reload runs loadFullImage again. Subclasses can swap the layout and override
 * loadFullImage and displayBitmap.
 */
package com.qualeto.android.mimi.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.RoundProgressBar;
import com.qualeto.android.mimi.util.AppUtils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity extends BaseMimiActivity implements View.OnClickListener
{
	protected PhotoView photoView;
	protected View container;
	protected DisplayImageOptions displayOptions;

	private RoundProgressBar progressBar;
	private View reloadView;

	private String imageUrl;
	private String thumbnailUrl;

	/**
	 * Lets the user zoom in up to ten times.
	 */
	private final float maxScale = 10.0f;

	/**
	 * Lets subclasses pass their own class with the same two extras.
	 */
	protected static Intent createIntent(Context context, Class<?> cls, String imageUrl, String thumbnailUrl)
	{
		Intent intent = new Intent(context, cls);
		intent.putExtra("imageUrl", imageUrl);
		intent.putExtra("thumbnailUrl", thumbnailUrl);
		return intent;
	}

	public static void start(Context context, String imageUrl, String thumbnailUrl)
	{
		Intent intent = createIntent(context, ImageActivity.class, imageUrl, thumbnailUrl);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.img_zoom_in_center, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());

		initViews();

		imageUrl = getIntent().getStringExtra("imageUrl");
		thumbnailUrl = getIntent().getStringExtra("thumbnailUrl");

		// Caches the full image both on disk and in memory.
		displayOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).build();

		// With no thumbnail, the full image is loaded right away.
		if (thumbnailUrl != null)
			loadThumbnail();
		else
		    loadFullImage();
	}

	protected void initViews()
	{
		photoView = (PhotoView) findViewById(R.id.image);
		container = findViewById(R.id.container);
		progressBar = (RoundProgressBar) findViewById(R.id.progress_bar);
		reloadView = findViewById(R.id.reload);

		container.setOnClickListener(this);
		reloadView.setOnClickListener(this);

		photoView.setMaxScale(maxScale);

		photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			@Override
			public void onPhotoTap(View view, float x, float y) {
				finish();
			}
		});
	}

	/**
	 * Subclasses may supply another layout, but it must contain the ids looked up in
	 * initViews.
	 */
	protected int getLayoutId()
	{
		return R.layout.activity_image;
	}

	private void loadThumbnail()
	{
		ImageLoader.getInstance().displayImage(thumbnailUrl, photoView, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// Failure, success and cancellation of the thumbnail each go on to the full image,
				// so the thumbnail only fills the view in the meantime.
				loadFullImage();
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				loadFullImage();
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				loadFullImage();
			}
		});
	}

	protected void loadFullImage()
	{
		// Requests twice the view's size in each direction, so a 540x960 view asks for 1080x1920.
		// loadImage hands the bitmap to the listener instead of binding it to a view, so
		// displayBitmap decides how it is shown.
		ImageLoader.getInstance().loadImage(imageUrl, new ImageSize(photoView.getWidth() * 2, photoView.getHeight() * 2), displayOptions,new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				AppUtils.setVisibilityIfChanged(progressBar, View.VISIBLE);
				AppUtils.setVisibilityIfChanged(reloadView, View.GONE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				AppUtils.setVisibilityIfChanged(progressBar, View.GONE);
				AppUtils.setVisibilityIfChanged(reloadView, View.VISIBLE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				AppUtils.setVisibilityIfChanged(progressBar, View.GONE);
				AppUtils.setVisibilityIfChanged(reloadView, View.GONE);
				displayBitmap(imageUri, view, loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				AppUtils.setVisibilityIfChanged(progressBar, View.GONE);
				AppUtils.setVisibilityIfChanged(reloadView, View.VISIBLE);
			}
		}, new com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener() {

			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total) {
				// Multiplying before dividing keeps the integer result: max 100 with 250 of 1000
				// bytes gives 25, where dividing first would give 0.
				int progress = (progressBar.getMax() * current) / total;
				progressBar.setProgress(progress);
			}
		});
	}

	/**
	 * Hook for subclasses. Here the full bitmap replaces the thumbnail in photoView.
	 */
	protected void displayBitmap(String imageUri, View view, Bitmap loadedImage) {
		photoView.setImageBitmap(loadedImage);
	}

	@Override
	public void finish()
	{
		super.finish();
		// Pairs with the zoom-in set in start, so closing by a tap or by back zooms out.
		overridePendingTransition(0, R.anim.img_zoom_out_center);
	}

	@Override
	public void onClick(View view)
	{
		if (view == reloadView) {
			// Retries only the full image, not the thumbnail.
			loadFullImage();
		} else if (view == container) {
			finish();
		}
	}
}
