/*
 * Shows the user's chat sessions in a list under a header with group-chat and remarked-chat
 * entries and an unread indicator. The list is fed by the session cache's CHAT page flag.
 * onActivityCreated builds the adapter from cached sessions, registers three observers and then
 * asks the chat message manager to load previews. Every observer callback, resume, finished
 * countdown and completed server task ends in refreshList, which re-reads the cache and redraws.
 * Long-pressing a row opens a menu to delete the session or, for single chats, edit its remark.
 * Changes to three unread preference counters drive the header indicator, and all listeners are
 * removed in onDestroy.
 */
package com.qualeto.android.mimi.ui.creategroup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.ChatMessageManager;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.ChatSession;
import com.qualeto.android.mimi.models.entities.chat.SendMessageResult;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.android.mimi.models.observers.ChatResultObserver;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.task.ActivityTask;
import com.qualeto.android.mimi.task.DeleteChatTask;
import com.qualeto.android.mimi.task.RemarkTask;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.activities.chat.GroupChatSquareActivity;
import com.qualeto.android.mimi.ui.activities.chat.RemarkedChatListActivity;
import com.qualeto.android.mimi.ui.apdaters.chat.ChatSessionAdapter;
import com.qualeto.android.mimi.ui.fragments.BaseFragment;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.chat.CountDownProgressBar;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.mimi.util.ToastHelper;

