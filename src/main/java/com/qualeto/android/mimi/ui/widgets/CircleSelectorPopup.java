/*
 * Shows a full-window overlay for picking which circle's feed to view, added straight onto the
 * activity's decor view below the status bar. show builds the overlay once, plays fade, rotate and
 * scale animations and fills the list from the user's profile through refreshCircleList. A tap on
 * a circle becomes a FeedCircleSelection that goes to the host, which decides whether the overlay
 * closes. While shown, a preference listener rebuilds the list when two settings keys change. Both
 * closing paths end in removeAfterDelay, which clears the selection, unregisters the listener and
 * detaches the view; setHost must be called before any tap, since host is used without a null
 * check.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.ui.CircleFeedClickHandler;
import com.qualeto.android.mimi.ui.activities.circle.MyCircleActivity;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.CircleHelper;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.mimi.util.UserProfileLoader;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 圈子选择对话框
 * 
 */
public class CircleSelectorPopup implements View.OnClickListener {
	private static final Logger logger = LoggerFactory.getLogger(CircleSelectorPopup.class);
	/**
	 * Shared by every instance and fetched once when the class loads.
	 */
	private static PreferenceStore preferenceStore = AppModels.getInstance().getPreferenceStore();
	private static UserService userService = AppModels.getInstance().getUserService();
	
	/**
	 * Drawable shown in the description view; 0 until setBackgroundRes is called.
	 */
	private int backgroundRes;
	
	private ViewGroup decorView;
	
	private View rootView;
	private CircleSelectorHolder holder;
	
	/**
	 * Set true at the end of show and false when the fade-out starts, so close taps during the
	 * fade are ignored.
	 */
	private boolean visible;
	
	private Activity activity;
	
	private CircleFeedClickHandler host;
	/**
	 * Last circle picked; re-applied after a preference-driven rebuild and cleared by
	 * removeAfterDelay.
	 */
	private FeedCircleSelection selection;
	
	private DisplayImageOptions imageOptions;
	
	private AlphaAnimation fadeOutAnimation;
	private AlphaAnimation fadeInAnimation;
	private Animation rotateAnimation;
	private Animation scaleAnimation;
	
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
	
