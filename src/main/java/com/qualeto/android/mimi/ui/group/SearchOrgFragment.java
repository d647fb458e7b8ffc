/*
 * Drives an organization picker screen where the user finds an organization by typing a name, by a
 * location-based suggestion list, or by related-keyword links in a list footer. Typing triggers
 * delayed prediction searches and submitting triggers a full search, both started on
 * circleManager. Results come back as bus events that fill the adapter and toggle the footer,
 * bottom bar and empty hint. Tapping a row asks for confirmation and then loads that
 * organization's profile. ProfileResult either reports success to the host activity through
 * SetOrgCallback or offers a validation request for the organization stored in selectedOrg.
 */
package com.qualeto.android.mimi.ui.group;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.result.CircleListResult;
import com.qualeto.android.mimi.models.result.PagedCircleResult;
import com.qualeto.android.mimi.models.result.ProfileResult;
import com.qualeto.android.mimi.models.support.LocationHelper;
import com.qualeto.android.mimi.task.OrgValidationRequest;
import com.qualeto.android.mimi.ui.ConfirmDialog;
import com.qualeto.android.mimi.ui.PrePermissionHelper;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.apdaters.circle.SearchOrgAdapter;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.MimiSearchView;
import com.qualeto.android.mimi.ui.widgets.SearchOrgFooterView;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

/**
 * Picker fragment; the host activity must implement SetOrgCallback, and the footer's related,
 * nearby and keyword links call back into this class.
 */
public class SearchOrgFragment extends BaseLoadingFragment implements SearchOrgFooterView.OnSearchOrgFooterViewClickListener {
    private MimiSearchView searchView;
    private PinnedHeaderListView resultListView;

    private SearchOrgFooterView footerView;

    private ViewGroup bottomContainer;

    private TextView searchNearbyOrgText;
    private TextView supplementOrgText;

    private View emptyView;
    private ImageView hintImage;
    private TextView hintText;
    private Button setImmediatelyButton;

    private SearchOrgAdapter adapter;

    private InputMethodManager inputMethodManager;

    /**
     * Created once on first use and reused, so removeCallbacks in schedulePredictSearch can cancel
     * an earlier posting of the same instance.
     */
    private Runnable predictRunnable;

    /**
     * Snapshot of the query taken when a prediction search is scheduled; the delayed runnable
     * compares the current query against it.
     */
    private String lastQuery;

    /**
     * Set when a result row is tapped and read again by the ProfileResult handler, which passes it
     * to OrgValidationRequest.
     */
    private OrganizationV2 selectedOrg;

    private SearchOrgFragment.SetOrgCallback callback;

    /**
     * Read from the arguments in onCreateView; true switches on the guide layout, the next-step
     * title action and the skip behaviour of submit.
     */
    private boolean aboutGuide;


    /**
     * Stores the flag under the "aboutGuide" key, which onCreateView reads back; create the
     * fragment through this method, because onCreateView calls getArguments() without a null
     * check.
     */
    public static SearchOrgFragment newInstance(boolean aboutGuide) {
        SearchOrgFragment fragment = new SearchOrgFragment();
        Bundle args = new Bundle();
        args.putBoolean("aboutGuide", aboutGuide);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Contract for the host activity: addOrg receives the current query when the user chooses to
     * supply a missing organization, and onOrgSet fires after a successful ProfileResult.
     */
    public interface SetOrgCallback {
        void addOrg(String query);
        void onOrgSet();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast fails fast here, so later calls to callback can assume the activity implements
        // the interface.
        try {
            callback = (SearchOrgFragment.SetOrgCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SetOrgCallback");
        }

        inputMethodManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers for bus events here and unregisters in onDestroyView, so the onEvent handlers
        // below are tied to the view's lifetime.
        EventBusUtils.ensureRegistered(this);
        aboutGuide = getArguments().getBoolean("aboutGuide");
        View view = inflater.inflate(R.layout.fragment_search_org, null);

        searchView = (MimiSearchView) view.findViewById(R.id.search_view);

        resultListView = (PinnedHeaderListView) view.findViewById(R.id.search_result_list);
        // Headers are not pinned, so section headers scroll with the list like ordinary rows.
        resultListView.setPinHeaders(false);

        footerView = new SearchOrgFooterView(getActivity());
        footerView.setOnSearchOrgFooterViewClickListener(this);
        // The footer holds the related, nearby and keyword sections, and this fragment receives
        // its clicks through OnSearchOrgFooterViewClickListener.
        resultListView.addFooterView(footerView);

        emptyView = view.findViewById(R.id.empty);
        hintText = (TextView) emptyView.findViewById(R.id.hint_set_org_text);
        hintImage = (ImageView) emptyView.findViewById(R.id.hint_set_org_img);
        setImmediatelyButton = (Button) emptyView.findViewById(R.id.btn_set_immediately);
        // Shown in the guide's empty state; it focuses the search box and toggles the soft
        // keyboard so the user can start typing at once.
        setImmediatelyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.activate();
                AppUtils.toggleSoftInput(searchView);
            }
        });