import org.apache.commons.lang.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatListFragment extends BaseFragment implements
        AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, DeleteChatTask.Listener, CountDownProgressBar.CountdownCallback {
    protected ToastHelper toaster;
    private ListView listView;
    private TextView emptyView;
    private ChatSessionAdapter adapter;
    /**
     * Gives chat previews and send/read events, and also tracks each session's remaining time and
     * the unread badge.
     */
    private ChatMessageManager chatSessionManager;
    private EventBus eventBus;
    private TextView unreadCountView;
    private PreferenceStore preferences;
    /**
     * Created in onCreate, registered in onActivityCreated and removed in onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Redraws the list when a message send fails or succeeds, or when a read state arrives; it is
     * registered on chatSessionManager.
     */
    private ChatResultObserver sessionObserver = new ChatResultObserver() {

        @Override
        protected void onMessageSendFailed(String sessionId, int code, String error) {
            refreshList();
        }

        @Override
        protected void onMessageSent(SendMessageResult result) {
            refreshList();
        }

        @Override
        protected void onReadStateReceived(String sessionId) {
            refreshList();
        }

    };
    /**
     * Redraws on any change event from the session cache.
     */
    private ObservableCache.Observer2 sysSessionObserver = new ObservableCache.Observer2() {

        @Override
        public void onChanged(ObservableCache.ChangeEvent ce) {
            refreshList();
        }
    };
    /**
     * Redraws on changes to the chat base cache, which saveRemark writes to.
     */
    private ObservableCache.Observer2 unreadObserver = new ObservableCache.Observer2() {
        @Override
        public void onChanged(ObservableCache.ChangeEvent ce) {
            refreshList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userService = AppModels.getInstance().getUserService();
        chatSessionManager = HandlerRegistry.getInstance().getChatMessageManager();
        toaster = new ToastHelper(getActivity());
        preferences = AppModels.getInstance().getPreferenceStore();

        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the three keys summed by updateUnreadCount trigger a recount; other
                // preference changes are ignored.
                if ("unread_new_friend_group_chat_count".equals(key) || "unread_new_organization_group_chat_count".equals(key) ||
                		"unread_new_crowd_croup_chat_count".equals(key)) {
                    updateUnreadCount();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chats, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        emptyView = (TextView) view.findViewById(R.id.empty);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast assumes the host is a BaseMimiActivity; this bus is passed to the long-press
        // dialogs.
        eventBus = ((BaseMimiActivity) getActivity()).getEventBus();
        
        // Cached sessions show at once. When none are cached, the empty view shows a loading text
        // until refreshList swaps it for the empty text or hides it.
        final List<ChatSession> items = mimiModel.getSessionCache().getSessionsByFlag(ChatSession.PageFlags.CHAT);
        if (AppUtils.isCollectionEmpty(items)) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.chat_laoding);
        }
        adapter = new ChatSessionAdapter(getActivity(), this , items);

        // The header takes the first list positions, which is why onItemLongClick skips negative
        // ids and onScroll passes the header count.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.chat_list_header, null);
        unreadCountView = (TextView) headerView.findViewById(R.id.unread_count);
        headerView.findViewById(R.id.group_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.reportEvent(EventReporter.TrackEvent.GROUP_CHAT);
                GroupChatSquareActivity.start(getActivity());
            }
        });
        headerView.findViewById(R.id.remark_single_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.reportEvent(EventReporter.TrackEvent.CHAT_REMARK);
                RemarkedChatListActivity.launch(getActivity());
            }
        });
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(this);
        listView.setOnScrollListener(this);

        // Observers are registered only after adapter is assigned, because each callback calls
        // refreshList, which dereferences adapter.
        registerObservers();
        // The preview load is posted with a 200 ms delay instead of being run inline.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadSessions();
            }
        }, 200L);
        // The listener covers later changes, and the direct call below sets the indicator from the
        // current values.
        preferences.addListener(preferenceListener);
        updateUnreadCount();
    }

    /**
     * Only the indicator's visibility changes, not its text. Counts 2, 0 and 1 sum to 3 and show
     * it, while 0, 0 and 0 hide it. Missing values read as 0.
     */
    private void updateUnreadCount() {
        int newFriendChat = preferences.getUserValue(int.class, "unread_new_friend_group_chat_count", 0);
        int newOrganizationChat = preferences.getUserValue(int.class, "unread_new_organization_group_chat_count", 0);
        int subscribedChats = preferences.getUserValue(int.class, "unread_new_crowd_croup_chat_count", 0);
        int allCount = newFriendChat + newOrganizationChat + subscribedChats;
        unreadCountView.setVisibility((allCount == 0) ? View.GONE : View.VISIBLE);
    }

    /**
     * Only asks the manager to fetch previews; the adapter is not touched here.
     */
    public void loadSessions() {
        chatSessionManager.loadChatPreviews();
    }

    /**
     * Can be called before onActivityCreated: while adapter is null the request is dropped, not
     * queued.
     */
    public void reloadIfAdapterReady() {
        if (adapter != null) {
            loadSessions();
        }
    }
    
    /**
     * Moves the list to the position the adapter reports for the next unread session. It needs
     * onActivityCreated to have run, since listView and adapter are set there.
     */
    public void scrollToUnread(){
        listView.setSelection(adapter.findNextUnreadPosition());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the cache each time the fragment resumes.
        refreshList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Observers stay registered from onActivityCreated until here, so they also fire while the
        // fragment is paused.
        unregisterObservers();
        preferences.removeListener(preferenceListener);
    }

    private void registerObservers() {
        chatSessionManager.addObserver(sessionObserver);
        mimiModel.getSessionCache().addObserver(sysSessionObserver);
        mimiModel.getChatBaseCache().addObserver(unreadObserver);
    }

    private void unregisterObservers() {
        chatSessionManager.deleteObserver(sessionObserver);
        mimiModel.getSessionCache().removeObserver(sysSessionObserver);
        mimiModel.getChatBaseCache().removeObserver(unreadObserver);
    }

    @Override
    public void onTick(long milliseconds) {

    }

    /**
     * Runs when a row's countdown indicator runs out. The indicator is hidden, the session kept in
     * its chat_preview_tag gets a remaining time of 0 in the manager, and the list is rebuilt so
     * the row reflects that.
     */
    @Override
    public void onFinish(View indicatorView) {
        AppUtils.setVisibilityIfChanged(indicatorView, View.GONE);
        ChatSession preview = (ChatSession) indicatorView.getTag(R.id.chat_preview_tag);
        chatSessionManager.setRemainTime(preview.getSessionId(), 0L);
        refreshList();
    }

    /**
     * The single redraw path. The adapter gets a fresh CHAT-flagged session list, the manager
     * recomputes the unread badge, and the empty view follows whether that list is empty. The
     * cache is queried twice, once for the adapter and once for the empty check.
     */
    private void refreshList() {
        adapter.setSessions(mimiModel.getSessionCache().getSessionsByFlag(ChatSession.PageFlags.CHAT));
        adapter.notifyDataSetChanged();
        chatSessionManager.refreshUnreadBadge();
        updateEmptyView(AppUtils.isCollectionEmpty(mimiModel.getSessionCache().getSessionsByFlag(ChatSession.PageFlags.CHAT)));
    }

    /**
     * Posts to the hide endpoint with no parameters. The local system session is removed and the
     * list redrawn in onPayload, after the server call returns.
     */
    private void hideSystemNotification() {
        new ActivityTask(getActivity()) {

            @Override
            public Object call() {
                return request();
            }

            public JsonNode request() {
                return api.postForm("sys_notification/hidden",
                        Collections.emptyMap());
            }

            @Override
            protected void onPayload(JsonNode result,
                                                JsonNode state) {
                appModel.getSessionCache().removeSession(
                        "local_session_id_sys");
                refreshList();
            }

        }.execute();
    }

    /**
     * Same pattern for the knock aggregate. The request carries remove=true, and onPayload clears
     * both the local knock session and the NEARBY_KNOCK page flag before redrawing.
     */
    private void removeKnockSession() {
        new ActivityTask(getActivity()) {

            @Override
            public Object call() {
                return request();
            }

            public JsonNode request() {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("remove", true);
                return api.postForm("nearby/knock", params);
            }

            @Override
            protected void onPayload(JsonNode result,
                                                JsonNode state) {
                appModel.getSessionCache().removeSession(
                        "local_session_id_knock");
                appModel.getSessionCache().clearPageFlag(
                        ChatSession.PageFlags.NEARBY_KNOCK);
                refreshList();
            }

        }.execute();
    }

    /**
     * Returns true, consuming the press, in every case except a host that is not a
     * NavigationActivity.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows report a negative id, so the press is consumed with no menu.
        if (id < 0) {
            return true;
        }
        final ChatSession session = (ChatSession) view.getTag(R.id.chat_preview_tag);
        // Group-application aggregate rows get no menu but still consume the press.
        if (session.getType() == ChatSession.ChatSessionType.GROUP_APPLICATION_AGGREGATE) {
            return true;
        }
        FragmentActivity activity = getActivity();
        if (!(activity instanceof NavigationActivity)) {
            return false;
        }
        // This may be null or a non-single chat base; in either case only the delete entry is
        // offered.
        final ChatBase chatBase = mimiModel.getChatBaseCache().getBase(session.getSessionId());

        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(activity, displayMetrics, eventBus);
        builder.setTitle(R.string.dialog_title_chat);
        // Index 0 is always delete. Index 1, remark, exists only for single chats, so which == 1
        // below implies a SingleChatBase.
        String[] items = chatBase instanceof SingleChatBase ? new String[]{getString(R.string.delete_chat), getString(R.string.remark_chat)} : new String[]{getString(R.string.delete_chat)};
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // System and knock sessions are removed through their own server calls.
                        // Every other session goes through DeleteChatTask, with this fragment as
                        // its listener.
                        if (session.getType() == ChatSession.ChatSessionType.SYS_NOTIFICATION) {
                            hideSystemNotification();
                        } else if (session.getType() == ChatSession.ChatSessionType.KNOCK_AGGREGATE) {
                            removeKnockSession();
                        } else {
                            DeleteChatTask.Listener listener = ChatListFragment.this;
                            DeleteChatTask task = new DeleteChatTask(ChatListFragment.this.getActivity(), listener);
                            task.deleteChat(session.getSessionId());
                        }
                        break;
                    case 1:
                        LayoutInflater mInflater = LayoutInflater.from(getActivity());
                        View contentView = mInflater.inflate(R.layout.remark_chat_dialog_layout, null);
                        final EditText newRemark = (EditText) contentView.findViewById(R.id.new_remark);
                        // An existing non-empty remark pre-fills the field.
                        if (chatBase instanceof SingleChatBase) {
                            String remark = ((SingleChatBase) chatBase).getRemark();
                            if (!StringUtils.isEmpty(remark)) {
                                newRemark.setText(remark);
                            }
                        	new ThemedAlertDialogBuilder(getActivity(), displayMetrics, eventBus)
                            .setTitle(R.string.remark_chat)
                            .setView(contentView)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                	// Whatever the field holds is saved, including an empty
                                	// string.
                                	String remark = newRemark.getText().toString();
									saveRemark((SingleChatBase) chatBase, remark);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null).show();
                        }

                        break;
                }
            }
        });

        // The dialog is shown only while the fragment is attached, but the press is consumed
        // either way.
        if(!isDetached()){
            builder.show();
        }

        return true;
    }

    /**
     * The chat base and its cache entry are updated only in onPayload, after the remark request
     * returns, so the row keeps the old remark until then.
     */
    private void saveRemark(final SingleChatBase chatBase, final String remark) {
        new RemarkTask(getActivity()){
            @Override
            protected void onPayload(JsonNode result, JsonNode state) {
                super.onPayload(result, state);
                chatBase.setRemark(remark);
                appModel.getChatBaseCache().saveBase(chatBase);
                refreshList();
            }
        }.submitRemark(chatBase.getChatId(), remark);
    }

    /**
     * With no sessions, shows the empty view with the empty text, replacing the loading text;
     * otherwise hides it.
     */
    private void updateEmptyView(boolean isEmpty) {
		if (isEmpty) {
			AppUtils.setVisibilityIfChanged(emptyView, View.VISIBLE);
			emptyView.setText(R.string.chat_empty);
		} else {
			AppUtils.setVisibilityIfChanged(emptyView, View.GONE);
		}
	}

    @Override
    public void onChatDeleted(String sessionId) {
        ToastHelper.showResText(getActivity(), R.string.toast_delete_chat_success, Toast.LENGTH_SHORT);
        mimiModel.getSessionCache().removeSession(sessionId);
        refreshList();
        updateEmptyView(adapter.getCount() == 0);
        AppUtils.saveUnreadChatCount(preferences, chatSessionManager.countUnreadMessages());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with request code 26 reloads previews, and only once the adapter exists.
        if(Activity.RESULT_OK != resultCode){
            return;
        }
        switch (requestCode) {
            case 26:
                if(adapter != null){
                    loadSessions();
                }
                break;
            default:
            	break;
        }
    }

    public void handleNewIntent(Intent intent) {
        // Reloads previews only when AppUtils.hasFlag reports flag 1 in the intent's flags; any
        // other intent is ignored.
        if (AppUtils.hasFlag(intent.getFlags(), 1)) {
            loadSessions();
        }
    }
    
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {	
	}
	
	@Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Called on every scroll; passes the adapter the first visible list position together with
        // the header count.
        adapter.setUnreadRange(firstVisibleItem, listView.getHeaderViewsCount());
    }	
}
