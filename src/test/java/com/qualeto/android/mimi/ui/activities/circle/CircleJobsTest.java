package com.qualeto.android.mimi.ui.activities.circle;

import static com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport.dragToEnd;
import static com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport.get;
import static com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport.phone;
import static com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport.post;
import static com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport.settle;
import static com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport.textShown;
import static com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport.textView;
import static com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.OrganizationType;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.profile.CircleCategory;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.activities.SignIn;
import com.qualeto.android.mimi.ui.activities.discover.DiscoverCircleActivity;
import com.qualeto.android.mimi.ui.activities.discover.SubjectSecretListActivity;
import com.qualeto.android.mimi.ui.activities.secret.CircleFeedsActivity;
import com.qualeto.android.mimi.ui.apdaters.circle.MyCircleAdapter;
import com.qualeto.android.mimi.ui.widgets.CustomTabPageIndicator;
import com.qualeto.android.mimi.ui.widgets.MainTabItem;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.android.mimi.util.UserProfileLoader;
import com.qualeto.stub.server.ChatStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Circles, organisations and discovery against the stand-in: categories, search, follow, my circles, splits, validation, appeal, topics. */
@RunWith(RobolectricTestRunner.class)
public class CircleJobsTest {
	private String phone;
	private String myId;
	private String me;
	private Intent main;

	@Before
	public void setUp() throws Exception {
		phone = phone();
		main = SignIn.as(phone);
		myId = ChatStandIn.userId(phone);
		me = AppModels.getInstance().getUserService().getAppUserInfo().getCookie();
	}

	@After
	public void tearDown() throws Exception {
		settle();
	}

