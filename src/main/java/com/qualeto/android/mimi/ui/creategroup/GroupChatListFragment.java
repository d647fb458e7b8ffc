/*
 * Shows a pull-to-refresh list of group chats for the inherited chatType, with an empty view that
 * is inflated only when first needed. Pulling to refresh, and any child activity that returns
 * RESULT_OK, calls loadGroupChats. The observer from createObserver receives the results. It acts
 * only on a GroupChatListResult whose type equals chatType, so results for other types are
 * ignored. For the ORGANIZATION type, the empty view can also prompt the user to join an
 * organization.
 */
package com.qualeto.android.mimi.ui.creategroup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.GroupChatListResult;
import com.qualeto.android.mimi.models.entities.chat.GroupChatType;
import com.qualeto.android.mimi.ui.KeyboardVisibilityListener;
import com.qualeto.android.mimi.ui.activities.circle.SetOrgActivity;
import com.qualeto.android.mimi.ui.apdaters.circle.GroupChatAdapter;
import com.qualeto.android.mimi.ui.fragments.ObservingFragment;
import com.qualeto.android.mimi.ui.widgets.XListView;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.UserProfileLoader;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class GroupChatListFragment extends ObservingFragment {
    private XListView listView;
    private GroupChatAdapter adapter;

    private TextView emptyDescView;
    private Button emptyButton;
    private View emptyView;
    private UserProfileLoader profileLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // profileLoader is set only when chatType is non-null. The observer reads it only when
        // chatType is ORGANIZATION, which implies non-null.
        if (chatType != null) {
            profileLoader = UserProfileLoader.getInstance();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current chatType under the key "groupChatType".
        outState.putSerializable("groupChatType", chatType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root view's XML layout parameters are not
        // resolved against a container.
        return inflater.inflate(R.layout.fragment_group_chat_list_page, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (XListView) view.findViewById(R.id.list_view);
        listView.setOnRefreshListener(new XListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadGroupChats();
            }
        });

        adapter = new GroupChatAdapter(getActivity(), displayMetrics);
        listView.setAdapter(adapter);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected Observer createObserver() {
        return new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (data instanceof GroupChatListResult) {
                    GroupChatListResult result = (GroupChatListResult) data;
                    // True only for the ORGANIZATION type when the profile has no app
                    // organization. In that case the empty view shows the join prompt even if
                    // chats were returned.
                    boolean organizationNotJoined = chatType == GroupChatType.ORGANIZATION
                        && !profileLoader.hasAppOrganization();
                    if (chatType == result.getType()) {
                        // Status -1 only stops the refresh indicator and hides the empty view, and
                        // leaves the current items in place. Status 0 replaces the items. Any
                        // other status disables pull-load and treats the list as empty.
                        if (result.getStatusCode() == -1) {
                            listView.stopRefresh();
                            AppUtils.setVisibilityIfChanged(emptyView, View.GONE);
                            return;
                        } else if (result.getStatusCode() == 0) {
                            // The raw List cast is why the unchecked and rawtypes warnings are
                            // suppressed on this method.
                            List groupChats = (List) result.getData();
                            adapter.setItems(groupChats);
                            listView.setPullLoadEnable(true);
                            // For example, 0 chats shows the empty view, and 5 chats with
                            // organizationNotJoined true still shows it.
                            updateEmptyView(AppUtils.isCollectionEmpty(groupChats), organizationNotJoined);
                        } else {
                            listView.setPullLoadEnable(false);
                            updateEmptyView(true, organizationNotJoined);
                        }
                    }
                }
            }
        };

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any child activity that returns RESULT_OK reloads
        // the list; other result codes leave it unchanged.
        if (resultCode == Activity.RESULT_OK) {
            loadGroupChats();
        }
    }

    private void updateEmptyView(boolean isEmpty, final boolean organizationNotJoined) {
        // A ViewStub replaces itself when inflated and can be inflated only once. The cached child
        // views record that inflation already happened, so later calls reuse emptyView.
        if (emptyDescView == null || emptyButton == null) {
            emptyView = ((ViewStub) getView().findViewById(R.id.chat_group_empty)).inflate();
            emptyDescView = (TextView) emptyView.findViewById(R.id.empty_desc);
            emptyButton = (Button) emptyView.findViewById(R.id.empty_button);
        }
        // The joined-or-not flag selects both the text and the button label: the type's own notice
        // and button resources for the join prompt, or the create-group-chat strings otherwise.
        emptyDescView.setText(organizationNotJoined ? chatType.getNoticeResId()
            : R.string.notice_group_chat_empty_hint_create_group_chat);
        emptyButton.setText(organizationNotJoined ? chatType.getBtnTitleResId()
            : R.string.btn_group_chat_empty_create_group_chat);
        // The listener is set again on every call, so it captures the current
        // organizationNotJoined value.
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The join case opens SetOrgActivity. Otherwise the host is asked to create a
                // group chat, and nothing happens if it does not implement
                // KeyboardVisibilityListener.
                if (organizationNotJoined && chatType == GroupChatType.ORGANIZATION) {
                    SetOrgActivity.start(getActivity(), false);
                } else {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof KeyboardVisibilityListener) {
                        ((KeyboardVisibilityListener) activity).createGroupChat(true);
                    }
                }
            }
        });
        // Visible when the list is empty or the organization prompt applies; hidden in every other
        // case.
        AppUtils.setVisibilityIfChanged(emptyView, (isEmpty || organizationNotJoined) ? View.VISIBLE
            : View.GONE);
    }

}
