/*
 * Lists the user's circles. A header holds a friend item and an organization item, a pinned-header
 * list shows a joined section and a subscribed section built from the profile, and a footer leads
 * to circle discovery. The list is rebuilt after the first forced profile load and whenever one of
 * four watched preference keys changes. The friend item either runs a contact-permission and
 * upload flow, whose progress arrives by local broadcast, or opens the friend feed. Leaving a
 * circle runs a CircleCategoryTask, while unsubscribing goes through CircleApi and reports back as
 * a TitleResult event. onDestroy undoes the listener, event-bus and receiver registrations.
 */
package com.qualeto.android.mimi.ui.activities.circle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.CircleApi;
import com.qualeto.android.mimi.api.ContactUploader;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.task.CircleCategoryTask;
import com.qualeto.android.mimi.task.InvitationCheckTask;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.util.UserProfileLoader;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.result.TitleResult;
import com.qualeto.android.mimi.ui.CircleFeedClickHandler;
import com.qualeto.android.mimi.ui.ConfirmDialog;
import com.qualeto.android.mimi.ui.PrePermissionHelper;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.discover.DiscoverCircleActivity;
import com.qualeto.android.mimi.ui.activities.share.InviteActivity;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.ui.apdaters.circle.MyCircleAdapter;
import com.qualeto.android.mimi.ui.widgets.FeedCircleSelection;
import com.qualeto.android.mimi.ui.widgets.SectionTextItemView;
import com.qualeto.android.mimi.ui.widgets.EventLoadingDialog;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class MyCircleActivity extends BaseMimiActivity implements SectionTextItemView.TextItemListener {

    private static final Logger LOG = LoggerFactory.getLogger(MyCircleActivity.class);

    private PinnedHeaderListView listView;
    private MyCircleAdapter circleAdapter;
    /**
     * Created lazily by getUserInfoTask and reused by every loadFriendCount call.
     */
    private InvitationCheckTask userInfoTask;
    private SectionTextItemView friendItem, orgItem;
    private CircleFeedClickHandler feedClickHandler;
    private EventLoadingDialog loadingDialog;
    /**
     * Registered at most once, on the first friend tap while contacts are unauthorized, and
     * unregistered in onDestroy.
     */
    private UploadStateReceiver uploadReceiver;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private CircleApi circleService;
    private View footerView;

    public static final void start(Context context) {
        context.startActivity(new Intent(context, MyCircleActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_circle);
        // Registration is what delivers unsubscribe results to onEvent(TitleResult).
        EventBusUtils.ensureRegistered(this);
        circleService = HandlerRegistry.getInstance().getCircleApi();
        listView = (PinnedHeaderListView) findViewById(R.id.list_view);
        // With pinning off, section headers scroll away with their rows.
        listView.setPinHeaders(false);
        View header = LayoutInflater.from(this).inflate(R.layout.my_circles_list_header, null);
        listView.addHeaderView(header);
        footerView = LayoutInflater.from(this).inflate(R.layout.find_more_circle, null);
        footerView.setBackgroundColor(getResources().getColor(R.color.gray_bg));
        listView.addFooterView(footerView);
        footerView.findViewById(R.id.find_more_circle).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DiscoverCircleActivity.start(MyCircleActivity.this);
            }
        });
        friendItem = (SectionTextItemView) header.findViewById(R.id.friend);
        orgItem = (SectionTextItemView) header.findViewById(R.id.org);

        friendItem.setListener(this);
        orgItem.setListener(this);

        // The friend count loads independently of the profile reload that fills the list below.
        loadFriendCount();

        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only these four keys trigger a rebuild. LocationValidationActivity writes two of
                // them after a successful validation, which refreshes the organization text and
                // red dot here.
                if ("user_settings".equals(key) 
                        || "organization_splits".equals(key) 
                        || "organizationValidationNeeded".equals(key)
                        || "first_organization_need_validation_reddot".equals(key)) {

                    rebuildCircleList();
                }
            }
        };

        // Kept in a field so that onDestroy can remove exactly this listener.
        settingsStore.addListener(prefsListener);

        circleAdapter = new MyCircleAdapter(this, new View.OnClickListener() {
            public void onClick(View v) {
                // The join branch reads the circle from the view's untagged default tag, while the
                // subscribe branch reads it from the subscribe_tag key, so the adapter must set
                // tags that way.
                if (v.getTag(R.id.join_tag) != null) {
                    quitCircle((Circle) v.getTag());
                } else if (v.getTag(R.id.subscribe_tag) != null) {
                    Circle circleTag = (Circle) v.getTag(R.id.subscribe_tag);
                    // The outcome arrives later through onEvent(TitleResult), which updates the
                    // saved subscriptions.
                    circleService.unsubscribeCircle(MyCircleActivity.this, circleTag.getId());
                }
            }
        });

        listView.setAdapter(circleAdapter);

        // The list is first filled only after a forced profile reload, because
        // rebuildCircleList reads the profile.
        UserProfileLoader.getInstance().requireProfileAndPrivilege(this, new UserProfileLoader.UserProfileCallback() {
            @Override
            public void onProfileReady(UserProfile profile, UserPrivilege privilege) {
                rebuildCircleList();
            }
        }, true);
    }
    
    /**
     * A null circle is logged and ignored. Otherwise, on the task's payload the circle is removed
     * from the cached profile's joined list by equals and the user settings are saved.
     */
    private void quitCircle(final Circle circle) {
        if (circle == null) {
            LOG.error("circle is null!");
            return;
        }
        
        CircleCategoryTask circleTask = new CircleCategoryTask(this) {
            @Override
            protected void onPayload(JsonNode payload, JsonNode extras) {
                circleAdapter.notifyDataSetChanged();
                List<Circle> joinedCircles = UserProfileLoader.getInstance().getProfile().getJoinedCircles();
                if (!AppUtils.isCollectionEmpty(joinedCircles)) {
                    joinedCircles.remove(circle);
                }
                userService.saveUserSettings();
            }
        };
        
        circleTask.start(circle.getId(), false);
    }

    private void setRedDot(SectionTextItemView itemView, boolean visible) {
        if (visible) {
            // The red dot is drawn as the text's left compound drawable; passing 0 for every side
            // removes it.
            itemView.getTextView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_red_dot, 0, 0, 0);

        } else {
            itemView.getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Loads the profile without forcing a reload, then routes the selection through the feed
     * click handler.
     */
    private void openFeed(final FeedCircleSelection feedCircle) {
        UserProfileLoader.getInstance().requireProfileAndPrivilege(this, new UserProfileLoader.UserProfileCallback() {
            @Override
            public void onProfileReady(UserProfile profile, UserPrivilege privilege) {
                getFeedClickHandler().handleFeedClick(null, feedCircle);
            }
        }, false);
    }
    
    private void loadFriendCount() {
        getUserInfoTask().start(new InvitationCheckTask.InvitationListener() {
            @Override
            public void onPhoneNumber(String phoneNumber) {
                // While contacts are unauthorized, a fixed prompt text replaces the friend count.
                if(appContainer.getUserSettingsCache().isContactUnauthorized()) {
                    friendItem.setText("查看朋友数");
                } else {
                    int count = userService.getUserSettings().getProfile().getNumFriends();
                    friendItem.setText(AppUtils.getFriendCountText(MyCircleActivity.this, count));
                }
            }
        });
    }

    /**
     * The joined section always begins with a friend placeholder that has a null id. The app
     * organization follows when one exists, and then the profile's joined circles. The subscribed
     * section is added whenever that list is non-null, even if it is empty.
     */
    public void rebuildCircleList() {
        circleAdapter.clear();
        List<Circle> circleList = new ArrayList<Circle>();

        circleList.add(new Circle(null, "朋友圈"));

        if (userService.getAppOrganization() != null) {
            orgItem.setName(AppUtils.getOrgTypeNameRes(userService.getAppOrganization().getType()));

            if (userService.getUserSettings().getProfile().isOrganizationValidated()) {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_vip);
                // An ImageSpan needs bounds set on its drawable, or the image has no size.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                SpannableString spannable = new SpannableString(userService.getAppOrganization().getName() + "（已认证[vip]）");

                // The span covers the "[vip]" marker, which starts four characters into the
                // suffix. For a three-character name the span is 7 to 12, and the drawable
                // replaces those five characters.
                spannable.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE),
                        userService.getAppOrganization().getName().length() + 4, userService.getAppOrganization().getName().length() + 4
                                + "[vip]".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                orgItem.getTextView().setText(spannable);
            } else {
                orgItem.setText(userService.getAppOrganization().getName() + "（未认证）");
            }

            circleList.add(userService.getAppOrganization());
        } else {
            orgItem.setName(AppUtils.getOrgTypeNameRes(null));
            orgItem.setText(getString(R.string.my_circle_not_setted));
        }

        List<Circle> myCircles = userService.getUserSettings().getProfile().getJoinedCircles();
        if (!AppUtils.isCollectionEmpty(myCircles)) {
            for (Circle c : myCircles) {
                circleList.add(c);
            }
        }
        
        circleAdapter.addSection("我加入的圈子", circleList);
        
        List<Circle> subscribedCircles = userService.getUserSettings().getProfile().getSubscribedCircles();
        if (subscribedCircles != null) {
            circleAdapter.addSection("我关注的圈子", subscribedCircles);
        }
        
        // && binds tighter than ||. The dot shows when organization_splits is true, or when
        // validation is needed and the red-dot flag, which defaults to true, is still set. For
        // example, splits false, needed true and the flag unset gives a dot.
        setRedDot(orgItem, settingsStore.getUserValue(boolean.class, "organization_splits", false)
                || settingsStore.getUserValue(boolean.class, "organizationValidationNeeded", false)
                && settingsStore.getUserValue(boolean.class, "first_organization_need_validation_reddot", true));
    }

    private InvitationCheckTask getUserInfoTask() {
        if (userInfoTask == null) {
            // Shows the window's indeterminate progress for as long as the task runs.
            userInfoTask = new InvitationCheckTask(this, false) {

                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    MyCircleActivity.this.setProgressBarIndeterminateVisibility(true);
                };

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    MyCircleActivity.this.setProgressBarIndeterminateVisibility(false);
                };
            };
        }
        return userInfoTask;
    }

    @Override
    public void onItemClick(SectionTextItemView view) {
        if (view == friendItem) {
            if (appContainer.getUserSettingsCache().isContactUnauthorized()) {
                // The receiver must be in place before an upload starts so that it sees the
                // started, failed and finished broadcasts.
                if (uploadReceiver == null) {
                    uploadReceiver = new UploadStateReceiver();
                    IntentFilter filter = new IntentFilter(ContactUploader.UPLOAD_ACTION);
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, filter);
                }

                PrePermissionHelper.showContactPrompt(MyCircleActivity.this, displayMetrics, getEventBus(),
                        new ConfirmDialog.ConfirmCallback() {

                            @Override
                            public void onPositive() {
                                // A positive answer uploads all contacts, and progress is reported
                                // to uploadReceiver; a negative answer does nothing.
                                ContactUploader.getInstance().upload(ContactUploader.UploadType.ALL);
                            }

                            @Override
                            public void onNegative() {

                            }
                        });
            } else {
                openFeed(new FeedCircleSelection(FeedType.FRIEND, new Circle(null, "朋友圈")));
            }
        } else if (view == orgItem) {
            // Clearing this flag leaves the dot only for organization_splits once the list is
            // rebuilt.
            AppModels.getInstance().getPreferenceStore().saveUserValue(false, "first_organization_need_validation_reddot");
            openFeed(new FeedCircleSelection(FeedType.ORGANIZATION, new Circle(null, "公司/学校")));
        }

    }

    private class UploadStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), ContactUploader.UPLOAD_ACTION)) {
                // upload states: 0 started, 1 failed, 2 finished
                switch (intent.getIntExtra("uploadState", 2)) {
                case 0:
                    showLoading();
                    break;
                case 1:
                    hideLoading();
                    showContactsDialog();
                    break;
                case 2:
                    hideLoading();
                    // A finished upload can still leave contacts unauthorized, so the flag is
                    // checked again before the count is reloaded.
                    if(appContainer.getUserSettingsCache().isContactUnauthorized()) {
                        showContactsDialog();
                    } else {
                        loadFriendCount();
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * One dialog is created lazily and reused for every upload.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new EventLoadingDialog(this, getEventBus());
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void showContactsDialog() {
        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, getEventBus());
        builder.setMessage("无秘无法访问你的通讯录，请修复权限");
        builder.setPositiveButton("修复", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                WebViewActivity.startWithPath(MyCircleActivity.this, "contacts");
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 7 with RESULT_OK shows the contact prompt again.
        if (resultCode == RESULT_OK && requestCode == 7) {
            PrePermissionHelper.showContactPrompt(this, displayMetrics, getEventBus(), new ConfirmDialog.ConfirmCallback() {

                @Override
                public void onPositive() {
                    ContactUploader.getInstance().upload(ContactUploader.UploadType.ALL);
                }

                @Override
                public void onNegative() {

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        settingsStore.removeListener(prefsListener);
        EventBusUtils.unregisterIfRegistered(this);

        if (uploadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        }
    }

    /**
     * Created lazily. It sends friend selections to InviteActivity and organization selections to
     * OrgDetailActivity, and ignores any other feed type.
     */
    private CircleFeedClickHandler getFeedClickHandler() {
        if (feedClickHandler == null) {
            feedClickHandler = new CircleFeedClickHandler(this) {
                @Override
                public void onFeedItemClick(View view, FeedCircleSelection selection) {
                    switch (selection.getFeedType()) {
                    case FRIEND:
                        InviteActivity.start(MyCircleActivity.this);
                        break;
                    case ORGANIZATION:
                        OrgDetailActivity.start(MyCircleActivity.this);
                        break;
                    default:
                        break;
                    }
                }
            };
        }

        return feedClickHandler;
    }

    /**
     * On success, removes the first subscribed circle for which StringUtils.equals(id, circleId) holds, then
     * saves. The break ends the for-each loop right after the list is modified. On failure, the
     * server message is toasted, or a fallback text when that message is empty.
     */
    public void onEvent(TitleResult result) {
        if (result.isSuccess()) {
            List<Circle> subscribedCircles = userService.getUserSettings().getProfile().getSubscribedCircles();
            for (Circle circle : subscribedCircles) {
                if (StringUtils.equals(circle.getId(), result.getCircleId())) {
                    subscribedCircles.remove(circle);
                    break;
                }
            }
            // The settings are saved even when no subscribed circle matched the id.
            userService.saveUserSettings();
        } else {
            toastHelper.showText(TextUtils.isEmpty(result.getMessage()) ? "取消关注圈子失败" : result.getMessage(), Toast.LENGTH_LONG);
        }
    }
}
