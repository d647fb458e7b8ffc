package com.qualeto.android.mimi.ui.activities.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.task.MemberCountLoader;
import com.qualeto.android.mimi.ui.KeyboardVisibilityListener;
import com.qualeto.android.mimi.ui.CircleFeedClickHandler;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.apdaters.CustomTabAdapter;
import com.qualeto.android.mimi.ui.apdaters.DialogFactory;
import com.qualeto.android.mimi.ui.apdaters.chat.GroupChatTypePagerAdapter;
import com.qualeto.android.mimi.ui.widgets.CircleSelectorPopup;
import com.qualeto.android.mimi.ui.widgets.CustomTabPageIndicator;
import com.qualeto.android.mimi.ui.widgets.FeedCircleSelection;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.UserProfileLoader;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.chat.GroupChatType;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GroupChatSquareActivity extends BaseMimiActivity implements KeyboardVisibilityListener {

    /**
     * Opens the square on the tab whose id matches defaultTab. Request code 25 lets the caller
     * receive the result in its onActivityResult.
     */
    public static void start(Activity activity, GroupChatType defaultTab){
        Intent i = new Intent(activity, GroupChatSquareActivity.class);
        i.putExtra("group_chat_type", defaultTab);
        activity.startActivityForResult(i, 25);
    }

    /**
     * Same as above, with the FRIEND tab selected.
     */
    public static void start(Activity activity){
        start(activity, GroupChatType.FRIEND);
    }

	private ViewPager viewPager;
	private CustomTabPageIndicator tabIndicator;
    private CustomTabAdapter tabAdapter;
    private GroupChatTypePagerAdapter pagerAdapter;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    private CircleSelectorPopup createPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat_square);

        // The listener is kept in a field so that onDestroy can unregister the same instance. Only
        // a change to "user_settings" retitles the organization tab.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if("user_settings".equals(key)){
                    updateOrgTabTitle();
                }
            }
        };
        settingsStore.addListener(preferenceListener);

        // This extra must be present, because setupTabs reads its id. Only start() sets it.
        GroupChatType defaultTab = (GroupChatType) getIntent().getSerializableExtra("group_chat_type");
        setupTabs(defaultTab);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setActionTitle("menuCreateGroupChat", 0, createActionTitle());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemSelected(ActionMenuItem item) {
        if("menuCreateGroupChat".equals(item.getKey())){
            EventReporter.reportEvent(EventReporter.TrackEvent.CREATE_GROUP_CHAT_IN_SQUARE);
            // true reaches MemberCountLoader.load as its first argument, through the forceUpdate flag
            // captured by the popup handler.
            createGroupChat(true);    //创建群组直接跳Feed选择圈子
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        settingsStore.removeListener(preferenceListener);
    }

    private SpannableString createActionTitle(){
        String title = getString(R.string.action_create_group_chat);
        return (SpannableString) AppUtils.highlightText(title, getResources().getColor(R.color.action_bar_action_enabled_text));
    }

	private void setupTabs(GroupChatType defaultTab) {
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		tabIndicator = (CustomTabPageIndicator) findViewById(R.id.indicator);

        final UserProfile profile = UserProfileLoader.getInstance().getProfile();

        // Tab order is fixed: FRIEND at 0, ORGANIZATION at 1, then one tab per joined circle. The
        // badge array and updateOrgTabTitle's getChildAt(1) depend on these two positions.
        final List<GroupChatType> tabTypes = new ArrayList<GroupChatType>();
        tabTypes.add(GroupChatType.FRIEND);
        tabTypes.add(GroupChatType.ORGANIZATION);
        if(!AppUtils.isCollectionEmpty(profile.getJoinedCircles())){
            for(Circle c : profile.getJoinedCircles()){
                // A circle tab takes the circle's id and name. Both counts start at zero.
                tabTypes.add(new GroupChatType(c.getId(), c.getName(), 0, 0));
            }
        }

        // The limit equals the tab count, so every page is kept once created. With 2 fixed tabs
        // and 3 circles, the limit is 5.
        viewPager.setOffscreenPageLimit(tabTypes.size());
        pagerAdapter = new GroupChatTypePagerAdapter(userService, getSupportFragmentManager(), viewPager.getId(), tabTypes);
		viewPager.setAdapter(pagerAdapter);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tabAdapter = new CustomTabAdapter(this, params);

		tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// All circle tabs report the same CROWD event.
				GroupChatType type = tabTypes.get(position);
				if(type.equals(GroupChatType.FRIEND)){
                    EventReporter.reportEvent(EventReporter.TrackEvent.GROUP_CHAT_FRIEND);
                } else if(type.equals(GroupChatType.ORGANIZATION)){
                    EventReporter.reportEvent(EventReporter.TrackEvent.GROUP_CHAT_ORG);
                } else {
                    EventReporter.reportEvent(EventReporter.TrackEvent.GROUP_CHAT_CROWD);
                }
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// The badge code below calls tabAdapter.getTab, so the adapter and pager are attached
		// first.
		tabIndicator.setTabAdapter(tabAdapter);
		tabIndicator.setViewPager(viewPager);
		
		tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
                // Opening FRIEND or ORGANIZATION zeroes its stored unread count. Circle tabs only
                // clear the on-screen badge.
                GroupChatType type = tabTypes.get(position);
                if(type.equals(GroupChatType.FRIEND)){
                    settingsStore.saveUserValue(0, "unread_new_friend_group_chat_count");
                } else if(type.equals(GroupChatType.ORGANIZATION)){
                    settingsStore.saveUserValue(0, "unread_new_organization_group_chat_count");
                }
				tabAdapter.getTab(position).setCount(0);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

        // If no tab id matches, defaultPage ends at tabTypes.size(), and ViewPager clamps that to
        // the last page.
        int defaultPage = 0;
        for(; defaultPage < tabTypes.size(); defaultPage++){
            if(StringUtils.equals(defaultTab.getId(), tabTypes.get(defaultPage).getId())){
                break;
            }
        }
        viewPager.setCurrentItem(defaultPage);

        // Index i is the tab position: 0 is FRIEND and 1 is ORGANIZATION.
        int[] unreadCounts = new int[]{settingsStore.getUserValue(int.class, "unread_new_friend_group_chat_count", 0), settingsStore.getUserValue(int.class, "unread_new_organization_group_chat_count", 0)};
        for(int i=0; i<unreadCounts.length; i++){
            tabAdapter.getTab(i).setCount(unreadCounts[i]);
        }
        // Only the friend count is reset here. The organization count stays stored until its tab
        // is selected.
        settingsStore.saveUserValue(0, "unread_new_friend_group_chat_count");

	}

    /**
     * Renames the tab at index 1 to the user's organization name, or to the type's display name
     * when there is no organization.
     */
    private void updateOrgTabTitle(){
        ViewGroup tabLayout = tabIndicator.getTabLayout();
        TextView tv = (TextView) ((CustomTabPageIndicator.CustomTabView)tabLayout.getChildAt(1)).findViewById(R.id.title);
        if(userService.getAppOrganization()!=null){
            tv.setText(userService.getAppOrganization().getName());
        } else {
            tv.setText(GroupChatType.ORGANIZATION.getDisplayName());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK){
            // Only OK results are forwarded, and only to the visible page. The fragment is found
            // by the "android:switcher:<pagerId>:<position>" tag format that FragmentPagerAdapter
            // uses.
            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:"+viewPager.getId()+":"+viewPager.getCurrentItem());
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void clickOnGroup(View view){
        GroupChat groupChat = (GroupChat) view.getTag(R.id.group_chat_tag);
        GroupChatInfoGuestActivity.startForResult(this, groupChat.getChatId());
    }

    public void clickOnMine(View view){
        EventReporter.reportEvent(EventReporter.TrackEvent.GROUP_CHAT_MINE);
        OwnerGroupChatListActivity.start(this);
    }

    @Override
    public void createGroupChat(final boolean forceUpdate) {
        // The popup is built once and reused. Its handler keeps the forceUpdate value from the first
        // call, so later calls do not change what MemberCountLoader receives.
        if(createPopup==null){
            createPopup = DialogFactory.createGroupSelector(this, new CircleFeedClickHandler(this) {
                @Override
                public void onFeedItemClick(View view, final FeedCircleSelection groupCircle) {
                    MemberCountLoader memberCountLoader = new MemberCountLoader(GroupChatSquareActivity.this);
                    memberCountLoader.load(forceUpdate, new MemberCountLoader.MemberCountListener() {
                        @Override
                        public void onCountLoaded(int memberCount) {
                            CreateGroupChatActivity.start(GroupChatSquareActivity.this, memberCount, groupCircle);
                        }
                    });

                }
            });
        }

        createPopup.show();
    }
}
