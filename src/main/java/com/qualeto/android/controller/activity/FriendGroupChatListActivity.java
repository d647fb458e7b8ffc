/*
 * Shows the user's group chats in a three-page ViewPager: groups the user created or joined,
 * groups of the user's organization, and public square categories. On every resume (unless a list
 * item just opened another screen) it asks the shared GroupListManager to reload and shows a
 * loading dialog. The manager, a java.util.Observable, calls update() with a GroupListResult,
 * which closes the dialog and hands the lists to one view holder per page. Broadcasts and activity
 * results patch the friend page in place between reloads. Footers and items open follow-up
 * screens, and tab text depends on the organization type.
 */
package com.qualeto.android.controller.activity;

import static com.qualeto.android.util.Utils.dipToPixels;
import static com.qualeto.android.util.Utils.isEmpty;
import static com.qualeto.android.util.Utils.setVisibility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.viewpagerindicator.TabPageIndicator;
import com.qualeto.android.controller.NavigationTab;
import com.qualeto.android.controller.adapter.OrgInfoGroupChatListAdapter;
import com.qualeto.android.controller.manager.GroupListManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.task.SyncQuotaTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.GroupChatListType;
import com.qualeto.android.model.domain.GroupListResult;
import com.qualeto.android.model.domain.OrganizationType;
import com.qualeto.android.model.domain.Square;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.BroadcastManager;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.mimi.ui.widgets.CustomTabPageIndicator;
import com.qualeto.android.mimi.ui.widgets.CustomTabPageIndicator.CustomTabView;
import com.qualeto.android.mimi.ui.widgets.CustomTabPageIndicator.TabAdapter;
import com.qualeto.android.view.GroupChatListCustomListView;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupMemberStatus;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;
import com.qualeto.mimi.model.domain.mobile.MobileOrganizationType;
import com.qualeto.mimi.model.domain.mobile.MobileSquareGroupChatCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the pager and tab listener, the click listener for views built by its inner holders, the
 * observer of GroupListManager, and the item listener of every GroupChatListCustomListView it
 * builds.
 */
