/*
 * Lets the user search organizations of the activity's org type, pick one as their own, and then
 * hands off to choosing owned group chats. Typing schedules a delayed search, submitting searches
 * at once, and the group list manager reports back through update() as GroupListResult events.
 * Picking a result and confirming calls setOrg; a successful SET_MYORG result saves the returned
 * profile and requests the user's own groups, and the GET_MINE_GROUP result either closes the
 * activity or opens SetMyGroupsOrgFragment. The organization field links these steps, since it is
 * set on item click and read when both later results arrive.
 */
package com.qualeto.android.controller.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.activity.OrgInfoActivity;
import com.qualeto.android.controller.adapter.OrgListAdapter;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.GroupListResult;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;

import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang.StringUtils;

/**
 * The fragment is its own footer click, list item click, list touch and result observer.
 */
public class SearchOrgFragment extends OrgInfoBaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, Observer, View.OnTouchListener {
    @Inject
    private InputMethodManager inputMethodManager;
    private SearchView searchView;
    private ListView resultListView;
    private OrgListAdapter adapter;
    /**
     * Footer row offering to add the organization when it is not listed; it stays hidden until the
     * first GroupListResult of any event arrives.
     */
    private TextView footerView;
    private DisplayMetrics displayMetrics;
    /**
     * Organization last tapped in the list; read again when the SET_MYORG and GET_MINE_GROUP
     * results arrive.
     */
    private MobileOrganization organization;
    @Inject
    private UserService userService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.supplement_org_info_search, null);
        searchView = (SearchView) view.findViewById(R.id.search_view);
        resultListView = (ListView) view.findViewById(R.id.search_result_list);
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // The footer is built in code with 10dp top and bottom padding and 16dp centered green
        // text, and it opens AddMyOrgFragment through onClick.
        footerView = new TextView(getActivity());
        int topBottomPadding = Utils.dipToPixels(getActivity().getResources()
                .getDisplayMetrics(), 10);
        footerView.setPadding(0, topBottomPadding, 0, topBottomPadding);
        footerView.setGravity(Gravity.CENTER_HORIZONTAL);
        footerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        footerView.setText(String.format(getString(R.string.org_not_found_my_org),
                        getOrgTypeName()));
        footerView.setOnClickListener(this);
        footerView.setTextColor(getResources().getColor(R.color.green));
        footerView.setVisibility(View.GONE);

        resultListView.addFooterView(footerView);

        adapter = new OrgListAdapter(LayoutInflater.from(getActivity()));
        resultListView.setAdapter(adapter);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query searches at once with no delay and shows the progress dialog
                // until the SEARCH result hides it.
                groupListManager.searchOrg(query, mActivity.getOrgType());
                showProgressDialog();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the query cancels any running search and empties the list, so a late
                // result is not shown for an empty box.
                if (newText.length() == 0) {
                    hideProgressDialog();
                    groupListManager.cancelSearchOrg();
                    adapter.setOrganizations(null);
                } else {
                    postSearch();
                }
                return true;
            }
        });
        searchView.setQueryHint(String.format(getString(R.string.org_search_my_org), 
                mActivity.getOrgType().getOrgTypeText(getResources())));
        resultListView.setOnItemClickListener(this);
        resultListView.setOnTouchListener(this);
        // Expands the search view as soon as the fragment's view is created.
        searchView.onActionViewExpanded();
        return view;
    }

    @Override
    public void onDetach() {
        Utils.hideSoftKeyboard(inputMethodManager, searchView.getWindowToken());
        super.onDetach();
    }

    /**
     * Debounces typing: each change drops the pending search and reposts it 500 ms later. For
     * example, with keystrokes at 0, 200 and 400 ms, only the search posted at 400 runs, at 900
     * ms.
     */
    public void postSearch() {
        searchStr = searchView.getQuery().toString();
        // removeCallbacks only matches the same Runnable object, which is why
        // getRealSearchRunnable hands out one shared instance.
        ThreadUtils.getMainHandler().removeCallbacks(getRealSearchRunnable());
        ThreadUtils.getMainHandler().postDelayed(getRealSearchRunnable(), 500);
    }

    /**
     * Query text captured when the delayed search was posted, compared when it runs.
     */
    private String searchStr;

    public Runnable getRealSearchRunnable() {
        // Created lazily once and reused so every post and removal works on the same object.
        if (realTimeRunnable == null) {
            realTimeRunnable = new Runnable() {
                @Override
                public void run() {
                    // Only search when the query has not changed since it was posted
                    String newSearchStr = searchView.getQuery().toString();
                    if (StringUtils.equals(newSearchStr, searchStr)) {
                        groupListManager.searchOrg(newSearchStr,
                                mActivity.getOrgType());
                    }
                }
            };
        }
        return realTimeRunnable;
    }

    private Runnable realTimeRunnable;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The tapped row's view tag holds its MobileOrganization.
        organization = (MobileOrganization) view.getTag();
        // The activity decides first; the confirm dialog appears only when selectedOrgBeforeSubmit
        // returns false.
        if (!((OrgInfoActivity)getActivity()).selectedOrgBeforeSubmit(organization)) {
            AlertDialogBuilder builder = new AlertDialogBuilder(getActivity(),
                    displayMetrics, eventManager);
            builder.setMessage(String.format(getString(R.string.older_org_set_org_dialog_desc), 
                    mActivity.getOrgType().getOrgTypeText(getResources()), 
                    organization.getName()));
            builder.setPositiveButton(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Progress stays shown through SET_MYORG and, on success, through the
                            // GET_MINE_GROUP call that follows.
                            groupListManager.setOrg(organization.getId());
                            showProgressDialog();
                        }
                    });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Carries the current query over so the new organization form starts with the typed text.
        AddMyOrgFragment addOrgInfoFragment = AddMyOrgFragment.newInstance(searchView.getQuery().toString());
        mActivity.setFragment(addOrgInfoFragment);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof GroupListResult) {
            GroupListResult result = (GroupListResult) data;
            // A status code of 0 means success; for every event a code of -1 is ignored, leaving
            // the progress dialog and list as they are.
            boolean isSuc = result.getStatusCode() == 0;
            if (result.getEvent() == GroupListResult.GroupListEvent.SEARCH) {
                if (result.getStatusCode() != -1) {
                    hideProgressDialog();
                    List<MobileOrganization> organizations = ((GroupListResult) data)
                            .getOrganizations();
                    // The list is replaced even on failure, then a toast reports the failed
                    // search.
                    adapter.setOrganizations(organizations);
                    if (!isSuc) {
                        contextToast.show(
                                getString(R.string.org_search_fail),
                                Toast.LENGTH_SHORT);
                    }
                }
            } else if (result.getEvent() == GroupListResult.GroupListEvent.SET_MYORG) {
                if (result.getStatusCode() != -1){
                    if (isSuc && result.getUserProfile() != null) {
                        userService.getUserSettings().setProfile(result.getUserProfile());
                        try {
                            // A failed save only shows a toast; the flow still goes on to fetch
                            // the user's groups.
                            userService.persistentUserSettings();
                        } catch (IOException e) {
                            contextToast.show(getString(R.string.org_set_fail), Toast.LENGTH_SHORT);
                        }
                        
                        groupListManager.getMineGroup();
                        // The chosen organization is put on the activity's intent under "org"
                        // before selectedOrgAfterSubmit runs.
                        getActivity().getIntent().putExtra("org", organization);
                        ((OrgInfoActivity)getActivity()).selectedOrgAfterSubmit();
                    } else {
                        hideProgressDialog();
                        // Shows the server's error message when there is one, otherwise the
                        // generic failure text.
                        contextToast.show(StringUtils.isEmpty(result.getErrMsg()) 
                                        ? getString(R.string.org_set_fail)
                                        : result.getErrMsg()
                                , Toast.LENGTH_SHORT);
                    }
                }
            } else if (result.getEvent() == GroupListResult.GroupListEvent.GET_MINE_GROUP) {
                if (result.getStatusCode() != -1){
                    hideProgressDialog();
                    if (isSuc) {
                        // Having no owned groups means there is nothing left to assign, so the
                        // activity closes.
                        if (result.getOwned() == null || result.getOwned().isEmpty()) {
                            getActivity().finish();
                        } else {
                            SetMyGroupsOrgFragment setOrgFragment 
                                = SetMyGroupsOrgFragment.newInstance(organization.getName(), result.getOwned());
                            mActivity.setFragment(setOrgFragment, true);
                        }
                    } else {
                        contextToast.show(R.string.org_get_mine_group_fail, Toast.LENGTH_SHORT);
                    }
                }
            }
            footerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNext() {

    }

    @Override
    public String getTitle() {
        return String.format(getString(R.string.org_set_my_org), getOrgTypeName());
    }

    @Override
    public String getNextText() {
        return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any press on the list hides the soft keyboard and returns true for that down event;
        // other actions return false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Utils.hideSoftKeyboard(inputMethodManager, v.getWindowToken());
            return true;
        } else {
            return false;
        }
    }
}
