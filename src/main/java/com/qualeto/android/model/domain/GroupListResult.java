/*
 * Extends Result with the outcome of group list requests: several categorised lists of group
 * chats, the user's organizations, squares with their own chat lists, and the user profile. The
 * constructors set only the status, message, data and event, and every list comes in later through
 * its setter. getGroupChatsByType picks one list by category, and getGroupChatsBySquareCategoryId
 * searches the squares for one category's chats.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.mimi.R;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;
import com.qualeto.mimi.model.domain.mobile.MobileUserProfile;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GroupListResult extends Result {
    private GroupListEvent event;
    /**
     * Each chat list below stays null until its setter runs, and the lookup methods hand that null
     * back unchanged.
     */
    private List<MobileGroupChat> created;
    private List<MobileGroupChat> joined;
    private List<MobileGroupChat> organizational;
    private List<MobileGroupChat> joinable;
    private boolean canModifyOrganization;
    private List<MobileOrganization> organizations;
    private MobileOrganization organization;
    private List<MobileGroupChat> owned;
    /**
     * Read only through getGroupChatsBySquareCategoryId; SQUARE has no case in
     * getGroupChatsByType, so square chats are reached only by category id.
     */
    private List<Square> squares;
    private MobileUserProfile userProfile;

    /**
     * Shorter form that passes null as data.
     */
    public GroupListResult(int statusCode, String errMsg, GroupListEvent event) {
        this(statusCode, errMsg, null, event);
    }

    public GroupListResult(int statusCode, String errMsg, Object data, GroupListEvent event) {
        super(statusCode, errMsg, data);
        this.event = event;
    }

    public GroupListEvent getEvent() {
        return event;
    }

    public void setEvent(GroupListEvent event) {
        this.event = event;
    }

    public List<MobileGroupChat> getCreated() {
        return created;
    }

    public void setCreated(List<MobileGroupChat> created) {
        this.created = created;
    }

    public List<MobileGroupChat> getJoined() {
        return joined;
    }

    public void setJoined(List<MobileGroupChat> joined) {
        this.joined = joined;
    }

    public List<MobileGroupChat> getOrganizational() {
        return organizational;
    }

    public void setOrganizational(List<MobileGroupChat> organizational) {
        this.organizational = organizational;
    }

    public List<MobileGroupChat> getJoinable() {
        return joinable;
    }

    public void setJoinable(List<MobileGroupChat> joinable) {
        this.joinable = joinable;
    }

    public boolean isCanModifyOrganization() {
        return canModifyOrganization;
    }

    public void setCanModifyOrganization(boolean canModifyOrganization) {
        this.canModifyOrganization = canModifyOrganization;
    }

    public List<MobileOrganization> getOrganizations() {
        return organizations;
    }

    public void setOrganizations(List<MobileOrganization> organizations) {
        this.organizations = organizations;
    }

    public MobileOrganization getOrganization() {
        return organization;
    }

    public void setOrganization(MobileOrganization organization) {
        this.organization = organization;
    }

    public List<MobileGroupChat> getOwned() {
        return owned;
    }

    public void setOwned(List<MobileGroupChat> owned) {
        this.owned = owned;
    }

    public List<Square> getSquares() {
        return squares;
    }

    public void setSquares(List<Square> squares) {
        this.squares = squares;
    }

    public MobileUserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(MobileUserProfile userProfile) {
        this.userProfile = userProfile;
    }

    /**
     * Maps a category to the matching list field. For example, JOINABLE returns getJoinable().
     * SQUARE falls through the switch and returns null. A null type makes the enum switch throw
     * NullPointerException.
     */
    public List<MobileGroupChat> getGroupChatsByType(CategoryType type) {
        List<MobileGroupChat> result = null;
        switch (type) {
            case CREATED:
                result = getCreated();
                break;
            case JOINABLE:
                result = getJoinable();
                break;
            case JOINED:
                result = getJoined();
                break;
            case OWNED:
                result = getOwned();
                break;
            case ORGANIZATIONAL:
                result = getOrganizational();
                break;
        }
        return result;
    }

    /**
     * Walks the squares in order and returns the chats of the first square whose category id
     * equals id. StringUtils.equals treats two nulls as equal, so a null id matches a category
     * with a null id. It returns null when squares is null or nothing matches, and it expects each
     * square to have a category.
     */
    public List<MobileGroupChat> getGroupChatsBySquareCategoryId(String id) {
        if (squares != null) {
            for (Square square : squares) {
                if (StringUtils.equals(square.getCategory().getId(), id)) {
                    return square.getGroupChats();
                }
            }
        }
        return null;
    }

    /**
     * Only CREATED and JOINED are given a title resource. The other constants use the no-argument
     * constructor, so getResId returns 0 for them.
     */
    public enum CategoryType {
        CREATED(R.string.group_chat_list_created),
        JOINED(R.string.group_chat_list_joinable),
        ORGANIZATIONAL,
        OWNED,
        JOINABLE,
        SQUARE;

        private int resId;

        /**
         * Leaves resId at its default 0.
         */
        CategoryType() {

        }

        CategoryType(int resId) {
            this.resId = resId;
        }

        public int getResId() {
            return resId;
        }
    }

    /**
     * Stored by the constructor and read back through getEvent, so a receiver can tell which
     * request a result answers.
     */
    public enum GroupListEvent {
        SET_MYORG, //组织

        CREATE, SEARCH,

        SET_GROUP_CIRCLE,

        GET_JOINABLE_GROUP,  //获取可见需要加入的群

        GET_MINE_GROUP  //获取我参与的群
    }
}
