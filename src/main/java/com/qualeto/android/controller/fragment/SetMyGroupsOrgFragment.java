/*
 * Second step after choosing an organization: it lists the group chats the user owns so they can
 * check the ones to link to it. Checked chat ids build up in the adapter's cid list as rows are
 * tapped. onNext either closes the activity when nothing is checked or sends the ids with
 * setGroupToCircle and waits for the SET_GROUP_CIRCLE result in update(), which closes the
 * activity whether the call worked or not.
 */
package com.qualeto.android.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.controller.adapter.CheckOrgInfoGroupChatListAdapter;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.GroupListResult;
import com.qualeto.android.util.ContextToast;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class SetMyGroupsOrgFragment extends OrgInfoBaseFragment implements
        AdapterView.OnItemClickListener {

    private ListView listView;
    private String orgName;
    private List<MobileGroupChat> owned;

    private static final String EXTRA_ORGNAME = "orgName";
    private static final String EXTRA_OWNED_GROUP_CHATS = "ownedGroupChats";

    /**
     * owned must not be null, because the ArrayList copy throws on a null list. The copy is a
     * serializable ArrayList that can go into the Bundle.
     */
    public static SetMyGroupsOrgFragment newInstance(String orgName,
            List<MobileGroupChat> owned) {
        SetMyGroupsOrgFragment fragment = new SetMyGroupsOrgFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ORGNAME, orgName);
        args.putSerializable(EXTRA_OWNED_GROUP_CHATS, new ArrayList<MobileGroupChat>(owned));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.supplement_org_info_set_org,
                null);
        TextView textView = (TextView) view.findViewById(R.id.desc);

        // Without arguments, orgName and owned stay null and are used as they are below.
        Bundle args = getArguments();
        if (args != null) {
            this.orgName = args.getString(EXTRA_ORGNAME);
            this.owned = (List<MobileGroupChat>) args.getSerializable(EXTRA_OWNED_GROUP_CHATS);
        }

        textView.setText(String.format(getString(R.string.org_set_org_desc),
                this.orgName));

        listView = (ListView) view.findViewById(R.id.group_list);
        adapter = new CheckOrgInfoGroupChatListAdapter(getActivity(),
                getActivity().getResources().getDisplayMetrics());
        adapter.set(this.owned);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private CheckOrgInfoGroupChatListAdapter adapter;

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof GroupListResult) {
            GroupListResult result = (GroupListResult) data;
            boolean isSuc = result.getStatusCode() == 0;
            switch (result.getEvent()) {
                case SET_GROUP_CIRCLE:
                    // A status code of -1 is ignored; any other code ends this step, and only a
                    // code other than 0 shows the failure toast first.
                    if (result.getStatusCode() != -1) {
                        hideProgressDialog();
                        if (!isSuc)
                            ContextToast.show(getActivity(),
                                    R.string.org_set_owned_group_fail,
                                    Toast.LENGTH_LONG);
                        getActivity().finish();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.org_title, getOrgTypeName());
    }

    @Override
    public String getNextText() {
        return getString(R.string.org_ok);
    }

    @Override
    public void onNext() {
        // Nothing checked means nothing to send, so the activity just closes.
        if (adapter.getCidList().isEmpty())
            getActivity().finish();
        else {
            groupListManager.setGroupToCircle(adapter.getCidList(), true);
            showProgressDialog();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        MobileGroupChat mobileGroupChat = (MobileGroupChat) adapter
                .getItem(position);
        CheckOrgInfoGroupChatListAdapter.GroupChatViewHolder vholder = (CheckOrgInfoGroupChatListAdapter.GroupChatViewHolder) view
                .getTag(R.id.holder_tag);
        // The row's checkbox and the adapter's cid list are updated together here, so the list
        // tracks exactly the ticked rows.
        vholder.getCheckBox().toggle();
        if (vholder.getCheckBox().isChecked()) {
            adapter.getCidList().add(mobileGroupChat.getChatId());
        } else {
            adapter.getCidList().remove(mobileGroupChat.getChatId());
        }
    }

}