public class FriendGroupChatListActivity extends TrackedRoboActivity implements ViewPager.OnPageChangeListener,
        TabPageIndicator.OnTabReselectedListener, View.OnClickListener, Observer,
        GroupChatListCustomListView.OnItemClickListener {
    /**
     * Read in onCreate to pick the first page; a missing extra falls back to TAB_JOINABLE.
     */
    public static final String EXTRA_TAB_INDEX = "tab_index";
    /**
     * Tab indices match the order in which initView adds the page views, and that order is also
     * the order of the pager titles.
     */
    public static final int TAB_JOINABLE = 0;
    public static final int TAB_ORG = 1;
    private static final int TAB_SQUARE = 2;
    /**
     * Same index as TAB_SQUARE; IndicatorTabView compares against it to hide the divider line on
     * the right-most tab.
     */
    private static final int TAB_LAST = 2;
    /**
     * Passed to each list view as its item limit; a "more" footer is added only when a list holds
     * more than this many chats, e.g. 7 created chats get a footer and 5 do not.
     */
    private static final int GROUP_LIST_SHOW_ITEM_COUNT = 5;
    @Inject
    protected ContextToast contextToast;
    @Inject
    private DisplayMetrics displayMetrics;
    @Inject
    private UserService userService;
    /**
     * Starts as the user service's organization and is replaced by the organization in each
     * successful GroupListResult; null means the user has no organization, which changes the org
     * page texts and the empty button's action.
     */
    private MobileOrganization organization;

    private ViewPager viewPager;
    private CustomTabPageIndicator indicator;
    private GroupChatListPagerAdapter pagerAdapter;
    private GroupChatListTabAdapter tabAdapter;
    private FriendPageViewHolder friendPageViewHolder;
    private OrgPageViewHolder orgPageViewHolder;
    private SquarePageViewHolder squarePageViewHolder;

    private BroadcastManager broadcastManager;
    private LayoutParams layoutParams;
    /**
     * Set false just before a footer or item click opens another screen, so that returning from it
     * skips the reload; onResume sets it back to true each time.
     */
    private boolean needRefreshWhenResume = true;

    private OrgInfoGroupChatListAdapter orgAdapter;
    private GroupListManager groupListManager;
    private LoadingDialog progressDialog;

    /**
     * Launched for a result so that onActivityResult here can later pass an updated chat back to
     * the caller via setResult.
     */
    public static void startFrom(Activity activity, int index) {
        Intent intent = new Intent(activity, FriendGroupChatListActivity.class);
        intent.putExtra(EXTRA_TAB_INDEX, index);
        activity.startActivityForResult(intent, Constants.RequestCode.GROUP_CHAT_LIST_ACTIVITY);
    }

    public static void startFrom(Activity activity) {
        startFrom(activity, TAB_JOINABLE);
    }

    /**
     * Public with a View parameter so a click handler can read the MobileGroupChat stored under
     * R.id.group_chat_tag; unlike onContentViewClick it leaves needRefreshWhenResume untouched, so
     * the list reloads on return.
     */
    public void clickOnGroup(View view) {
        MobileGroupChat groupChat = (MobileGroupChat) view.getTag(R.id.group_chat_tag);
        GroupChatInfoGuestActivity.startFrom(this, groupChat);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat_list_friend);
        // Read before initView because the org page texts built there depend on whether an
        // organization exists.
        organization = userService.getMyOrganization();

        int tabIndex = getIntent().getIntExtra(EXTRA_TAB_INDEX, TAB_JOINABLE);
        initActionBar();
        initView(tabIndex);

        broadcastManager = new BroadcastManager(this);
        // Keeps the friend page in step with chat changes made elsewhere: a chat whose status is
        // JOINED is removed and redrawn from the manager's cached result, any other status updates
        // the existing row in place.
        broadcastManager.add(new BroadcastManager.BroadcastAction() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MobileGroupChat groupChat = (MobileGroupChat) intent.getExtras().get("chat");
                if (groupChat != null) {
                    boolean needRemove = (MobileGroupMemberStatus.JOINED.equals(groupChat.getStatus()));
                    if (needRemove) {
                        friendPageViewHolder.removeGroupChat(groupChat);
                    } else {
                        friendPageViewHolder.updateGroupChat(groupChat);
                    }
                }
            }
        }, Constants.Actions.UPDATE_GROUP_CHAT_ACTION);

        // Registering as observer here pairs with deleteObserver in onDestroy; the first load is
        // started by onResume, which runs after onCreate.
        groupListManager = ManagerCenter.getInstance().getGroupListManager();
        groupListManager.addObserver(this);
        progressDialog = new LoadingDialog(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume reloads all group lists except directly after a footer or item click; the
        // dialog stays up until update() sees a non-LOADING status.
        if (needRefreshWhenResume) {
            groupListManager.getAllGroup();
            progressDialog.show();
        }
        needRefreshWhenResume = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to this instance forces the next resume to reload even if a click
        // had cleared the flag.
        needRefreshWhenResume = true;
    }

    private void initActionBar() {
        setTitle(GroupChatListType.FRIEND.activityTitleResId());
    }

    private void initView(int tabIndex) {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        indicator = (CustomTabPageIndicator) findViewById(R.id.indicator);

        friendPageViewHolder = new FriendPageViewHolder();
        orgPageViewHolder = new OrgPageViewHolder();
        squarePageViewHolder = new SquarePageViewHolder();

        ArrayList<View> views = new ArrayList<View>();
        views.add(friendPageViewHolder.friendPage);
        views.add(orgPageViewHolder.orgPage);
        views.add(squarePageViewHolder.squarePage);

        pagerAdapter = new GroupChatListPagerAdapter(this, views);
        viewPager.setAdapter(pagerAdapter);
        orgAdapter = new OrgInfoGroupChatListAdapter(this, displayMetrics);
        orgPageViewHolder.orgListView.setAdapter(orgAdapter);

        // Each tab is laid out with weight 1 inside the indicator's tab row.
        LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        tabAdapter = new GroupChatListTabAdapter(this, params);
        indicator.setTabAdapter(tabAdapter);
        indicator.setViewPager(viewPager);
        indicator.setOnPageChangeListener(this);
        indicator.setOnTabReselectedListener(this);

        // Uses the index from the intent; the indicator is wired to the pager before this so the
        // selected tab follows.
        viewPager.setCurrentItem(tabIndex);

        // Runs after the indicator is attached because setTabText finds tab views by position in
        // the indicator's tab layout.
        orgPageViewHolder.updateOrganizationTabView();
        orgPageViewHolder.updateOrganizationEmptyView();

    }

    /**
     * Creates one LayoutParams lazily and returns that same instance on every call, so a
     * bottomMargin set by one caller is held by every view added with it.
     */
    private LayoutParams getLayoutParams() {
        if (layoutParams == null) {
            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        return layoutParams;
    }

    /**
     * Casts the child at the given position of the indicator's tab layout; index follows the TAB_
     * constants.
     */
    public CustomTabView getTabView(int index) {
        return (CustomTabView) indicator.getTabLayout().getChildAt(index);
    }

    public void setTabText(int index, String text) {
        TextView textView = (TextView) getTabView(index).findViewById(R.id.title);
        textView.setText(text);
    }

    @Override
    protected void onHomePressed() {
        // Runs the back logic first, which may open the chat navigation screen when this is the
        // last live activity, then lets the parent handle the home action.
        onBackPressed();
        super.onHomePressed();
    }

    @Override
    public void onBackPressed() {
        if (activityService.isLastAlive()) {
            // 如果是最后一个存在的Activity，则跳转到聊天导航页
            NavigationActivity.startFrom(this, NavigationTab.NavigationTabType.CHAT.name());
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // For this request code the whole group list is reloaded through the manager, whose
            // answer arrives in update().
            if (requestCode == 20) {
                groupListManager.getAllGroup();
            } else if (requestCode == Constants.RequestCode.GROUP_CHAT_ACTIVITY) {
                MobileGroupChat groupChat = (MobileGroupChat) data.getExtras().get("chat");
                friendPageViewHolder.updateGroupChat(groupChat);
                // Forwards the changed chat to whichever screen started this one for a result.
                setResult(RESULT_OK, new Intent().putExtra("chat", groupChat));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // broadcastManager is null-checked because it is only assigned partway through onCreate.
        if (broadcastManager != null) {
            broadcastManager.unregister();
        }
        // Removing the observer stops the manager from calling update() on this activity after it
        // is destroyed.
        groupListManager.deleteObserver(this);
        super.onDestroy();
    }

    public void clickOnAddGroupChat(View view) {
        // Fetches the quota first and opens the create screen with it only in onSuccess; the false
        // flag differs from the true passed in createGroup.
        new SyncQuotaTask(FriendGroupChatListActivity.this).execute(false, new SyncQuotaTask.Callback() {
            @Override
            public void onSuccess(int quota) {
                CreateGroupChatActivity.startFrom(FriendGroupChatListActivity.this, quota);
            }
        });
    }

    /**
     * Also reached from the friend page's empty-view text through onClick.
     */
    public void clickOnGoToSquare(View view) {
        viewPager.setCurrentItem(TAB_SQUARE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // With no organization the org page's empty text is refreshed each time that page is
        // selected.
        if (position == TAB_ORG && organization == null) {
            orgPageViewHolder.updateOrganizationEmptyView();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabReselected(int position) {
    }

    /**
     * Holds the org page: a name label, a list of organization chats with one header row, and an
     * empty layout whose text and button depend on whether the user has an organization.
     */
    private class OrgPageViewHolder {
        private View orgPage;
        private TextView orgNameView;
        private ListView orgListView;
        private View orgEmptyView;
        private TextView orgEmptyDescView;
        private Button orgEmptyButton;
        private View orgDividerView;
        private TextView titleView;

        OrgPageViewHolder() {
            orgPage = getLayoutInflater().inflate(R.layout.group_chat_list_org, null);
            orgNameView = (TextView) orgPage.findViewById(R.id.org_name);
            orgListView = (ListView) orgPage.findViewById(R.id.org_listview);

            orgNameView.setOnClickListener(FriendGroupChatListActivity.this);
            orgEmptyView = orgPage.findViewById(R.id.org_empty_layout);
            orgEmptyDescView = (TextView) orgPage.findViewById(R.id.org_empty_desc);
            orgEmptyButton = (Button) orgPage.findViewById(R.id.org_empty_button);
            orgDividerView = orgPage.findViewById(R.id.divider);
            orgEmptyButton.setOnClickListener(FriendGroupChatListActivity.this);
            // The header is added once here and only its title text changes later in display.
            View view = getLayoutInflater().inflate(R.layout.group_chat_item_header, null);
            titleView = (TextView) view.findViewById(R.id.title);
            orgListView.addHeaderView(view);
        }

        /**
         * Empty or null lists show the empty layout; otherwise the list is shown and filled. A
         * non-empty list reads organization's type, so it expects organization to be set, which
         * update() does before calling this.
         */
        public void display(List<MobileGroupChat> organizational) {
            if (isEmpty(organizational)) {
                orgListView.setVisibility(View.GONE);
                orgEmptyView.setVisibility(View.VISIBLE);
            } else {
                orgEmptyView.setVisibility(View.GONE);
                orgListView.setVisibility(View.VISIBLE);
                // Maps the mobile enum to OrganizationType by ordinal position, so both enums must
                // declare their constants in the same order.
                OrganizationType orgType = OrganizationType.values()[organization.getType().ordinal()];
                titleView.setText(getString(R.string.join_group_chat_org_group, orgType.getOrgMemberText(getResources())));
                orgAdapter.set(organizational);
            }

            updateOrganizationTabView();
            updateOrganizationEmptyView();
        }

        /**
         * Without an organization the button text invites the user to join one and the divider is
         * hidden; with one, the text names the member kind and the button offers to create a
         * group.
         */
        public void updateOrganizationEmptyView() {
            if (organization == null) {
                orgEmptyDescView.setText(R.string.no_org_dialog_desc);
                orgEmptyButton.setText(R.string.no_org_dialog_btn_text);
                setVisibility(orgDividerView, View.GONE);
            } else {
                OrganizationType orgType = OrganizationType.values()[organization.getType().ordinal()];
                orgEmptyDescView.setText(getString(R.string.org_no_group_of_org,
                        orgType.getOrgMemberText(getResources())));
                orgEmptyButton.setText(R.string.org_creat_group_chat);
                setVisibility(orgDividerView, View.VISIBLE);
            }
        }

        /**
         * Only COMPANY and SCHOOL rename the org tab; any other type returns early and also leaves
         * the name label unchanged.
         */
        public void updateOrganizationTabView() {
            if (organization != null) {
                if (organization.getType().ordinal() == OrganizationType.COMPANY.ordinal()) {
                    setTabText(TAB_ORG, OrganizationType.COMPANY.getOrgMemberText(getResources()));
                } else if (organization.getType().ordinal() == OrganizationType.SCHOOL.ordinal()) {
                    setTabText(TAB_ORG, OrganizationType.SCHOOL.getOrgMemberText(getResources()));
                } else {
                    return;
                }
                orgNameView.setText(organization.getName());
            }
        }
    }

    /**
     * Holds the friend page, whose container is rebuilt on each display with up to two list views,
     * created and joined, or an empty view.
     */
    private class FriendPageViewHolder {
        private View friendPage;
        private LinearLayout friendEmptyView;
        private LinearLayout friendGroupsContainerView;

        private GroupChatListCustomListView createListView;
        private GroupChatListCustomListView joinedListView;

        FriendPageViewHolder() {
            friendPage = getLayoutInflater().inflate(R.layout.group_chat_list_friend, null);
            friendGroupsContainerView = (LinearLayout) friendPage.findViewById(R.id.container);
        }

        /**
         * Clears the container first, so each call replaces the previous lists instead of
         * appending to them.
         */
        public void display(List<MobileGroupChat> created, List<MobileGroupChat> joined) {
            friendGroupsContainerView.removeAllViews();
            if (isEmpty(created) && isEmpty(joined)) {
                showEmptyView(true);
            } else {
                // Any shown group resets the stored unread new-group-chat count to 0; an empty
                // result leaves it as is.
                prefHelper.savePrivate(0, "unread_new_group_chat_Count");
                showEmptyView(false);

                if (!isEmpty(created)) {
                    createListView = new GroupChatListCustomListView(FriendGroupChatListActivity.this,
                            GROUP_LIST_SHOW_ITEM_COUNT, false);
                    createListView.setOnItemListener(FriendGroupChatListActivity.this);
                    createListView.setHeaderView(R.layout.group_chat_item_header,
                            getString(GroupListResult.CategoryType.CREATED.getResId()));
                    createListView.setContentView(created);
                    // The footer carries CategoryType.CREATED, which onFooterClick uses to open
                    // the full created list.
                    if (created.size() > GROUP_LIST_SHOW_ITEM_COUNT) {
                        createListView.setFooterView(R.layout.group_chat_item_footer,
                                null, GroupListResult.CategoryType.CREATED);
                    }
                    // Adds a 16dp gap under the created list; the joined list below reuses the
                    // same shared params object.
                    LayoutParams createdLayoutParams = getLayoutParams();
                    createdLayoutParams.bottomMargin = dipToPixels(displayMetrics, 16);
                    friendGroupsContainerView.addView(createListView.getView(), createdLayoutParams);
                }

                // The joined list is built the same way as the created list, tagged JOINED for the
                // footer.
                if (!isEmpty(joined)) {
                    joinedListView = new GroupChatListCustomListView(FriendGroupChatListActivity.this,
                            GROUP_LIST_SHOW_ITEM_COUNT, false);
                    joinedListView.setOnItemListener(FriendGroupChatListActivity.this);
                    joinedListView.setHeaderView(R.layout.group_chat_item_header,
                            getString(GroupListResult.CategoryType.JOINED.getResId()));
                    joinedListView.setContentView(joined);
                    if (joined.size() > GROUP_LIST_SHOW_ITEM_COUNT) {
                        joinedListView.setFooterView(R.layout.group_chat_item_footer,
                                null, GroupListResult.CategoryType.JOINED);
                    }
                    LayoutParams joinedLayoutParams = getLayoutParams();
                    friendGroupsContainerView.addView(joinedListView.getView(), joinedLayoutParams);
                }
            }
        }

        /**
         * The ViewStub is inflated only on the first call with show true; later calls just toggle
         * visibility of the cached view.
         */
        private void showEmptyView(boolean show) {
            if (show && friendEmptyView == null) {
                friendEmptyView = (LinearLayout) ((ViewStub) friendPage.findViewById(R.id.empty_stub))
                        .inflate().findViewById(R.id.empty);
                ((TextView) friendEmptyView.findViewById(R.id.empty_hint))
                        .setText(GroupChatListType.FRIEND.emptyHintResId());
                TextView descView = (TextView) friendEmptyView.findViewById(R.id.empty_desc);
                // The description is turned into a link to the square tab; its click arrives in
                // onClick under R.id.empty_desc.
                descView.setText(R.string.tab_square);
                descView.setOnClickListener(FriendGroupChatListActivity.this);
                setVisibility(descView, View.VISIBLE);
            }
            setVisibility(friendEmptyView, show ? View.VISIBLE : View.GONE);
        }

        /**
         * Both lists get the update, since the shown code does not track which list holds the
         * chat.
         */
        public void updateGroupChat(MobileGroupChat groupChat) {
            if (createListView != null) {
                createListView.update(groupChat);
            }
            if (joinedListView != null) {
                joinedListView.update(groupChat);
            }
        }

        /**
         * After removing the chat from the current views the page is rebuilt from the manager's
         * cached result, which also switches to the empty view when nothing is left.
         */
        public void removeGroupChat(MobileGroupChat groupChat) {
            if (createListView != null) {
                createListView.remove(groupChat);
            }
            if (joinedListView != null) {
                joinedListView.remove(groupChat);
            }
            GroupListResult groupListResult = groupListManager.getAllGroupListResult();
            friendPageViewHolder.display(groupListResult.getCreated(), groupListResult.getJoined());

        }
    }

    /**
     * Builds the square page from the same layout as the friend page, with one list view per
     * square category.
     */
    private class SquarePageViewHolder {
        private View squarePage;
        private LinearLayout squareEmptyView;
        private LinearLayout squaresContainerView;
        SquarePageViewHolder() {
            squarePage = getLayoutInflater().inflate(R.layout.group_chat_list_friend, null);
            squaresContainerView = (LinearLayout) squarePage.findViewById(R.id.container);
        }

        private void display(List<Square> squares) {
            squaresContainerView.removeAllViews();
            if (isEmpty(squares)) {
                showEmptyView(true);
            } else {
                showEmptyView(false);
                // Each square becomes its own list view with the category name as header; the
                // footer carries the category object so onFooterClick opens that category's full
                // list.
                for (Square square : squares) {
                    GroupChatListCustomListView customListView = new GroupChatListCustomListView(
                            FriendGroupChatListActivity.this, GROUP_LIST_SHOW_ITEM_COUNT, false);
                    customListView.setOnItemListener(FriendGroupChatListActivity.this);
                    customListView.setHeaderView(R.layout.group_chat_item_header, square.getCategory().getName());
                    customListView.setContentView(square.getGroupChats());
                    if (square.getGroupChats().size() > GROUP_LIST_SHOW_ITEM_COUNT) {
                        customListView.setFooterView(R.layout.group_chat_item_footer,
                                null, square.getCategory());
                    }
                    LayoutParams createdLayoutParams = getLayoutParams();
                    createdLayoutParams.bottomMargin = dipToPixels(displayMetrics, 16);
                    squaresContainerView.addView(customListView.getView(), createdLayoutParams);
                }
            }
        }


        /**
         * Inflates the stub once on first show; the button and description are hidden so only the
         * empty hint is shown.
         */
        private void showEmptyView(boolean show) {
            if (show && squareEmptyView == null) {
                squareEmptyView = (LinearLayout) ((ViewStub) squarePage.findViewById(R.id.empty_stub))
                        .inflate().findViewById(R.id.empty);
                ((TextView) squareEmptyView.findViewById(R.id.empty_hint))
                        .setText(R.string.group_chat_empty_square);
                squareEmptyView.findViewById(R.id.empty_btn).setVisibility(View.GONE);
                squareEmptyView.findViewById(R.id.empty_desc).setVisibility(View.GONE);
            }
            setVisibility(squareEmptyView, show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Serves a fixed list of three page views; getCount comes from the titles array, so views must
     * hold at least three entries in tab order.
     */
    private static class GroupChatListPagerAdapter extends PagerAdapter {
        private String[] titles;
        private ArrayList<View> views;

        public GroupChatListPagerAdapter(Context context, ArrayList<View> views) {
            Resources res = context.getResources();
            titles = new String[] {
                    res.getString(R.string.tab_friend_circle),
                    res.getString(R.string.tab_org),
                    res.getString(R.string.tab_square)
            };
            this.views = views;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same View objects are reused; a page is added to the container when needed and
            // removed in destroyItem, never recreated.
            container.addView(views.get(position), 0);
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works because instantiateItem returns the page view itself as the key object.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * Supplies the indicator's tab views, each inflated from R.layout.indicator_tab_view with the
     * page title.
     */
    private static class GroupChatListTabAdapter extends TabAdapter {
        public GroupChatListTabAdapter(Context context, LayoutParams tabLayoutParams) {
            super(context, tabLayoutParams);
        }

        @Override
        public CustomTabView createTab(int index, CharSequence title, int maxTabWidth) {
            return new IndicatorTabView(context, index, maxTabWidth, title);
        }

        public class IndicatorTabView extends CustomTabView {
            private TextView titleLabel;

            public IndicatorTabView(Context context, int index, int maxTabWidth, CharSequence title) {
                super(context, index, maxTabWidth);
                inflate(context, R.layout.indicator_tab_view, this);
                titleLabel = (TextView) findViewById(R.id.title);
                titleLabel.setText(title);

                // The right-most tab has no divider after it.
                if (index == TAB_LAST) {
                    findViewById(R.id.line).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onHeaderClick(View headerView) {
    }

    @Override
    public void onFooterClick(View footerView) {
        // Keeps the next onResume from reloading when returning from the "more" screen.
        needRefreshWhenResume = false;
        // The footer tag's type picks the destination: a square category opens that category by id
        // and name, a CategoryType opens the created or joined list; other tags do nothing.
        if(footerView.getTag() instanceof  MobileSquareGroupChatCategory){
            MobileSquareGroupChatCategory category = (MobileSquareGroupChatCategory) footerView.getTag();
            MoreGroupChatListActivity.startFromSquare(this,category.getId(),category.getName());
        }else if(footerView.getTag() instanceof GroupListResult.CategoryType){
            MoreGroupChatListActivity.startFrom(this, (GroupListResult.CategoryType)footerView.getTag());
        }
    }

    @Override
    public void onContentViewClick(View view, int index) {
        // Same flag as in onFooterClick, so returning from the chat info screen does not reload.
        needRefreshWhenResume = false;
        MobileGroupChat groupChat = (MobileGroupChat) view.getTag(R.id.group_chat_tag);
        GroupChatInfoGuestActivity.startFrom(this, groupChat);
    }


    @Override
    public void update(Observable observable, Object data) {
        // Only GroupListResult data with the GET_JOINABLE_GROUP event is handled; other data and
        // events are ignored.
        if (data instanceof GroupListResult) {
            GroupListResult result = (GroupListResult) data;
            boolean isSuc = false;
            if (result.getStatusCode() == Constants.StatusCode.SUCCESS) {
                isSuc = true;
            }
            switch (result.getEvent()) {
                case GET_JOINABLE_GROUP:
                    // LOADING results keep the dialog up; any other status ends loading, and only
                    // SUCCESS refreshes the pages.
                    if (result.getStatusCode() != Constants.StatusCode.LOADING) {
                        progressDialog.dismiss();
                        if (isSuc) {
                            // Stored before the holders run because the org page reads
                            // organization while displaying.
                            organization = result.getOrganization();

                            friendPageViewHolder.display(result.getCreated(), result.getJoined());
                            orgPageViewHolder.display(result.getOrganizational());
                            squarePageViewHolder.display(result.getSquares());
                        } else {
                            contextToast.show(R.string.toast_load_group_chat_list_failed, Toast.LENGTH_SHORT);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Routes clicks from views the holders registered with this activity: the org name, the
        // org empty button and the friend page's empty description.
        switch (v.getId()) {
            case R.id.org_name:
                if (organization != null) {
                    contextToast.show(getString(R.string.user_profile_dialog_notice,
                            getString(organization.getType() == MobileOrganizationType.COMPANY
                                    ? R.string.company : R.string.school)), Toast.LENGTH_LONG);
                }
                break;
            case R.id.org_empty_button:
                // Without an organization the button opens the organization info screen; with one
                // it starts group creation.
                if (organization == null) {
                    OrgInfoActivity.startFrom(this);
                } else {
                    createGroup();
                }
                break;
            case R.id.empty_desc:
                clickOnGoToSquare(v);
                break;
        }
    }

    /**
     * Like clickOnAddGroupChat but passes true to SyncQuotaTask; the create screen opens only
     * after the quota arrives in onSuccess.
     */
    private void createGroup() {
        SyncQuotaTask syncQuotaTask = new SyncQuotaTask(FriendGroupChatListActivity.this);
        syncQuotaTask.execute(true, new SyncQuotaTask.Callback() {
            @Override
            public void onSuccess(int quota) {
                CreateGroupChatActivity.startFrom(FriendGroupChatListActivity.this, quota);
            }
        });
    }
}