        bottomContainer = (ViewGroup) view.findViewById(R.id.bottom_container);
        searchNearbyOrgText = (TextView) view.findViewById(R.id.search_nearby_org);
        searchNearbyOrgText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNearbyOrgClick();
            }
        });
        supplementOrgText = (TextView) view.findViewById(R.id.supplement_org);
        supplementOrgText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every user action in this class reports one of two tracking events: the
                // onboarding variant while the user guide is incomplete, otherwise the org-lookup
                // variant.
                if (!mimiModel.getUserSettingsCache().isCompleteUserGuide()) {
                    EventReporter.onEvent(EventReporter.TrackEvent.ONBOARDING_ORG_ADD);
                } else {
                    EventReporter.onEvent(EventReporter.TrackEvent.ORG_LOOKUP_ADD);
                }
                // Passes the current query, so the host can prefill the organization the user
                // could not find.
                callback.addOrg(searchView.getQuery());
            }
        });

        adapter = new SearchOrgAdapter(getActivity());
        resultListView.setAdapter(adapter);

        searchView.setListener(new MimiSearchView.SearchListener() {
            @Override
            public void onSearch(String query) {
                // Called on submit; search(query) runs a full search and shows progress.
                if (!mimiModel.getUserSettingsCache().isCompleteUserGuide()) {
                    EventReporter.onEvent(EventReporter.TrackEvent.ONBOARDING_ORG_SEARCH);
                } else {
                    EventReporter.onEvent(EventReporter.TrackEvent.ORG_LOOKUP_SEARCH);
                }
                search(query);
            }

            @Override
            public void onQueryChanged(String query) {
                // Every edit resets the footer to its related sections and hides the bottom bar,
                // whatever the length of the query.
                footerView.updateRelatedOrg(query);
                footerView.setSectionsVisible(true, true, false);
                AppUtils.setVisibilityIfChanged(bottomContainer, View.GONE);
                // Length 0 cancels the pending organization search and clears the list; length 1
                // does nothing more; length 2 or more schedules a prediction. For example, typing
                // "a" then "ab" schedules exactly one prediction, for "ab".
                if (query.length() == 0) {
                    hideProgress();
                    circleManager.cancelOrganizationSearch();
                    adapter.setItems(null);
                } else if (query.length() > 1) {
                    schedulePredictSearch();
                }
            }

            @Override
            public void onHide() {
            }

            @Override
            public void onClear() {
                resetSearch();
            }
        });
        // Tapping the box re-enters editing mode, but only when the keyword-organization section
        // is not showing; in that case it hides the empty hint and the bottom bar.
        searchView.setOnSearchBoxClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.setVisibilityIfChanged(footerView, View.VISIBLE);
                if (!footerView.isKeywordOrgVisible()) {
                    footerView.updateRelatedOrg(searchView.getQuery());
                    footerView.setSectionsVisible(true, true, false);
                    AppUtils.setVisibilityIfChanged(bottomContainer, View.GONE);
                    AppUtils.setVisibilityIfChanged(emptyView, View.GONE);
                    AppUtils.setVisibilityIfChanged(setImmediatelyButton, View.GONE);

                    // Keep only the first result while the user is editing the query
                    if (!TextUtils.isEmpty(searchView.getQuery()) && adapter.getCount() > 0) {
                        // Trims the list to its first circle, matching the single best match that
                        // prediction results show.
                        adapter.setItems(Arrays.asList(new Circle[]{adapter.getCircle(0)}));
                    } else {
                        adapter.setItems(null);
                    }
                }
            }
        });
        searchView.setHint(getString(R.string.org_search_my_org, getString(R.string.company_and_school)));

        resultListView.setOnItemClickListener(onItemClickListener);

        // On every touch-down the soft keyboard is hidden, so the user can scroll or tap results
        // without it in the way.
        resultListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    AppUtils.hideSoftInput(inputMethodManager, v.getWindowToken());
                    result = true;
                }
                return result;
            }
        });

        // In guide mode the screen opens on the empty hint with the set-now button and the nearby
        // link, with the footer and the supplement link hidden.
        if (aboutGuide) {
            AppUtils.setVisibilityIfChanged(footerView, View.GONE);
            AppUtils.setVisibilityIfChanged(emptyView, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(setImmediatelyButton, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(bottomContainer, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(searchNearbyOrgText, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(supplementOrgText, View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusUtils.unregisterIfRegistered(this);
    }

    @Override
    public void onDetach() {
        // Hides the keyboard with searchView's window token; searchView is only assigned in
        // onCreateView, so this relies on the view having been created.
        AppUtils.hideSoftInput(inputMethodManager, searchView.getWindowToken());
        super.onDetach();
    }

    /**
     * Full search; the boolean true sets it apart from prediction searches, and the result is
     * handled in onEvent(PagedCircleResult), which hides the progress shown here.
     */
    private void search(String query) {
        circleManager.searchOrganizations(query, true);
        showProgress();
        AppUtils.hideSoftInput(inputMethodManager, searchView.getWindowToken());
    }

    // Debounces the prediction search: it only runs if the query is unchanged after the delay
    public void schedulePredictSearch() {
        // Each call moves lastQuery to the latest text and restarts the 500 ms timer. For example,
        // a call with "ab" at 0 ms and another with "abc" at 200 ms cancels the first posting; the
        // run at 700 ms sees "abc" equal to lastQuery and searches once.
        lastQuery = searchView.getQuery();
        if (predictRunnable == null) {
            predictRunnable = new Runnable() {
                @Override
                public void run() {
                    String query = searchView.getQuery();
                    // If the text changed after scheduling without a new call, the two values
                    // differ and no request is sent.
                    if (org.apache.commons.lang.StringUtils.equals(query, lastQuery)) {
                        // Prediction request (false), answered by the non-full branch of
                        // onEvent(PagedCircleResult).
                        circleManager.searchOrganizations(query, false);
                    }
                }
            };
        }
        ThreadUtils.getMainHandler().removeCallbacks(predictRunnable);
        ThreadUtils.getMainHandler().postDelayed(predictRunnable, 500);
    }

    /**
     * The empty view shows if any flag is set, the image only with showImage, and the text only
     * with one of the two empty flags. When both empty flags are true, the keyword message wins
     * because of the if/else order.
     */
    private void showEmptyHint(boolean keywordEmpty, boolean nearbyEmpty, boolean showImage) {
        AppUtils.setVisibilityIfChanged(emptyView, keywordEmpty || nearbyEmpty || showImage ? View.VISIBLE : View.GONE);
        AppUtils.setVisibilityIfChanged(hintImage, showImage ? View.VISIBLE : View.GONE);
        AppUtils.setVisibilityIfChanged(hintText, keywordEmpty || nearbyEmpty ? View.VISIBLE : View.GONE);
        // Clears the text first, because the branches below append, and repeated calls would
        // otherwise stack messages.
        hintText.setText("");
        if (keywordEmpty) {
            hintText.append(getString(R.string.hint_search_org_by_keyword_empty_prefix));

            SpannableString linkText = new SpannableString("换个关键词试试");
            // The clickable span covers the whole literal link text, and tapping it refocuses the
            // search box and toggles the keyboard.
            linkText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    searchView.activate();
                    AppUtils.toggleSoftInput(searchView);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Removes the default link underline; the colour comes from the
                    // ForegroundColorSpan added next.
                    ds.setUnderlineText(false);
                }
            }, 0, "换个关键词试试".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            linkText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green_text)), 0, "换个关键词试试".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // LinkMovementMethod makes the ClickableSpan respond to taps, and the transparent
            // highlight hides the press colour.
            hintText.setMovementMethod(LinkMovementMethod.getInstance());
            hintText.setHighlightColor(Color.TRANSPARENT);

            hintText.append(linkText);
            hintText.append(getString(R.string.hint_search_org_by_keyword_empty_suffix));
        } else if (nearbyEmpty) {
            hintText.append(getString(R.string.hint_search_org_by_nearby_empty_prefix));

            // Same link mechanism as the keyword case, with a different literal text and no suffix
            // after it.
            SpannableString linkText = new SpannableString("手动输入名称查找");
            linkText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    searchView.activate();
                    AppUtils.toggleSoftInput(searchView);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, 0, "手动输入名称查找".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            linkText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green_text)), 0, "手动输入名称查找".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            hintText.setMovementMethod(LinkMovementMethod.getInstance());
            hintText.setHighlightColor(Color.TRANSPARENT);

            hintText.append(linkText);
        }
    }

    /**
     * Row taps confirm the choice in a dialog; confirming loads the organization profile using the
     * id of the organization stored in selectedOrg.
     */
    private PinnedHeaderListView.OnItemClickListener onItemClickListener = new PinnedHeaderListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {
            if (!mimiModel.getUserSettingsCache().isCompleteUserGuide()) {
                EventReporter.onEvent(EventReporter.TrackEvent.ONBOARDING_ORG_SELECT);
            } else {
                EventReporter.onEvent(EventReporter.TrackEvent.ORG_LOOKUP_SELECT);
            }
            // The organization comes from the clicked row view's tag rather than from the adapter
            // position, and it is kept in a field so the later ProfileResult handler can reuse it.
            selectedOrg = (OrganizationV2) view.getTag();

            ThemedAlertDialogBuilder dialog = new ThemedAlertDialogBuilder(getActivity(), displayMetrics, eventBus);
            dialog.setMessage(String.format(getString(R.string.org_set_org_dialog_desc), selectedOrg.getName()));
            dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!mimiModel.getUserSettingsCache().isCompleteUserGuide()) {
                        EventReporter.onEvent(EventReporter.TrackEvent.ONBOARDING_ORG_CONFIRM);
                    } else {
                        EventReporter.onEvent(EventReporter.TrackEvent.ORG_LOOKUP_CONFIRM);
                    }
                    circleManager.loadOrganizationProfile((BaseMimiActivity) getActivity(), selectedOrg.getId());
                }
            });
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!mimiModel.getUserSettingsCache().isCompleteUserGuide()) {
                        EventReporter.onEvent(EventReporter.TrackEvent.ONBOARDING_ORG_CANCEL);
                    } else {
                        EventReporter.onEvent(EventReporter.TrackEvent.ORG_LOOKUP_CANCEL);
                    }
                }
            });
            dialog.show();
        }

        @Override
        public void onSectionClick(AdapterView<?> adapterView, View view, int section, long id) {

        }
    };

    /**
     * Returns to an empty editing state: list cleared, box focused, keyboard toggled, only the
     * footer's middle section shown, bottom bar and empty hint hidden.
     */
    private void resetSearch() {
        adapter.setItems(null);
        searchView.requestFocus();
        AppUtils.toggleSoftInput(searchView);
        footerView.setSectionsVisible(false, true, false);
        AppUtils.setVisibilityIfChanged(bottomContainer, View.GONE);
        AppUtils.setVisibilityIfChanged(emptyView, View.GONE);
    }

    /**
     * Swaps the bottom bar from the nearby link to the supplement link, and hides the whole bar
     * when there is no keyword to quote.
     */
    private void showSupplementOrg(String orgName) {
        AppUtils.setVisibilityIfChanged(searchNearbyOrgText, View.GONE);
        AppUtils.setVisibilityIfChanged(supplementOrgText, View.VISIBLE);
        if (TextUtils.isEmpty(orgName)) {
            AppUtils.setVisibilityIfChanged(bottomContainer, View.GONE);
        } else {
            // Long names are cut to their first six characters plus "..." so they fit in the
            // bottom-bar text.
            if (AppUtils.measureTextWidth(orgName) > 6) {
                orgName = orgName.substring(0, 6) + "...";
            }
            supplementOrgText.setText(getString(R.string.org_not_found_my_org, orgName));
            AppUtils.setVisibilityIfChanged(bottomContainer, View.VISIBLE);
        }
    }

    @Override
    public void onRelatedOrgClick(String query) {
        search(query);
    }

    @Override
    public void onNearbyOrgClick() {
        if (!mimiModel.getUserSettingsCache().isCompleteUserGuide()) {
            EventReporter.onEvent(EventReporter.TrackEvent.ONBOARDING_ORG_RECOMMEND);
        } else {
            EventReporter.onEvent(EventReporter.TrackEvent.ORG_LOOKUP_RECOMMEND);
        }
        showProgress();
        PrePermissionHelper.showLocationPromptWithActions(getActivity(), displayMetrics, eventBus,
                EventReporter.TrackEvent.PRE_PERMISSION_LOCATION_SHOW_ORG, EventReporter.TrackEvent.PRE_PERMISSION_LOCATION_SKIP_ORG,
                EventReporter.TrackEvent.PRE_PERMISSION_LOCATION_GRANT_ORG, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onPositive() {
                AppModels.getInstance()
                        .getLocationHelper()
                        .requestLocation(new LocationHelper.LocationCallback() {
                            @Override
                            public void onSuccess(BDLocation location) {
                                // Suggestions come from the device's longitude, latitude and
                                // coordinate type, and the result arrives as a CircleListResult
                                // event.
                                circleManager.loadOrganizationSuggestions(location.getLongitude(), location.getLatitude(), location.getCoorType(), true);
                            }

                            @Override
                            public void onFailure() {
                                // Progress is hidden, then suggestions are still requested with
                                // null coordinates.
                                hideProgress();
                                circleManager.loadOrganizationSuggestions(null, null, null, true);
                            }
                        });
            }

            @Override
            public void onNegative() {
                hideProgress();
            }
        });
    }

    /**
     * An empty name resets to the editing state; otherwise it runs a full search without the
     * progress and keyboard handling that search() adds.
     */
    @Override
    public void onKeywordOrgClick(String orgName) {
        if (TextUtils.isEmpty(orgName)) {
            resetSearch();
        } else {
            circleManager.searchOrganizations(orgName, true);
        }
    }

    /**
     * Progress is hidden for both success and failure; failures toast the server message, or a
     * generic search-failure string when it is empty.
     */
    public void onEvent(PagedCircleResult event){
        hideProgress();
        if (!event.isSuccess()) {
            if (TextUtils.isEmpty(event.getMessage())) {
                toaster.showText(getString(R.string.org_search_fail), Toast.LENGTH_SHORT);
            } else {
                toaster.showText(event.getMessage(), Toast.LENGTH_SHORT);
            }
        } else {
            // Full search: show all circles, hide all footer sections, offer the supplement link
            // for the keyword, and show the keyword-empty hint when the list is null or empty.
            if (event.isFullSearch()) {
                adapter.setItems(event.getCircles());
                footerView.setSectionsVisible(false, false, false);
                showSupplementOrg(event.getKeyword());
                showEmptyHint((event.getCircles() == null || event.getCircles().isEmpty()), false, false);
            } else {
                // Prediction results only show the best match
                List organizations = new ArrayList<>();
                // Keeps at most one result: an empty or null list yields an empty adapter, and ten
                // results yield only the first.
                if (event.getCircles() != null && !event.getCircles().isEmpty()) {
                    organizations.add(event.getCircles().get(0));
                }
                adapter.setItems(organizations);
            }
        }
    }

    /**
     * Nearby suggestions: the nearby-empty hint appears for a null or empty list, the footer
     * switches to the keyword-organization section for the current query, and the nearby link is
     * hidden.
     */
    public void onEvent(CircleListResult event){
        hideProgress();
        if (!event.isSuccess()) {
            if (TextUtils.isEmpty(event.getMessage())) {
                toaster.showText(getString(R.string.org_search_fail), Toast.LENGTH_SHORT);
            } else {
                toaster.showText(event.getMessage(), Toast.LENGTH_SHORT);
            }
        } else {
            showEmptyHint(false, (event.getCircles() == null || event.getCircles().isEmpty()), false);
            adapter.setItems(event.getCircles());
            footerView.showKeywordOrg(searchView.getQuery());
            AppUtils.setVisibilityIfChanged(searchNearbyOrgText, View.GONE);
        }
    }

    /**
     * Outcome of the profile load started from the confirm dialog; success hands control to the
     * host activity through onOrgSet.
     */
    public void onEvent(ProfileResult event){
        if (event.isSuccess()) {

            callback.onOrgSet();
        } else {
            // A validation-needed code shows the server message in a dialog, and confirming starts
            // a validation request for selectedOrg; other failures toast the message or a generic
            // failure string.
            if (event.getCode() == MobileErrorCode.ORGANIZATION_VALIDATION_NEEDED.getCode()) {  //需要验证
                ThemedAlertDialogBuilder dialog = new ThemedAlertDialogBuilder(getActivity(), displayMetrics, eventBus);
                dialog.setMessage(event.getMessage());
                dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new OrgValidationRequest(getActivity()).start(selectedOrg);
                    }
                });
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
            } else {
                toaster.showText(org.apache.commons.lang.StringUtils.isEmpty(event.getMessage()) ?
                        getString(R.string.org_set_fail) : event.getMessage(), Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title bar may be absent; in guide mode its next-step action shows with the literal
        // label, otherwise it is hidden.
        if (getTitleBar() != null) {
            if (aboutGuide) {
                getTitleBar().showNextStep("跳过", true);
            } else {
                getTitleBar().showNextStep(null, false);
            }
            getTitleBar().showTitle(getString(R.string.org_set_my_org, getString(R.string.company_and_school)));
        }
    }

    /**
     * Called from the title bar's next-step action; only in guide mode it records that setting the
     * organization was skipped, opens navigation with load type 0 and finishes the current
     * activity.
     */
    @Override
    public void submit() {
        if (aboutGuide) {
            mimiModel.getUserSettingsCache().setSkipSetOrgAfterRegisterActivity(true);
            NavigationActivity.startWithLoadType(getActivity(), 0);
            getActivity().finish();
        }
    }
}
