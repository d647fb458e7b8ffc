/*
 * Hosts a tabbed pager for managing one group chat's members; the chat is read from the chat cache
 * using the "chatId" extra. The member count at creation is kept, and the screen returns RESULT_OK
 * to GroupChatInfoOwnerActivity (request code 46) when the count has changed, which makes that
 * screen reload the chat. On destroy, the banned-member list for this chat is cleared from its
 * cache.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.apdaters.CustomTabAdapter;
import com.qualeto.android.mimi.ui.apdaters.chat.ChatTabPagerAdapter;
import com.qualeto.android.mimi.ui.widgets.CustomTabPageIndicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupChatMemberManagerActivity extends BaseMimiActivity {

    private final static Logger LOG = LoggerFactory
            .getLogger(GroupChatMemberManagerActivity.class);

    private GroupChat groupChat;

    private CustomTabPageIndicator tabIndicator;
    private ViewPager viewPager;
    private ChatTabPagerAdapter pagerAdapter;
    private CustomTabAdapter customTabAdapter;
    private int originalMemberCount;

    public static void start(Activity activity, String chatId) {
        Intent intent = new Intent(activity, GroupChatMemberManagerActivity.class);
        intent.putExtra("chatId", chatId);
        activity.startActivityForResult(intent, 46);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_chat_member_manager);
        groupChat = (GroupChat) appContainer.getChatBaseCache().getBase(getIntent().getStringExtra("chatId"));
        // Without a cached chat the screen closes right away and leaves groupChat null, which
        // onDestroy checks for.
        if (groupChat == null) {
            LOG.error("groupChat can not be null!!!");
            finish();
        } else {
            // Kept so that leaving the screen can tell whether members were added or removed.
            originalMemberCount = groupChat.getMemberCount();
            initViews();
        }
    }

    private void initViews() {
        tabIndicator = (CustomTabPageIndicator) findViewById(R.id.indicator);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ChatTabPagerAdapter(this, getSupportFragmentManager(), viewPager.getId());
        viewPager.setAdapter(pagerAdapter);
        customTabAdapter = new CustomTabAdapter(this);
        tabIndicator.setTabAdapter(customTabAdapter);
        tabIndicator.setViewPager(viewPager);
    }

    @Override
    protected void exitActivity() {
        // Compares the counts: going from 12 members to 11 returns RESULT_OK, while no change
        // returns RESULT_CANCELED.
        setResult(originalMemberCount != groupChat.getMemberCount() ? RESULT_OK : RESULT_CANCELED);
        super.exitActivity();
    }

    @Override
    public void onBackPressed() {
        // finish时，向用户依赖页面传回结果
        setResult(originalMemberCount != groupChat.getMemberCount() ? RESULT_OK : RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (groupChat != null) {
            // Setting the list to null removes this chat's banned members from the cache once the
            // screen is gone.
            appContainer.getBannedMemberCache().setMembers(groupChat.getChatId(), null);
        }
    }

    public GroupChat getGroupChat() {
        return groupChat;
    }

}
