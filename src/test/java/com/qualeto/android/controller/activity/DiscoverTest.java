package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualeto.android.controller.adapter.AbsSecretAdapter;
import com.qualeto.android.controller.adapter.SecretAdapter;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.android.model.domain.FeedModule;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.view.OrgHistoryList;
import com.qualeto.android.view.SecretCountDownView;
import com.qualeto.mimi.model.domain.mobile.MobileGuidance;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;
import com.qualeto.stub.server.ChatStandIn;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import roboguice.RoboGuice;

/** The older discover screens: topics, hot, nearby, topic and organisation lists of secrets from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest extends StandInTest {

	@Before
	public void signIn() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
	}

	private String post(Map<String, Object> params) throws Exception {
		return http.post("secret/create", params).get("data").get("secret").get("id").asText();
	}

	private static Map<String, Object> params(String... keysAndValues) {
		Map<String, Object> params = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	/** Builds the screen its caller's intent names and waits until its list shows the secret. */
	private <T extends Activity> T openList(Intent intent, Class<T> type, String sid) throws Exception {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shown((ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0), sid);
		return activity;
	}

	/** Waits until the list shows the secret's card; returns its position. */
	private static int shown(final ListView list, final String sid) throws Exception {
		final int[] position = new int[1];
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AbsSecretAdapter adapter = (AbsSecretAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
				for (int i = 0; i < adapter.getCount(); i++) {
					if (sid.equals(((Secret) adapter.getItem(i)).getId())) {
						position[0] = i + list.getHeaderViewsCount();
						return true;
					}
				}
				return false;
			}
		});
		return position[0];
	}

	/** The older main screen's Discover tab lists its entries; the settings entry opens the settings with their rows. */
	@Test
	public void discoverTabOpensTheSettings() throws Exception {
		NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.item_setting).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertNotNull(settings.findViewById(R.id.push_notification_setting));
	}

	/** The older main screen's feed shows a posted secret's card in the room below its feed-type bar. */
	@Test
	public void feedShowsThePostedSecretBelowTheFeedTypes() throws Exception {
		post(params("content", "under the bar"));
		final NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().visible().get();
		ChatTestSupport.waitFor(() -> {
			TextView card = SecretTestSupport.textView(main.getWindow().getDecorView(), "under the bar");
			return card != null && card.getGlobalVisibleRect(new Rect());
		});
	}

	/** The older feed's share-small-circle card, shown to a user with friends, opens the invitation on a tap. */
	@Test
	public void shareSmallCircleCardOpensTheInvitation() throws Exception {
		RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(PreferencesHelper.class).savePrivate(1, "friendCount");
		final NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().visible().get();
		final String words = main.getString(R.string.card_share_small_circle_content, 1);
		ChatTestSupport.waitFor(() -> {
			TextView card = SecretTestSupport.textView(main.getWindow().getDecorView(), words);
			return card != null && card.getGlobalVisibleRect(new Rect());
		});
		shadowOf((View) SecretTestSupport.textView(main.getWindow().getDecorView(), words).getParent()).checkedPerformClick();
		assertEquals(InviteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** The share card, once a friend's secret is hidden, gives way on a pull down to the small-circle card in its reused row. */
	@Test
	@Config(qualifiers = "h2000dp") // tall enough to show the card below the secrets other tests of this class posted
	public void pullDownTurnsTheShareCardIntoTheSmallCircleCard() throws Exception {
		RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(PreferencesHelper.class).savePrivate(1, "friendCount");
		NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().visible().get();
		ListView list = feedShowing(main, main.getString(R.string.card_share_small_circle_content, 1));
		String[] friend = ChatStandIn.addUser(StandIn.newPhone(), "friend");
		SecretTestSupport.post("friend/add", friend[1], "pno", users.getAppUserInfo().getPhoneNumber());
		SecretTestSupport.post("secret/create", friend[1], "content", "only a friend knows");
		StandIn.settle(); // the feed's loads are done, so the pull is not lost in one
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 1; i <= 20; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, 10, 10 + 20 * i, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 10, 410, 0));
		ChatTestSupport.waitFor(() -> onScreen(main.getWindow().getDecorView(), main.getString(R.string.card_circle_locked_unlock)) != null);
	}

	/** The text on screen, as the user sees it: the first of that text laid out in the window. */
	private static TextView onScreen(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.getGlobalVisibleRect(new Rect())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = onScreen(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The older main screen's feed list, once it shows the card of a posted secret. */
	private static ListView feedShowing(final NavigationActivity main, final String content) throws Exception {
		ChatTestSupport.waitFor(() -> onScreen(main.getWindow().getDecorView(), content) != null);
		View card = onScreen(main.getWindow().getDecorView(), content);
		while (!(card instanceof ListView)) {
			card = (View) card.getParent();
		}
		return (ListView) card;
	}

	private static SecretAdapter adapter(ListView list) {
		return (SecretAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** Taps the control with that text once the feed lays it out on screen. */
	private static void tapOnScreen(final NavigationActivity main, final String text) throws Exception {
		ChatTestSupport.waitFor(() -> onScreen(main.getWindow().getDecorView(), text) != null);
		shadowOf(onScreen(main.getWindow().getDecorView(), text)).checkedPerformClick();
	}

	/** The older feed's guidance card (placed as the feed's answer places its guidances; the stand-in sends none) shares the guidance from "Ask a friend". */
	@Test
	public void guidanceCardAsksAFriendThroughTheShareDialog() throws Exception {
		post(params("content", "beside the guidance"));
		NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().visible().get();
		SecretAdapter feed = adapter(feedShowing(main, "beside the guidance"));
		SparseArray<List<MobileGuidance>> guidances = new SparseArray<List<MobileGuidance>>();
		guidances.put(0, Collections.singletonList(new MobileGuidance("g1", "Who was your first love?", null)));
		((FeedModule) feed.getModule()).setGuidances(guidances);
		feed.set(feed.getModule());
		tapOnScreen(main, main.getString(R.string.invite_friend));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.row_1));
	}

	/** The older feed's locked small-circle card, shown while a friend's secret is hidden, unlocks without WeChat through the invitation screen. */
	@Test
	public void smallCircleUnlockWithoutWeixinOpensTheInvitation() throws Exception {
		String[] friend = ChatStandIn.addUser(StandIn.newPhone(), "friend");
		SecretTestSupport.post("friend/add", friend[1], "pno", users.getAppUserInfo().getPhoneNumber());
		SecretTestSupport.post("secret/create", friend[1], "content", "only a friend knows");
		post(params("content", "outside the small circle"));
		final NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().visible().get();
		ListView list = feedShowing(main, "outside the small circle");
		list.setSelection(list.getHeaderViewsCount() + adapter(list).getSmallCircleItemPosition());
		tapOnScreen(main, main.getString(R.string.card_circle_locked_unlock));
		ChatTestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(com.qualeto.android.mimi.ui.activities.share.InviteActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void hotListFromTheTopicsScreenOpensTheSecret() throws Exception {
		String sid = post(params("content", "hot one"));
		http.post("secret/like", params("sid", sid));
		DiscoverSecretTopicActivity topics = Robolectric.buildActivity(DiscoverSecretTopicActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DiscoverSecretTopicActivity.class)).setup().get();
		topics.findViewById(R.id.hot).performClick();

		HotSecretListActivity hot = openList(shadowOf(topics).getNextStartedActivity(), HotSecretListActivity.class, sid);
		ListView list = (ListView) ((ViewGroup) hot.findViewById(android.R.id.content)).getChildAt(0);
		int position = shown(list, sid);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		Intent secret = shadowOf(hot).getNextStartedActivity();
		assertEquals(SecretActivity.class.getName(), secret.getComponent().getClassName());
		assertEquals(sid, secret.getStringExtra("secretId"));
	}

	@Test
	public void topicTileListsTheTopicsSecrets() throws Exception {
		final DiscoverSecretTopicActivity topics = Robolectric.buildActivity(DiscoverSecretTopicActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DiscoverSecretTopicActivity.class)).setup().get();
		final ListView list = (ListView) ((ViewGroup) topics.findViewById(android.R.id.content)).getChildAt(0);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() > list.getHeaderViewsCount();
			}
		});
		ListAdapter adapter = list.getAdapter();
		View tile = adapter.getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.left_item);
		String topicId = ((com.qualeto.mimi.model.domain.mobile.MobileTopic) tile.getTag(R.id.secret_topic_tag)).getId();
		String sid = post(params("content", "on topic", "guidanceId", topicId));
		String hot = post(params("content", "hot too"));
		http.post("secret/like", params("sid", hot));
		tile.performClick();
		ListView topicList = list(openList(shadowOf(topics).getNextStartedActivity(), TopicSecretListActivity.class, sid));
		SecretTestSupport.dragToEnd(topicList);
		StandIn.settle();
		// scrolled to its end, the topic list has no more pages and asks for none
		assertEquals(View.GONE, topicList.getAdapter().getView(topicList.getAdapter().getCount() - 1, null, topicList).getVisibility());

		topics.findViewById(R.id.hot).performClick();
		ListView hotList = list(openList(shadowOf(topics).getNextStartedActivity(), HotSecretListActivity.class, hot));
		StandIn.settle();
		// each list keeps to its own feed
		assertEquals(1, count(hotList, hot));
		assertEquals(1, count(topicList, sid));
		assertEquals(0, count(topicList, hot));
	}

	@Test
	public void topicOpenedAfterTheHotListListsItsEarlierSecrets() throws Exception {
		final DiscoverSecretTopicActivity topics = Robolectric.buildActivity(DiscoverSecretTopicActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DiscoverSecretTopicActivity.class)).setup().get();
		final ListView list = (ListView) ((ViewGroup) topics.findViewById(android.R.id.content)).getChildAt(0);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() > list.getHeaderViewsCount();
			}
		});
		View tile = list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.left_item);
		String topicId = ((com.qualeto.mimi.model.domain.mobile.MobileTopic) tile.getTag(R.id.secret_topic_tag)).getId();
		String sid = post(params("content", "topic first", "guidanceId", topicId));
		String hot = post(params("content", "hot later"));
		http.post("secret/like", params("sid", hot));
		topics.findViewById(R.id.hot).performClick();
		openList(shadowOf(topics).getNextStartedActivity(), HotSecretListActivity.class, hot);

		tile.performClick();
		openList(shadowOf(topics).getNextStartedActivity(), TopicSecretListActivity.class, sid);
	}

	private static ListView list(Activity activity) {
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static int count(ListView list, String sid) {
		AbsSecretAdapter adapter = (AbsSecretAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		int count = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			count += sid.equals(((Secret) adapter.getItem(i)).getId()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void nearbyListShowsSecretsAround() throws Exception {
		String sid = post(params("content", "close by"));
		DiscoverSecretTopicActivity topics = Robolectric.buildActivity(DiscoverSecretTopicActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DiscoverSecretTopicActivity.class)).setup().get();
		topics.findViewById(R.id.nearby).performClick();

		openList(shadowOf(topics).getNextStartedActivity(), NearbySecretListActivity.class, sid);
	}

	/** A tap on the organisation history row above the square's cards opens no secret and does not crash. */
	@Test
	public void tapOnTheSquaresHistoryRowOpensNoSecret() throws Exception {
		http.post("organization/apply", params("name", "Shop " + System.nanoTime(), "type", "COMPANY"));
		String sid = post(params("content", "at the shop", "type", "ORGANIZATION"));
		OrgSecretsSquareActivity square = Robolectric.buildActivity(OrgSecretsSquareActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OrgSecretsSquareActivity.class)).setup().get();
		ListView list = (ListView) square.findViewById(R.id.list);
		shown(list, sid);

		int row = list.getHeaderViewsCount() - 1;
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		assertNull(shadowOf(square).getNextStartedActivity());
	}

	@Test
	public void nearbyListRefreshedShowsEachSecretOnce() throws Exception {
		String sid = post(params("content", "close by once"));
		DiscoverSecretTopicActivity topics = Robolectric.buildActivity(DiscoverSecretTopicActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DiscoverSecretTopicActivity.class)).setup().get();
		topics.findViewById(R.id.nearby).performClick();
		final NearbySecretListActivity nearby = openList(shadowOf(topics).getNextStartedActivity(), NearbySecretListActivity.class, sid);

		nearby.listView.startRefresh();
		nearby.refresh();
		StandIn.waitUntil(() -> !nearby.listView.isPullRefreshing());
		assertEquals(1, count(list(nearby), sid));
	}

	@Test
	public void organisationFoundOnTheSquareListsItsSecrets() throws Exception {
		String name = "Works " + System.nanoTime();
		http.post("organization/apply", params("name", name, "type", "COMPANY"));
		String sid = post(params("content", "at the office", "type", "ORGANIZATION"));
		DiscoverSecretTopicActivity topics = Robolectric.buildActivity(DiscoverSecretTopicActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DiscoverSecretTopicActivity.class)).setup().get();
		topics.findViewById(R.id.org).performClick();
		Intent squareIntent = shadowOf(topics).getNextStartedActivity();
		assertEquals(OrgSecretsSquareActivity.class.getName(), squareIntent.getComponent().getClassName());
		final OrgSecretsSquareActivity square = Robolectric.buildActivity(OrgSecretsSquareActivity.class, squareIntent).setup().get();
		shown((ListView) square.findViewById(R.id.list), sid);

		((SearchView) square.findViewById(R.id.search_view)).setQuery(name, true);
		final ListView results = (ListView) ((ViewGroup) square.findViewById(R.id.list).getParent()).getChildAt(1);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return results.getAdapter().getCount() == 1;
			}
		});
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		Intent orgIntent = shadowOf(square).getNextStartedActivity();
		assertEquals(name, orgIntent.getStringExtra("orgName"));
		openList(orgIntent, OrgSecretListActivity.class, sid);
	}

	/** A secret card's countdown on a square that is closed stops with it and reports no end afterwards. */
	@Test
	public void countdownOfAClosedSquareReportsNoEnd() throws Exception {
		ActivityController<OrgSecretsSquareActivity> square = Robolectric.buildActivity(OrgSecretsSquareActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OrgSecretsSquareActivity.class)).setup();
		SecretCountDownView countdown = new SecretCountDownView(square.get());
		final int[] ends = new int[1];
		countdown.setCountdownCallback(new SecretCountDownView.SecretCountdownCallback() {
			@Override
			public void onCountdownTick(long millisUntilFinished) {
			}

			@Override
			public void onCountdownFinish(View view) {
				ends[0]++;
			}
		});
		((ViewGroup) square.get().findViewById(android.R.id.content)).addView(countdown);
		countdown.countDown(3000);
		square.pause().stop().destroy();

		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertEquals(0, ends[0]);
	}

	/** The square's history, updated with fewer organisations than before, shows only those. */
	@Test
	public void squaresHistoryShowsOnlyItsLatestOrganisations() throws Exception {
		OrgSecretsSquareActivity square = Robolectric.buildActivity(OrgSecretsSquareActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OrgSecretsSquareActivity.class)).setup().get();
		OrgHistoryList history = (OrgHistoryList) square.findViewById(R.id.org_history);
		history.updateViews(Arrays.asList(new MobileOrganization("o1", "Works", null), new MobileOrganization("o2", "School", null)));
		history.updateViews(Collections.singletonList(new MobileOrganization("o1", "Works", null)));

		int shown = 0;
		for (int i = 0; i < history.getChildCount(); i++) {
			View row = history.getChildAt(i);
			shown += row.getTag() instanceof MobileOrganization && row.getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(1, shown);
	}
}
