/*
 * Lists the group chats the user owns, in sections, and offers to create one when the list is
 * empty. onCreate builds the list and adapter, registers one observer on the group chat list
 * handler and one on the chat base cache, then asks the handler to load; onDestroy removes both.
 * The list observer acts only on "loadOwnerGroupChat" events and maps the response status to
 * spinner, filled list or error toast. The cache observer keeps rows current, dropping groups that
 * were dismissed or quit. On the empty view, a circle picked in the selector leads to a
 * member-count load and then the create screen.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.GroupChatListHandler;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.task.MemberCountLoader;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.entities.GroupMemberStatus;
import com.qualeto.android.mimi.models.entities.ObserverResult;
import com.qualeto.android.model.domain.SectionMap;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.network.ApiResponse;
import com.qualeto.android.mimi.ui.CircleFeedClickHandler;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.apdaters.DialogFactory;
import com.qualeto.android.mimi.ui.apdaters.chat.GroupChatAdapter;
import com.qualeto.android.mimi.ui.widgets.CircleSelectorPopup;
import com.qualeto.android.mimi.ui.widgets.FeedCircleSelection;
import com.qualeto.android.mimi.ui.widgets.MainTabItem;

import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang.StringUtils;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class OwnerGroupChatListActivity extends BaseMimiActivity {

    private PinnedHeaderListView listView;
    private View emptyView;
    private GroupChatAdapter adapter;
    private CircleSelectorPopup popup;

    public static void start(Activity activity){
        Intent i = new Intent(activity, OwnerGroupChatListActivity.class);
        // Opened for a result with request code 48, so the caller hears back when this screen
        // closes.
        activity.startActivityForResult(i, 48);
    }

    private GroupChatListHandler listHandler;
    private java.util.Observer listObserver;

    /**
     * The member count is loaded first; the create screen opens only from the count callback, with
     * the count and the chosen circle.
     */
    private void createGroupChat(final FeedCircleSelection selectedCircle){
        MemberCountLoader memberCountLoader = new MemberCountLoader(OwnerGroupChatListActivity.this);
        memberCountLoader.load(false, new MemberCountLoader.MemberCountListener() {
            @Override
            public void onCountLoaded(int memberCount) {
                CreateGroupChatActivity.start(OwnerGroupChatListActivity.this, memberCount, selectedCircle);
            }
        });
    }


    public void clickOnGroup(View view) {
        // The group is read from the row's tag, so the adapter must tag each row with
        // group_chat_tag.
        GroupChat groupChat = (GroupChat) view.getTag(R.id.group_chat_tag);
        GroupChatActivity.start(this, groupChat.getChatId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the adapter is built, because ensureAdapter passes displayMetrics to
        // GroupChatAdapter.
        displayMetrics = getResources().getDisplayMetrics();
        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_owner_group_chat_list);
        listView = (PinnedHeaderListView) findViewById(R.id.list_view);
        listView.setPinHeaders(false);
        // ensureAdapter already sets the new adapter on the list; this sets the same adapter
        // again.
        listView.setAdapter(ensureAdapter());
        listHandler = HandlerRegistry.getInstance().getGroupChatListHandler();
        listObserver = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                if(o instanceof ObserverResult){
                    ObserverResult result = (ObserverResult)o;
                    // The handler is shared, so events under any other name are ignored.
                    if(StringUtils.equals("loadOwnerGroupChat", (String) result.getEvent())){
                        ApiResponse response = result.getResult();
                        // Status -1 means the load is in progress, 0 means success with a
                        // SectionMap as data, and any other value is a failure.
                        if(response.getStatusCode()==-1){
                            setProgressBarIndeterminateVisibility(true);
                        } else if(response.getStatusCode()==0){
                            setProgressBarIndeterminateVisibility(false);
                            SectionMap groupChats = (SectionMap) response.getData();
                            adapter.setSections(groupChats);
                            // The empty view is inflated on first need and shown only when the map
                            // holds 0 groups.
                            AppUtils.setVisibilityIfChanged(ensureEmptyView(), groupChats.count() == 0 ? View.VISIBLE : View.GONE);
                        } else {
                            setProgressBarIndeterminateVisibility(false);
                            toastHelper.showResText(R.string.toast_load_group_chat_list_failed, Toast.LENGTH_SHORT);
                        }
                    }
                }
            }
        };
        listHandler.addObserver(listObserver);
        appContainer.getChatBaseCache().addObserver(chatObserver);

        // The load starts after both observers are registered, so its status updates reach
        // listObserver.
        listHandler.loadMyGroupChats();
    }

    private GroupChatAdapter ensureAdapter(){
        if(adapter==null){
            View header = LayoutInflater.from(this).inflate(R.layout.discover_list_header, null);
            // The footer is added before the adapter is set, which older ListView versions
            // require.
            listView.addFooterView(header);
            adapter = new GroupChatAdapter(this, displayMetrics);
            listView.setAdapter(adapter);
        }
        return adapter;
    }

    @Override
    protected void navigateToFeed() {
        NavigationActivity.startWithTab(this, MainTabItem.MainNaviTab.CHAT.name());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 20 reloads the list; other results leave it
        // untouched.
        if(resultCode == RESULT_OK && requestCode==20){
            listHandler.loadMyGroupChats();
        }
    }

    private ObservableCache.Observer2 chatObserver = new ObservableCache.Observer2() {
        @Override
        public void onChanged(ObservableCache.ChangeEvent changeEvent) {
            // A key that maps to no chat or to a non-group chat fails the instanceof test and is
            // ignored.
            ChatBase chat = appContainer.getChatBaseCache().getBase(changeEvent.getKey());
            if(chat instanceof GroupChat){
                GroupChat groupChat = (GroupChat)chat;
                // A group the user dismissed or quit leaves the list; any other status updates its
                // row in place.
                boolean removed = GroupMemberStatus.DISMISSED == groupChat.getStatus() || GroupMemberStatus.QUITED == groupChat.getStatus();
                if(removed){
                    ensureAdapter().removeChat(groupChat);
                } else {
                    ensureAdapter().updateChat(groupChat);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        listHandler.deleteObserver(listObserver);
        appContainer.getChatBaseCache().removeObserver(chatObserver);
        super.onDestroy();
    }

    private View ensureEmptyView(){
        // The stub is gone after its one inflate, so later calls must reuse the cached view.
        if(emptyView==null){
            emptyView = ((ViewStub)findViewById(R.id.empty_stub)).inflate();
            ((TextView)emptyView.findViewById(R.id.empty_desc)).setText(R.string.notice_group_chat_empty_hint_create_group_chat);
            Button emptyButton = (Button) emptyView.findViewById(R.id.empty_button);
            emptyButton.setText(R.string.btn_group_chat_empty_create_group_chat);
            emptyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The selector is built on the first tap and reused on later taps.
                    if(popup==null){
                        popup = DialogFactory.createGroupSelector(OwnerGroupChatListActivity.this, new CircleFeedClickHandler(OwnerGroupChatListActivity.this) {
                            @Override
                            public void onFeedItemClick(View view, FeedCircleSelection selectedCircle) {
                                createGroupChat(selectedCircle);
                            }
                        });
                    }
                    popup.show();
                }
            });
        }
        return emptyView;
    }
}