	@Test
	public void categoriesAreListedAndOpenTheirCircle() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class)
				.putExtra("circle", new Circle(circleId("Qualeto"), "Qualeto"));
		CategoriesActivity activity = Robolectric.buildActivity(CategoriesActivity.class, intent).setup().get();
		waitFor(() -> activity.adapter.getCount() == 2 && textShown(activity.listView, "Universities"));

		int first = activity.listView.getHeaderViewsCount();
		activity.listView.performItemClick(activity.listView.getChildAt(first), first, 0);
		assertOpensCircle(activity, "Internet");
	}

	/** A tap on the header row of a category's organisations opens nothing and keeps the screen. */
	@Test
	public void categoryDetailsHeaderTapOpensNothing() throws Exception {
		CircleCategory category = null;
		for (JsonNode c : get("circle/categories", me).get("data").get("categories")) {
			if ("Internet".equals(c.get("name").asText())) {
				category = new CircleCategory(c.get("id").asText(), "Internet");
			}
		}
		category.setMobileOrganizationType(OrganizationType.COMPANY);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CircleCategoryDetailsActivity.class)
				.putExtra("category", category).putExtra("org_type", OrganizationType.COMPANY);
		CircleCategoryDetailsActivity activity = Robolectric.buildActivity(CircleCategoryDetailsActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		waitFor(() -> textShown(list, "Qualeto"));
		int header = list.getHeaderViewsCount() - 1;
		list.performItemClick(list.getChildAt(header), header, 0);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void searchFindsACircleByNameAndOpensIt() throws Exception {
		SearchCircleActivity activity = Robolectric.buildActivity(SearchCircleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchCircleActivity.class)).setup().get();
		assertTrue(textShown(activity.findViewById(R.id.title_layout), "Org view history"));
		editText(activity.getActionBarHelper().getViews().getSearchView()).setText("Runn");

		View results = activity.findViewById(R.id.list_view);
		waitFor(() -> textShown(results, "Running"));
		TextView header = (TextView) activity.findViewById(R.id.search_result_header);
		assertTrue(header.isShown());
		assertEquals(activity.getString(R.string.search_result), header.getText().toString());
		((android.widget.ListView) results).performItemClick(null, 0, 0);
		assertOpensCircle(activity, "Running");
	}

	/** A circle opened from the search is listed under the past searches once the query is cleared, and a tap on it opens it again. */
	@Test
	public void pastSearchOpensItsCircleOnATap() throws Exception {
		SearchCircleActivity activity = Robolectric.buildActivity(SearchCircleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchCircleActivity.class)).setup().get();
		EditText query = editText(activity.getActionBarHelper().getViews().getSearchView());
		query.setText("Runn");
		ListView results = (ListView) activity.findViewById(R.id.list_view);
		waitFor(() -> textShown(results, "Running"));
		results.performItemClick(null, 0, 0);
		assertOpensCircle(activity, "Running");

		query.setText("");
		ListView history = (ListView) activity.findViewById(R.id.org_history_list);
		waitFor(() -> textShown(history, "Running"));
		history.getChildAt(0).performClick();
		assertOpensCircle(activity, "Running");
	}

	/** A name the search doesn't find is applied for from its bottom bar; the toast reads its wording with the organisation type. */
	@Test
	public void organisationAppliedForFromTheSearchIsToastedWithItsType() throws Exception {
		SearchCircleActivity activity = Robolectric.buildActivity(SearchCircleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchCircleActivity.class)).setup().get();
		editText(activity.getActionBarHelper().getViews().getSearchView()).setText("Zqx Works " + phone());
		waitFor(() -> activity.findViewById(R.id.bottom_bar).isShown());
		activity.findViewById(R.id.bottom_bar).performClick();

		SupplementCircleActivity supplement = Robolectric.buildActivity(SupplementCircleActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		supplement.onItemSelected(new ActionMenuItem("next", "next"));
		waitFor(supplement::isFinishing);
		String type = supplement.getString(R.string.company_and_school);
		assertEquals(supplement.getString(R.string.org_add_org_succes, type, type), latestToast());
	}

	/** The guide's organisation step reads its labels with their values, and an organisation added there is toasted with its type. */
	@Test
	public void organisationAddedInTheGuidesStepShowsItsLabelsAndToast() throws Exception {
		SetOrgGuideActivity guide = Robolectric.buildActivity(SetOrgGuideActivity.class).setup().get();
		TextView set = (TextView) guide.findViewById(R.id.btn_set_org);
		assertEquals(guide.getString(R.string.set_my_org), set.getText().toString());
		set.performClick();
		SetOrgActivity activity = Robolectric.buildActivity(SetOrgActivity.class, shadowOf(guide).getNextStartedActivity()).setup().get();
		String type = activity.getString(R.string.company_and_school);
		assertEquals(activity.getString(R.string.org_set_my_org, type), activity.getTitle().toString());
		assertEquals(activity.getString(R.string.set_my_org), ((TextView) activity.findViewById(R.id.btn_set_immediately)).getText().toString());
		assertEquals(activity.getString(R.string.search_nearby_org), ((TextView) activity.findViewById(R.id.search_nearby_org)).getText().toString());
		EditText query = editText(activity.findViewById(R.id.search_view));
		assertEquals(activity.getString(R.string.org_search_my_org, type), query.getHint().toString());
		// deleting a search letter by letter empties its list
		query.setText("Example\n");
		View results = activity.findViewById(R.id.search_result_list);
		waitFor(() -> textShown(results, "Example Corp"));
		while (query.length() > 0) {
			query.getText().delete(query.length() - 1, query.length());
		}
		waitFor(() -> !textShown(results, "Example Corp"));

		query.setText("Zqy Works " + phone() + "\n");
		waitFor(() -> activity.findViewById(R.id.supplement_org).isShown());
		activity.findViewById(R.id.supplement_org).performClick();
		waitFor(() -> activity.findViewById(R.id.org_name) != null);
		shadowOf(activity).clickMenuItem(R.id.next_step);
		waitFor(activity::isFinishing);
		assertEquals(activity.getString(R.string.org_add_org_succes, type, type), latestToast());
	}

	private static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView()).getText().toString();
	}

	@Test
	public void followAndUnfollowACircleFromItsFeed() throws Exception {
		String running = circleId("Running");
		Intent intent = CircleFeedsActivity.createIntent(RuntimeEnvironment.getApplication(), FeedType.CIRCLE, new Circle(running, "Running"));
		CircleFeedsActivity activity = Robolectric.buildActivity(CircleFeedsActivity.class, intent).setup().get();
		waitFor(() -> activity.findViewById(R.id.join_or_subscribe_button) != null
				&& activity.findViewById(R.id.join_or_subscribe_button).isShown());

		activity.findViewById(R.id.join_or_subscribe_button).performClick();
		waitFor(() -> subscribed().contains(running) && !activity.findViewById(R.id.join_or_subscribe_button).isShown());
		activity.onItemSelected(new ActionMenuItem("unsubscribe", "unsubscribe"));
		waitFor(() -> !subscribed().contains(running) && activity.findViewById(R.id.join_or_subscribe_button).isShown());
	}

	/** A user whose profile has no joined-circle list yet keeps the circle joined from its feed. */
	@Test
	public void circleJoinedFromItsFeedWithoutAJoinedListIsKeptInTheProfile() throws Exception {
		UserProfileLoader.getInstance().getProfile().setJoinedCircles(null);
		Circle running = new Circle(circleId("Running"), "Running");
		CircleFeedsActivity activity = Robolectric.buildActivity(CircleFeedsActivity.class,
				CircleFeedsActivity.createIntent(RuntimeEnvironment.getApplication(), FeedType.CIRCLE, running)).setup().get();
		settle();
		activity.onItemSelected(new ActionMenuItem("join", "join"));
		settle();
		List<Circle> joined = UserProfileLoader.getInstance().getProfile().getJoinedCircles();
		assertTrue(joined != null && joined.contains(running));
	}

	@Test
	public void myCirclesListTheOrganisationOnce() throws Exception {
		String name = "Acme " + phone();
		String org = post("organization/apply", me, "name", name).get("data").get("organization").get("id").asText();
		post("circle/category", me, "categoryId", circleId("Running"), "action", "JOIN");
		MyCircleActivity circles = myCircles();
		assertEquals(Arrays.asList(null, org, circleId("Running")), joined(circles));
		dragToEnd((ListView) circles.findViewById(R.id.list_view));
		assertTrue(textShown(circles.findViewById(R.id.list_view), "Find more circles"));
	}

	/** An organisation added on the reselect screen takes the place of the one before. */
	@Test
	public void organisationAddedOnTheReselectScreenReplacesTheOldOne() throws Exception {
		post("user/profile", me, "organizationId", circleId("Example Corp"));
		String name = "Zeppelin Labs " + phone();
		ReselectOrgActivity activity = Robolectric.buildActivity(ReselectOrgActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ReselectOrgActivity.class)).setup().get();
		// the clear button empties a search's list
		editText(activity.findViewById(R.id.search_view)).setText("Example\n");
		View results = activity.findViewById(R.id.search_result_list);
		waitFor(() -> textShown(results, "Example Corp"));
		activity.findViewById(R.id.search_view).findViewById(R.id.clear).performClick();
		waitFor(() -> !textShown(results, "Example Corp"));
		editText(activity.findViewById(R.id.search_view)).setText(name + "\n");
		waitFor(() -> activity.findViewById(R.id.supplement_org).isShown());
		activity.findViewById(R.id.supplement_org).performClick();
		waitFor(() -> activity.findViewById(R.id.org_name) != null);
		shadowOf(activity).clickMenuItem(R.id.next_step);
		waitFor(activity::isFinishing);
		assertEquals(Arrays.asList(null, circleId(name)), joined(myCircles()));
	}

	/** The pick of a split organisation's new circle replaces the crowd before and settles the split, also after signing in again. */
	@Test
	public void splitPickReplacesTheCrowdAndSettlesTheSplit() throws Exception {
		post("user/profile", me, "crowdId", circleId("Running"));
		String org = post("organization/apply", me, "name", "Bigco " + phone()).get("data").get("organization").get("id").asText();
		String south = post("admin/circle/split", "", "circleId", org, "name", "Bigco North", "name", "Bigco South").get("data").get("circles").get(1).get("id").asText();
		// my circles reload the profile, which tells of the split; the organisation row then opens the split screen
		MyCircleActivity circles = myCircles();
		waitFor(() -> AppModels.getInstance().getPreferenceStore().getUserValue(boolean.class, "organization_splits", false));
		circles.findViewById(R.id.org).performClick();
		CircleSplitsActivity activity = Robolectric.buildActivity(CircleSplitsActivity.class, SignIn.awaitStarted(CircleSplitsActivity.class)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list_view);

		waitFor(() -> list.getAdapter().getCount() == 2 && textView(list.getAdapter().getView(1, null, list), "Bigco South") != null);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null && activity.getString(R.string.set_crowd_success)
				.equals(((TextView) ShadowToast.getLatestToast().getView()).getText().toString()));
		assertTrue(activity.isFinishing());
		assertEquals("Bigco South", AppModels.getInstance().getUserService().getUserSettings().getProfile().getAppCrowd().getName());
		assertEquals(south, get("user/profile", me).get("data").get("profile").get("crowd").get("id").asText());

		SignIn.as(phone);
		MyCircleActivity again = myCircles();
		assertEquals(Arrays.asList(null, org, south), joined(again));
		again.findViewById(R.id.org).performClick();
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(OrgDetailActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void organisationDetailWithoutAnOrganisationShowsOnlyItsOwnEmptyView() throws Exception {
		OrgDetailActivity activity = Robolectric.buildActivity(OrgDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OrgDetailActivity.class)).setup().get();
		assertTrue(textShown(activity.findViewById(R.id.empty), activity.getString(R.string.crowd_empty_message)));
		// the shared empty view's group chat button calls a handler that only the group lists have
		assertFalse(activity.findViewById(R.id.empty_btn).isShown());
	}

	/** The organisation detail, opened from my circles, shows its quit button's words; a tap asks to quit the organisation. */
	@Test
	public void organisationDetailsQuitButtonReadsQuitAndAsksToQuit() throws Exception {
		String name = "Acme " + phone();
		post("organization/apply", me, "name", name);
		myCircles().findViewById(R.id.org).performClick();
		OrgDetailActivity activity = Robolectric.buildActivity(OrgDetailActivity.class, SignIn.awaitStarted(OrgDetailActivity.class)).setup().get();
		TextView quit = textView(activity.getWindow().getDecorView(), activity.getString(R.string.quit));
		assertTrue(quit != null && quit.isShown());
		quit.performClick();
		assertTrue(textShown(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), activity.getString(R.string.dialog_msg_org_quit, name)));
	}

	/** Opens "My circles" once it lists the circles of the profile it reloads. */
	private static MyCircleActivity myCircles() throws Exception {
		MyCircleActivity activity = Robolectric.buildActivity(MyCircleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyCircleActivity.class)).setup().get();
		waitFor(() -> adapter(activity).getSectionCount() > 0);
		settle();
		return activity;
	}

	/** The ids of the circles that "My circles" lists as joined (the friends' circle first, with none). */
	private static List<String> joined(MyCircleActivity activity) {
		MyCircleAdapter circles = adapter(activity);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < circles.getCountForSection(0); i++) {
			ids.add(((Circle) circles.getItem(0, i)).getId());
		}
		return ids;
	}

	private static MyCircleAdapter adapter(MyCircleActivity activity) {
		ListAdapter list = ((ListView) activity.findViewById(R.id.list_view)).getAdapter();
		return (MyCircleAdapter) (list instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) list).getWrappedAdapter() : list);
	}

	@Test
	public void emailValidationWithTheMailedCodeValidatesTheOrganisation() throws Exception {
		String org = post("organization/apply", me, "name", "Acme " + phone()).get("data").get("organization").get("id").asText();
		post("organization/validation/email-domain-application", me, "organizationId", org, "domain", "acme.com");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmailValidationActivity.class)
				.putExtra("org", new OrganizationV2(org, "Acme", null, null))
				.putStringArrayListExtra("emails", new ArrayList<String>(Arrays.asList("acme.com")));
		EmailValidationActivity mail = Robolectric.buildActivity(EmailValidationActivity.class, intent).setup().get();
		((EditText) mail.findViewById(R.id.email_prefix)).setText("me");
		mail.onItemSelected(new ActionMenuItem("next", "next"));

		waitFor(() -> shadowOf(mail).peekNextStartedActivity() != null);
		Intent next = shadowOf(mail).getNextStartedActivity();
		assertEquals("me@acme.com", next.getStringExtra("email"));
		EmailValidationCodeActivity code = Robolectric.buildActivity(EmailValidationCodeActivity.class, next).setup().get();
		((EditText) code.findViewById(R.id.code)).setText(ChatStandIn.verificationCode("mail:" + myId + ":" + org));
		code.onItemSelected(new ActionMenuItem("next", "next"));
		waitFor(() -> get("user/profile", me).get("data").findValue("organizationValidated").asBoolean()
				&& shadowOf(code).peekNextStartedActivity() != null);
	}

	@Test
	public void appealWithAPictureReachesTheServer() throws Exception {
		String org = circleId("Example Corp");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppealOrganizationActivity.class)
				.putExtra("org", new OrganizationV2(org, "Example Corp", null, null));
		AppealOrganizationActivity activity = Robolectric.buildActivity(AppealOrganizationActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.edit_box)).setText("I work there");
		activity.onImageSelected(image());
		shadowOf(activity).clickMenuItem(R.id.action_send_feedback);

		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String appeal = ChatStandIn.reportsBy(myId).get(0);
		assertTrue(appeal, appeal.startsWith("appeal/organization " + org + " I work there with http"));
	}

	@Test
	public void discoveryListsCirclesToFollow() throws Exception {
		// a circle listed after the city circle, which the app can't show as a circle
		String name = "Hikers " + phone();
		post("crowd/apply", ChatStandIn.addUser(phone(), "hiker")[1], "name", name, "reason", "Up the hills");
		DiscoverCircleActivity activity = Robolectric.buildActivity(DiscoverCircleActivity.class).setup().get();
		View follow = ((ViewGroup) activity.findViewById(R.id.viewpager)).getChildAt(0);
		waitFor(() -> textShown(follow, name) && follow.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
		assertTrue(textShown(follow, "Photography"));
		// the selected tab's background draws its indicator, the other's draws nothing
		ViewGroup tabs = ((CustomTabPageIndicator) activity.findViewById(R.id.indicator)).getTabLayout();
		assertNotNull(tabs.getChildAt(0).getBackground());
		assertNotEquals(PixelFormat.TRANSPARENT, tabs.getChildAt(0).getBackground().getCurrent().getOpacity());
		assertEquals(PixelFormat.TRANSPARENT, tabs.getChildAt(1).getBackground().getCurrent().getOpacity());
	}

	@Test
	public void topicShowsTheSecretsOfItsSubject() throws Exception {
		post("secret/create", me, "content", "#Commute# takes an hour", "circleId", circleId("Running"));
		Intent intent = CircleFeedsActivity.createIntent(RuntimeEnvironment.getApplication(), FeedType.CIRCLE, new Circle(circleId("Running"), "Running"));
		CircleFeedsActivity feed = Robolectric.buildActivity(CircleFeedsActivity.class, intent).setup().get();
		waitFor(() -> textShown(feed.getWindow().getDecorView(), "takes an hour"));
		TextView card = textView(feed.getWindow().getDecorView(), "#Commute# takes an hour");
		Spanned text = (Spanned) card.getText();
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(card);

		AtomicInteger asked = ChatStandIn.count("GET subject/secrets");
		SubjectSecretListActivity activity = Robolectric.buildActivity(SubjectSecretListActivity.class,
				SignIn.awaitStarted(SubjectSecretListActivity.class)).setup().get();
		assertEquals("#Commute#", activity.getTitle().toString());
		waitFor(() -> textShown(activity.getWindow().getDecorView(), "takes an hour"));
		// the list asks for its next page when the user scrolls to its end, once
		settle();
		assertEquals(1, asked.get());
		dragToEnd((ListView) activity.findViewById(R.id.list));
		settle();
		assertEquals(2, asked.get());
	}

	@Test
	public void nearbyFeedShowsTheSecretsAroundTheUsersPosition() throws Exception {
		post("secret/create", me, "content", "Rain in the city", "circleId", circleId("Beijing"));
		AppModels.getInstance().getUserSettingsCache().setCompleteUserGuide(true);
		NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, main).setup().get();
		((TabHost) navigation.findViewById(android.R.id.tabhost)).setCurrentTab(MainTabItem.MainNaviTab.DISCOVER.ordinal());
		waitFor(() -> navigation.getDiscoverFragment() != null && navigation.getDiscoverFragment().getView() != null);
		((android.support.v4.view.ViewPager) navigation.getDiscoverFragment().getView().findViewById(R.id.viewpager)).setCurrentItem(3);

		String prompt = navigation.getString(R.string.pre_permission_location_dialog_message);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && textShown(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), prompt));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> textShown(navigation.getWindow().getDecorView(), "Rain in the city"));
	}

	private void assertOpensCircle(Activity from, String name) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(CircleFeedsActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(name, ((Circle) started.getSerializableExtra("circle")).getName());
	}

	private String subscribed() throws Exception {
		return get("user/profile", me).get("data").findValue("subscribedCircles").toString();
	}

	private String circleId(String name) throws Exception {
		return get("circle/search?keyword=" + name.replace(" ", "%20"), me).get("data").get("circles").get(0).get("id").asText();
	}

	private static EditText editText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String image() throws Exception {
		File file = File.createTempFile("appeal", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}
}