	public CircleSelectorPopup(Activity activity) {
		this.activity = activity;
		
	    // RGB_565 uses two bytes per pixel with no alpha, half the memory of ARGB_8888.
	    this.imageOptions = new DisplayImageOptions.Builder()
	    		.bitmapConfig(Bitmap.Config.RGB_565)
	    		.build();
	    
	    preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if("organization_splits".equals(key)
						|| "user_settings".equals(key)) {
					// show registers this listener before the holder exists the first time, hence
					// the null check.
					if (holder != null) {
						refreshCircleList();
						if (selection != null) {
							applySelection(selection);
						}
					}
				}
			}
		};
	}
	
	private void refreshCircleList() {
		UserProfileLoader.getInstance().requireProfileAndPrivilege(activity, new UserProfileLoader.UserProfileCallback() {
			@Override
			public void onProfileReady(UserProfile profile, UserPrivilege privilege) {
				// Each rebuild drops the old list views before adding a new list built from the
				// current profile.
				holder.listContainer.removeAllViews();
				holder.listContainer.addView(CircleHelper.createCircleList(activity, profile, new DropDownItemList.ItemClickListener() {
					@Override
					public void onItemClick(CircleItem item) {
						FeedCircleSelection feedCircleSelection;
						// Mapping: the FRIEND id gives a friends feed with an unnamed circle; the
						// ORGANIZATION id opens MyCircleActivity and gives an organization feed
						// with a fixed label; an id equal to the profile's own organization gives
						// that organization; anything else is a plain circle feed.
						if (StringUtils.equals(item.getCircle().getId(), FeedType.FRIEND.name())) {
							// 好友
							feedCircleSelection = new FeedCircleSelection(FeedType.FRIEND, new Circle(null, activity.getString(R.string.circle_selector_desc_friends)));
						} else if (StringUtils.equals(item.getCircle().getId(), FeedType.ORGANIZATION.name())) {
							// 我的组织
							MyCircleActivity.start(activity);
							feedCircleSelection = new FeedCircleSelection(FeedType.ORGANIZATION, new Circle(null, "公司/学校"));
						} else {
							OrganizationV2 organization = profile.getAppOrganizationV2();
							if (organization != null && StringUtils.equals(item.getCircle().getId(), organization.getId())) {
								feedCircleSelection = new FeedCircleSelection(FeedType.ORGANIZATION, organization);
							} else {
								feedCircleSelection = new FeedCircleSelection(FeedType.CIRCLE, item.getCircle());
							}
						}
						// The host hears of the pick first; only then is it stored and applied,
						// which may close the overlay.
						host.onFeedClicked(feedCircleSelection);
						
						selection = feedCircleSelection;
						applySelection(selection);
					}
				}));
			}
		}, false);
	}
	
	public void setHost(CircleFeedClickHandler host) {
		this.host = host;
	}
	
	public void setBackgroundRes(int backgroundRes) {
		this.backgroundRes = backgroundRes;
	}

	@Override
	public void onClick(View v) {
		if (!visible) {
			return;
		}
		
		if (v == holder.closeButton) {
			// 关闭按钮
			host.onCompleted();
			hide();
		} 
	}
	
	private void applySelection(FeedCircleSelection feedCircleSelection) {
		// When the host handles the pick, the overlay is detached 500 ms later.
		if (host.handleFeedClick(holder.root, feedCircleSelection)) {
			removeAfterDelay(500);
		}
	}
	
	public boolean isShowing() {
		// isShown is true only when the root and all its ancestors are visible and attached to a
		// window.
		return holder != null && holder.root.isShown();
	}
	
	public void show() {
		// Registered on every show and removed again in removeAfterDelay.
		preferenceStore.addListener(preferenceListener);
		
		if (rootView == null) {
			decorView = (ViewGroup) activity.getWindow().getDecorView();
			
			// Inflating against the decor view, without attaching, gives the FrameLayout params
			// that the cast below relies on.
			rootView = LayoutInflater.from(activity).inflate(R.layout.circle_selector_container, decorView, false);
			holder = new CircleSelectorHolder(rootView);
			
			refreshCircleList();
		}
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
		// Top margin equals the status bar height, so the overlay starts just under it.
		params.setMargins(0, AppUtils.getStatusBarHeight(activity), 0, 0);
		// addView throws IllegalStateException for a view that still has a parent, so it is
		// detached first; re-adding also puts it above the decor view's other children.
		decorView.removeView(rootView);
		decorView.addView(rootView, params);
		
		ImageLoader.getInstance().displayImage("drawable://" + backgroundRes, (ImageView) holder.descView, imageOptions);
		
		AppUtils.setVisibilityIfChanged(holder.root, View.VISIBLE);
		
		if (fadeInAnimation == null) {
			// Fades from 10% to full opacity over 200 ms.
			fadeInAnimation = new AlphaAnimation(0.1f, 1.0f);
			fadeInAnimation.setDuration(200);
		}
		holder.root.startAnimation(fadeInAnimation);
		
		if (rotateAnimation == null) {
			// Turns the close button 45 degrees about its centre over 300 ms; fillAfter keeps it
			// turned once done.
			rotateAnimation = new RotateAnimation(0, 45, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(300);
			rotateAnimation.setFillAfter(true);
		}
		holder.closeButton.startAnimation(rotateAnimation);
		
		if (scaleAnimation == null) {
			scaleAnimation = AnimationUtils.loadAnimation(activity, R.anim.post_secret_scale_set);
		}
		holder.descView.startAnimation(scaleAnimation);
		holder.listContainer.startAnimation(scaleAnimation);
		
		// Rebuilt on every show so the list matches the latest profile.
		refreshCircleList();
		holder.closeButton.setOnClickListener(this);
		
		visible = true;
	}
	
	public void hide() {
		if (fadeOutAnimation == null) {
			// Fades fully out over 300 ms, speeding up; built once with its listener and reused.
			fadeOutAnimation = new AlphaAnimation(1.0f, 0f);
			fadeOutAnimation.setDuration(300);
			fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { visible = false; }
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationEnd(Animation animation) {
					// Once the fade ends the view is detached with no extra delay.
					removeAfterDelay(0);
				}
			});
		}
		holder.root.startAnimation(fadeOutAnimation);
	}
	
	private void removeAfterDelay(long delay) {
		// Clearing and unregistering happen at once; only detaching the view waits for the delay.
		selection = null;
		
		preferenceStore.removeListener(preferenceListener);
		
		ThreadUtils.postDelayed(new Runnable() {
			@Override
			public void run() {
				decorView.removeView(rootView);
			}
		}, delay);
	}

	/**
	 * Holds the overlay root and the three child views looked up once by id.
	 */
	public static class CircleSelectorHolder {
		protected View root;
		protected View closeButton;
		protected View descView;
		protected ViewGroup listContainer;
		
		public CircleSelectorHolder(View root) {
			this.root = root;
			
			closeButton = root.findViewById(R.id.circle_selector_close);
			descView = root.findViewById(R.id.circle_selector_desc);
			listContainer = (ViewGroup) root.findViewById(R.id.circle_list_container);
		}
	}
}
