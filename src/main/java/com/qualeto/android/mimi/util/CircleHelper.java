/*
 * Turns the user's circles into labels and into a grouped drop-down list, and shows the dialog
 * that starts organization validation. createCircleList reads the profile and a stored preference
 * to order the entries. getCircleLabel and getOrganizationTypeLabel map circle kinds to localized
 * strings from the application resources. The dialog looks up the user's organization only when
 * its confirm button is pressed, then either sets one up or validates it.
 */
package com.qualeto.android.mimi.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.Crowd;
import com.qualeto.android.mimi.models.entities.circle.OrganizationType;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.task.OrgValidationRequest;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.activities.circle.SetOrgActivity;
import com.qualeto.android.mimi.ui.widgets.CircleItem;
import com.qualeto.android.mimi.ui.widgets.DropDownItemList;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class CircleHelper {

    public static String getCircleLabel(Circle circle){
        Resources res = MainApplication.getInstance().getResources();
        if(circle instanceof OrganizationV2){
            OrganizationV2 oc = (OrganizationV2) circle;
            // Only SCHOOL and COMPANY have labels; any other organization type falls through to
            // the empty string below, as does a circle that is neither an organization nor a
            // Crowd.
            switch(oc.getType()){
                case SCHOOL:
                    return res.getString(R.string.school);
                case COMPANY:
                    return res.getString(R.string.company);
                default:
            }
        } else if(circle instanceof Crowd){
            return res.getString(R.string.crowd);
        }
        return "";
    }

    public static String getOrganizationTypeLabel(OrganizationType orgType){
        Resources res = MainApplication.getInstance().getResources();
        // Any value other than SCHOOL, including null, gets the company label.
        return (orgType == OrganizationType.SCHOOL ?
                res.getString(R.string.school) : res.getString(R.string.company));
    }

    /**
     * The first group is the friend entry, followed either by the organization and then the joined
     * circles, or, when no organization is set, by the joined circles and then an organization
     * placeholder. For example, a user with an organization, two joined circles and no
     * subscriptions gets [friend, org, c1, c2] and no second group.
     */
    public static DropDownItemList createCircleList(Context context, UserProfile user,
                                                    DropDownItemList.ItemClickListener click) {
        DropDownItemList list = new DropDownItemList(context);

        List<CircleItem> mine = new ArrayList<CircleItem>();

        // 先加好友的圈子
        mine.add(new CircleItem(new Circle(FeedType.FRIEND.name(), ""), CircleItem.ItemStatus.NORMAL));
        OrganizationV2 org = user.getAppOrganizationV2();

        // 组织如果缺失，则加到这一组的最后面
        if (org == null) {
            if(!AppUtils.isCollectionEmpty(user.getJoinedCircles())){
                for (Circle c: user.getJoinedCircles()) {
                    mine.add(new CircleItem(c, CircleItem.ItemStatus.NORMAL));
                }
            }
            // The preference defaults to true, so the placeholder carries a red dot until the
            // stored value turns it off.
            boolean showOrgRedDot = AppModels.getInstance().getPreferenceStore().getUserValue(
                    boolean.class, "show_organization_not_setted_red_dot", true);

            mine.add(new CircleItem(new Circle(FeedType.ORGANIZATION.name(), ""),
                            showOrgRedDot ? CircleItem.ItemStatus.REDDOT : CircleItem.ItemStatus.NORMAL));
        } else {
            // 大组织如果有，则加到好友后面
            mine.add(new CircleItem(org, CircleItem.ItemStatus.NORMAL));
            if(!AppUtils.isCollectionEmpty(user.getJoinedCircles())){
                for (Circle c: user.getJoinedCircles()) {
                    mine.add(new CircleItem(c, CircleItem.ItemStatus.NORMAL));
                }
            }
        }

        List<CircleItem> subscribed = new ArrayList<CircleItem>();
        if(!AppUtils.isCollectionEmpty(user.getSubscribedCircles())){
            for (Circle c: user.getSubscribedCircles()) {
                subscribed.add(new CircleItem(c, CircleItem.ItemStatus.NORMAL));
            }
        }

        list.addItemGroup("我加入的圈子", mine);
        // The subscribed group is added only when it has entries, so an empty header is never
        // shown.
        if(!subscribed.isEmpty())
            list.addItemGroup("我关注的圈子", subscribed);
        list.setItemClickListener(click);

        return list;
    }

    public static void showOrgValidationDialog(final Activity activity, String message) {
        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(activity,
                activity.getResources().getDisplayMetrics(), new EventBus());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.dialog_btn_org_validation_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The organization is read when the button is tapped, not when the dialog
                        // is built, so a change made in between is honored. With no organization,
                        // SetOrgActivity opens; otherwise a validation request is started for that
                        // organization.
                        OrganizationV2 org = AppModels.getInstance().getUserService().getAppOrganization();
                        if (org == null) {
                            SetOrgActivity.start(activity, false);
                        } else {
                            // Do validation here
                            new OrgValidationRequest(activity).start(org);
                        }
                    }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
}
