package com.qualeto.android.mimi.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.android.mimi.ui.widgets.MainTabItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

/** The main screen of a signed-in user: its four tabs and the unread badge of the feed tab. */
@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

	@After
	public void signOut() throws Exception {
		SecretTestSupport.settle();
		AppModels.getInstance().getUserService().logout();
	}

	@Test
	public void signedInMainScreenShowsTabsAndCountsUnreadNotifications() throws Exception {
		Intent main = SignIn.as("13900000011");
		// A user who went through the new-user guide before.
		AppModels.getInstance().getUserSettingsCache().setCompleteUserGuide(true);

		NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, main).setup().get();
		ShadowTabHost tabs = shadowOf((FragmentTabHost) navigation.findViewById(android.R.id.tabhost));
		for (MainTabItem.MainNaviTab tab : MainTabItem.MainNaviTab.values()) {
			assertNotNull(tab + " tab missing", tabs.getSpecByTag(tab.name()));
		}

		AppModels.getInstance().getPreferenceStore().saveUserValue(3, "unread_notification_count");
		shadowOf(Looper.getMainLooper()).idle();
		TextView feedBadge = (TextView) shadowOf(tabs.getSpecByTag("FEED")).getIndicatorAsView().findViewById(R.id.unread_count);
		assertEquals(View.VISIBLE, feedBadge.getVisibility());
		assertEquals("3", feedBadge.getText().toString());
	}

	/** The feed's bar shows the app's name with the circles' drop-down arrow from the start, and the unread notification count,
	 * grey 0 with none and 2 with two, which opens the list to be refreshed. */
	@Test
	public void feedShowsTheUnreadNotificationCountAndOpensTheList() throws Exception {
		Intent main = SignIn.as("13900000041");
		AppModels.getInstance().getUserSettingsCache().setCompleteUserGuide(true);
		NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, main).setup().get();
		SecretTestSupport.waitFor(() -> navigation.getFeedFragment() != null && navigation.getFeedFragment().getView() != null);
		TextView title = (TextView) navigation.getFeedFragment().getView().findViewById(R.id.title_feed);
		assertEquals(navigation.getString(R.string.app_name), title.getText().toString());
		assertNotNull(title.getCompoundDrawables()[2]);
		TextView count = (TextView) navigation.getFeedFragment().getView().findViewById(R.id.notification_count);
		assertTrue(count.isShown());
		assertEquals("0", count.getText().toString());

		AppModels.getInstance().getPreferenceStore().saveUserValue(2, "unread_notification_count");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(count.isShown());
		assertEquals("2", count.getText().toString());
		((View) count.getParent()).performClick();
		Intent list = shadowOf(navigation).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), list.getComponent().getClassName());
		assertTrue(list.getBooleanExtra("refresh", false));
	}

	/** The feed's post button shows its picture and opens the circle selector, its picture drawn over the circles to post in. */
	@Test
	public void postButtonShowsItsPictureAndOpensTheCircleSelector() throws Exception {
		Intent main = SignIn.as("13900000021");
		AppModels.getInstance().getUserSettingsCache().setCompleteUserGuide(true);
		NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, main).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ImageView post = (ImageView) navigation.findViewById(R.id.new_secret);
		assertNotNull("post button without a picture", post.getDrawable());
		assertTrue(post.isShown());
		assertTrue(post.getWidth() > post.getPaddingLeft() + post.getPaddingRight());
		assertTrue(post.getHeight() > post.getPaddingTop() + post.getPaddingBottom());
		post.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View desc = navigation.getWindow().getDecorView().findViewById(R.id.circle_selector_desc);
		assertNotNull("no circle selector", desc);
		assertNotNull(((ImageView) desc).getDrawable());
		assertNotNull(navigation.getWindow().getDecorView().findViewById(R.id.circle_list_container));
	}

	/** A new user is asked to follow circles: once loaded, they are listed without the loading spinner over them. */
	@Test
	public void circlesToFollowAreListedWithoutTheSpinner() throws Exception {
		SignIn.as("13900000031");
		FollowCircleActivity follow = Robolectric.buildActivity(FollowCircleActivity.class).setup().get();
		SecretTestSupport.waitFor(() -> SecretTestSupport.textShown(follow.getWindow().getDecorView(), "Photography"));
		assertFalse(follow.findViewById(R.id.loading).isShown());
	}
}
