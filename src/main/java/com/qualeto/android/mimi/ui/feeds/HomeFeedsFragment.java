/*
 * Builds the home screen around the feed list. It inflates its own layout, wires the publish,
 * notification and title buttons, then nests the superclass's list view inside feedsContainer. The
 * red dot and the notification badge are derived from user preference values and recomputed when
 * onPreferenceChanged sees one of those keys. Tapping the title builds a full-screen circle popup
 * from the loaded profile, reused until circleListDirty is set, and each item in it opens a circle
 * feed, organization setup or circle discovery. handleFeedAction maps integer codes to refresh,
 * scroll and reload calls and is used by the footer and by onResume.
 */
package com.qualeto.android.mimi.ui.feeds;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.activities.NotificationActivity;
import com.qualeto.android.mimi.ui.activities.circle.SetOrgActivity;
import com.qualeto.android.mimi.ui.activities.discover.DiscoverCircleActivity;
import com.qualeto.android.mimi.ui.activities.secret.CircleFeedsActivity;
import com.qualeto.android.mimi.ui.widgets.CircleItem;
import com.qualeto.android.mimi.ui.widgets.DropDownItemList;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.CircleHelper;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.UserProfileLoader;

import org.apache.commons.lang.StringUtils;

public class HomeFeedsFragment extends FeedListFragment {
	private FrameLayout feedsContainer;
	private View feedsEmptyView;
	private TextView notificationCountView;
	private TextView titleView;
	private PopupWindow circlePopup;
	/**
	 * Set when any red-dot or settings preference changes; while true, each title tap builds a new
	 * popup instead of reusing the old one.
	 */
	private boolean circleListDirty;
	private ImageView redDotView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View layout = inflater.inflate(R.layout.fragment_feeds, container, false);
		// Reset so the empty-view stub is inflated again inside this newly inflated layout.
		feedsEmptyView = null;
		feedsContainer = (FrameLayout) layout.findViewById(R.id.feeds_secrets);
		layout.findViewById(R.id.new_secret).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EventReporter.reportEvent(EventReporter.TrackEvent.PUBLISH_SECRET_IN_HOME);
				((NavigationActivity) getActivity()).showPublishDialog(null);
			}
		});
		notificationCountView = (TextView) layout.findViewById(R.id.notification_count);
		redDotView = (ImageView) layout.findViewById(R.id.red_dot);
		((ViewGroup) notificationCountView.getParent()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotificationActivity.start(getActivity(), notificationCountView.getVisibility() == View.VISIBLE);
			}
		});
		// The dot shows if any holds: there is no app organization and the not-set flag is true,
		// the unread joinable circle count is nonzero, or the discover flag is true; with all
		// defaults, a new user sees the dot.
		AppUtils
				.setVisibilityIfChanged(
						redDotView,
						(!UserProfileLoader.getInstance().hasAppOrganization()
								&& preferences.getUserValue(boolean.class, "show_organization_not_setted_red_dot", true) || preferences
								.getUserValue(long.class, "unread_new_joinable_circle_count", 0L) != 0 || preferences
								.getUserValue(boolean.class, "show_discover_red_dot", true)) ? View.VISIBLE
								: View.GONE);
		titleView = (TextView) layout.findViewById(R.id.title_feed);
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title shows this text while the profile loads; the popup's dismiss listener
				// restores the app name.
				titleView.setText("进入圈子");
				UserProfileLoader.getInstance().requireProfileAndPrivilege(getActivity(), new UserProfileLoader.UserProfileCallback() {
					@Override
					public void onProfileReady(final UserProfile profile, UserPrivilege privileges) {
						// A cached popup is reused unless it was never built or the preferences
						// changed since it was built.
						if ((circlePopup == null) || circleListDirty) {
							ViewGroup circleListLayout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(
									R.layout.feeds_fragment_circle_list, null);
							TextView findMore = (TextView) circleListLayout.findViewById(R.id.find_more);
							findMore.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Clearing both values fires onPreferenceChanged, which marks
									// the list dirty and recomputes the header red dot.
									preferences.saveUserValue(false, "show_discover_red_dot");
									preferences.saveUserValue(0L, "unread_new_joinable_circle_count");
									DiscoverCircleActivity.start(getActivity());
									circlePopup.dismiss();
								}
							});
							// The find-more item shows its own red dot unless the unread count is
							// zero and the discover flag is false.
							findMore.setCompoundDrawablesWithIntrinsicBounds(
									0,
									0,
									(preferences.getUserValue(long.class, "unread_new_joinable_circle_count", 0L) == 0 && !preferences
											.getUserValue(boolean.class, "show_discover_red_dot", true)) ? 0
											: R.drawable.ic_red_dot, 0);
							ScrollView circleScrollView = (ScrollView) circleListLayout.findViewById(R.id.scroll_view);
							circleScrollView.addView(CircleHelper.createCircleList(getActivity(), profile,
									new DropDownItemList.ItemClickListener() {
										@Override
										public void onItemClick(CircleItem item) {
											// Items are told apart by id: the FRIEND name opens
											// the friend feed, the ORGANIZATION name clears its
											// red-dot flag and opens organization setup, the
											// user's own organization id opens that organization's
											// feed, and any other id opens a circle feed.
											if (StringUtils.equals(item.getCircle().getId(), FeedType.FRIEND.name())) {
												CircleFeedsActivity.start(getActivity(), FeedType.FRIEND, null);
											} else if (StringUtils.equals(item.getCircle().getId(),
													FeedType.ORGANIZATION.name())) {
												preferences.saveUserValue(false,
														"show_organization_not_setted_red_dot");
												SetOrgActivity.start(getActivity(), false);
											} else {
												OrganizationV2 organization = profile.getAppOrganizationV2();
												if (organization != null
														&& StringUtils.equals(item.getCircle().getId(),
																organization.getId())) {
													CircleFeedsActivity.start(getActivity(),
															FeedType.ORGANIZATION, organization);
												} else {
													CircleFeedsActivity.start(getActivity(), FeedType.CIRCLE,
															item.getCircle());
												}
											}
											circlePopup.dismiss();
										}
									}));
							// A focusable, full-screen popup; a background drawable is set so that
							// touches outside it dismiss it.
							circlePopup = new PopupWindow(circleListLayout, ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT, true);
							circlePopup.setTouchable(true);
							circlePopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
							circlePopup.setOutsideTouchable(true);
							circlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
								@Override
								public void onDismiss() {
									titleView.setText(R.string.app_name);
									titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dropdown_down, 0);
								}
							});
						}
						// Guards against showing twice; the arrow points up while open and the
						// dismiss listener turns it back down.
						if (!circlePopup.isShowing()) {
							circlePopup.showAsDropDown(titleView);
							titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dropdown_up, 0);
						}
					}
				}, false);
			}
		});

		// The superclass's list view is inserted at index 0 of the FrameLayout, so it is drawn
		// beneath the container's other children.
		View listFragLayout = super.onCreateView(inflater, container, bundle);
		feedsContainer.addView(listFragLayout, 0);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateNotificationCount();
	}

	@Override
	protected ViewGroup createFooterView() {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setClipChildren(true);

		TextView hint = new TextView(getActivity());
		hint.setGravity(Gravity.CENTER);
		hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		hint.setSingleLine();
		hint.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(
				displayMetrics, 44)));
		hint.setTextColor(getResources().getColor(R.color.light_black));

		hint.append("还想看更多？");
		hint.append(AppUtils.highlightText("点击刷新", getResources().getColor(R.color.green)));

		layout.addView(hint);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleFeedAction(1);
			}
		});
		return layout;
	}

	@Override
	protected void updateEmptyView(boolean showEmpty) {
		if (!showEmpty) {
			AppUtils.setVisibilityIfChanged(feedsEmptyView, View.GONE);
			return;
		}

		// The stub is inflated only the first time the list is empty, and its button is wired
		// then; later calls only toggle visibility.
		if (feedsEmptyView == null) {
			ViewStub stub = (ViewStub) getView().findViewById(R.id.stub_feeds_empty_view);
			feedsEmptyView = stub.inflate();
			feedsEmptyView.findViewById(R.id.manage_my_circle_btn).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DiscoverCircleActivity.start(getActivity());
				}
			});
		}

		AppUtils.setVisibilityIfChanged(feedsEmptyView, View.VISIBLE);
	}

	private void updateNotificationCount() {
		int unreadCount = preferences.getUserValue(int.class, "unread_notification_count", 0);
		// Background level 1 marks unread notifications and level 0 none; counts above 99 are
		// capped, so 120 displays as "99+".
		notificationCountView.getBackground().setLevel(unreadCount > 0 ? 1 : 0);
		notificationCountView.setText(unreadCount > 99 ? "99+" : String.valueOf(unreadCount));
		notificationCountView.setTextColor(getResources().getColor(unreadCount > 0 ? R.color.light_red : R.color.light_black));
	}

	// 0: 重新加载；1: 刷新并回到顶部；2: 刷新后滚动到新位置；3: 回到顶部
	public void handleFeedAction(int action) {
		if (action == 1) {
			refreshFeeds();
			refreshFeedList(true);
		} else if (action == 2) {
			// The flag is set before the refresh so that the success callback for this load sees
			// it.
			scrollToNewAfterNextLoad();
			refreshFeeds();
		} else if (action == 0) {
			reloadFeeds();
		} else if (action == 3) {
			refreshFeedList(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume while the empty view is visible, so an empty home screen retries
		// when the user returns.
		if (feedsEmptyView != null && feedsEmptyView.getVisibility() == View.VISIBLE) {
			handleFeedAction(0);
		}
	}

	@Override
	protected void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Preference callbacks can arrive while the fragment is detached from its activity, when
		// getActivity is null, so they are ignored then.
		if (getActivity() == null) {
			return;
		}
		if ("unread_notification_count".equals(key)) {
			updateNotificationCount();
		} else if ("user_settings".equals(key) || "show_organization_not_setted_red_dot".equals(key)
				|| "show_discover_red_dot".equals(key) || "unread_new_joinable_circle_count".equals(key)) {
			// The same three conditions as in onCreateView, checked in a different order.
			circleListDirty = true;
			AppUtils
					.setVisibilityIfChanged(
							redDotView,
							(!UserProfileLoader.getInstance().hasAppOrganization()
									&& preferences.getUserValue(boolean.class, "show_organization_not_setted_red_dot",
											true)
									|| preferences.getUserValue(boolean.class, "show_discover_red_dot", true) || preferences
									.getUserValue(long.class, "unread_new_joinable_circle_count", 0L) != 0) ? View.VISIBLE
									: View.GONE);
		}
	}
}
