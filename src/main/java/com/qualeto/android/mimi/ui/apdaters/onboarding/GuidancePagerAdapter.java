/*
 * Four-page onboarding pager where each page is a guidance_page layout with a background image and
 * a foreground image. Both images are decoded synchronously through Universal Image Loader at
 * screen size. Each page is added to the container when it is instantiated and removed when it is
 * destroyed. The IconPagerAdapter side gives the page indicator the same circle icon for every
 * page.
 */
package com.qualeto.android.mimi.ui.apdaters.onboarding;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.viewpagerindicator.IconPagerAdapter;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;

public class GuidancePagerAdapter extends PagerAdapter implements IconPagerAdapter {
	private Context context;
	private DisplayMetrics displayMetrics;
	/**
	 * Background and foreground drawables are paired by index, so both arrays must stay the same
	 * length; the page count comes from bgImages.
	 */
	private int[] bgImages = new int[] { R.drawable.account_guidance_bg_0, R.drawable.account_guidance_bg_1, R.drawable.account_guidance_bg_2,
			R.drawable.account_guidance_bg_3 };
	private int[] images = new int[] { R.drawable.account_guidance_0, R.drawable.account_guidance_1, R.drawable.account_guidance_2, R.drawable.account_guidance_3 };
	private DisplayImageOptions displayOptions;

	public GuidancePagerAdapter(Context context) {
		super();
		this.context = context;
		displayMetrics = context.getResources().getDisplayMetrics();
		// Images are cached in memory only, and RGB_565 keeps no alpha and uses two bytes per
		// pixel instead of four.
		displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return bgImages.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// The object returned for each page is the page layout itself, so identity comparison is
		// enough.
		return view == obj;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.guidance_page, null);
		ImageView bgImageView = (ImageView) layout.findViewById(R.id.bg_image);
		ImageView imageView = (ImageView) layout.findViewById(R.id.text_image);
		// loadImageSync blocks the calling thread until the drawable is decoded, targeting full
		// screen width and height in pixels.
		Bitmap bmBG = ImageLoader.getInstance().loadImageSync(AppUtils.toDrawableUri(bgImages[position]), new ImageSize(displayMetrics.widthPixels, displayMetrics.heightPixels), displayOptions);
		Bitmap bm = ImageLoader.getInstance().loadImageSync(AppUtils.toDrawableUri(images[position]), new ImageSize(displayMetrics.widthPixels, displayMetrics.heightPixels), displayOptions);
		bgImageView.setImageBitmap(bmBG);
		imageView.setImageBitmap(bm);
		container.addView(layout);
		// Only the first page moves its foreground image down, to a 70dp top margin, keeping the
		// other margins as they are.
		if (position == 0) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			params.setMargins(params.leftMargin, AppUtils.dpToPx(container.getResources().getDisplayMetrics(), 70.0F), params.rightMargin, params.bottomMargin);
			imageView.setLayoutParams(params);
		}
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getIconResId(int position) {
		return R.drawable.ic_circle_indicator;
	}

}
