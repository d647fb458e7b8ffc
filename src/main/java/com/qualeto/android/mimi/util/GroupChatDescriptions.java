/*
 * Builds user-facing strings for a group chat: where its owner comes from, and which join
 * restrictions apply. The permission text is assembled line by line from the circle limit, gender
 * limit and password requirement, and becomes a no-restriction string when none apply. Two public
 * overloads select compact or full variants of one private builder.
 */
package com.qualeto.android.mimi.util;

import android.content.Context;
import android.content.res.Resources;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Gender;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.Crowd;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;

/**
 * 群聊描述相关
 */
public class GroupChatDescriptions {

    /**
     * With a circle, its name fills the template, and a Crowd uses its own template; without one,
     * a fixed circle or stranger label fills the general template depending on isOwnerFromCircle.
     */
    public static String getMasterDescription(Context ctx, GroupChat chat) {
        Resources resources = ctx.getResources();
        int resId;
        String circleName;
        Circle circle = chat.getCircle();
        if (circle != null) {
            if (circle instanceof Crowd) {
                resId = R.string.group_chat_info_master_from_crowd_desc;
            } else {
                resId = R.string.group_chat_info_master_from_desc;
            }
            circleName = circle.getName();
        } else {
            if (chat.isOwnerFromCircle()) {
                circleName = resources.getString(R.string.group_chat_info_master_circle);
            } else {
                circleName = resources.getString(R.string.group_chat_info_master_stranger);
            }
            resId = R.string.group_chat_info_master_from_desc;
        }
        return resources.getString(resId, circleName);
    }

    /**
     * Short mode: the improve-profile branch cannot occur and validation-needed variants are never
     * used.
     */
    public static String getPermissionDescription(Resources resources, GroupChat chat) {
        return getPermissionDescription(resources, chat, true, true);
    }

    /**
     * Non-short mode: validation variants can appear, and with detailed false a chat with a circle
     * gets the improve-profile text instead of the circle limit.
     */
    public static String getPermissionDescription(Resources resources, GroupChat chat, boolean detailed) {
        return getPermissionDescription(resources, chat, false, detailed);
    }

    private static String getPermissionDescription(Resources resources, GroupChat chat, boolean shortMode, boolean detailed) {
        StringBuilder sb = new StringBuilder();
        if (chat.isCircleLimited()) {
            Circle circle = chat.getCircle();
            // Example: circle present, shortMode false, detailed false gives only the
            // improve-profile string for this section.
            if (circle != null && !shortMode && !detailed) {
                sb.append(resources.getString(R.string.group_chat_permission_need_improve_profile_desc));
            } else {
                boolean orgLimit = false;
                // No circle or an OrganizationV2 gets the organization wording; without a circle
                // the name is a friends label that differs for the owner.
                if (circle == null || circle instanceof OrganizationV2) {
                    orgLimit = true;
                }
                String circleName = circle != null ? circle.getName() : resources.getString(
                        chat.isOwner() ? R.string.group_chat_permission_friends_desc_owner : R.string.group_chat_permission_friends_desc);
                int circleLimitString = orgLimit ? R.string.group_chat_permission_org_limit_desc : R.string.group_chat_permission_circle_limit_desc;
                sb.append(resources.getString(circleLimitString, circleName));
                int descResId = R.string.group_chat_permission_join_desc;
                if (!shortMode && chat.isValidationNeeded()) {
                    descResId = R.string.group_chat_permission_need_validation_join_desc;
                }
                sb.append(resources.getString(descResId));
            }
        }
        if (chat.getLimitedGender() != null) {
            // A newline is added only when an earlier section produced text.
            if (sb.length() != 0) {
                sb.append("\n");
            }
            // Any gender other than MALE is described with the female label.
            sb.append(resources.getString(R.string.group_chat_permission_gender_limit_desc, resources
                    .getString(chat.getLimitedGender() == Gender.MALE ? R.string.user_gender_male
                            : R.string.user_gender_female)));
        }
        if (chat.isNeedPassword()) {
            if (sb.length() != 0) {
                sb.append("\n");
            }
            if (chat.isOwner()) {
                // Only the owner sees the actual password in the text.
                sb.append(resources.getString(R.string.group_chat_permission_password_limit_owner,
                        chat.getPassword()));
            } else {
                sb.append(resources.getString(R.string.group_chat_permission_password_limit));
            }
            // The hint is appended only when it is not null, empty or whitespace.
            if (org.apache.commons.lang.StringUtils.isNotBlank(chat.getPasswordHint())) {
                sb.append(", ").append(
                        resources.getString(R.string.group_chat_permission_password_limit_hint,
                                chat.getPasswordHint()));
            }
        }
        // Example: no circle limit, gender or password, validation needed, called through the
        // detailed overload: shortMode is false, so the validation variant of the no-restriction
        // string is used.
        if (sb.length() == 0) {
            int descResId = R.string.group_chat_info_permission_non;
            if (!shortMode && chat.isValidationNeeded()) {
                descResId = R.string.group_chat_info_permission_non_need_validation;
            }
            sb.append(resources.getString(descResId));
        }
        return sb.toString();
    }
}
