/*
 * Holds one application to a group chat as a serializable ChatBase bean. It keeps the application
 * status, an owner flag, the other user in the exchange, and the target group's id, name and
 * validation question. Every member is a plain getter or setter with no checks.
 */
package com.qualeto.android.mimi.models.entities.chat;

import com.qualeto.android.mimi.models.entities.AppConfigModule;
import com.qualeto.android.mimi.models.entities.ScopedUser;

import java.io.Serializable;

public class GroupApplicationChat extends ChatBase implements Serializable{
    private static final long serialVersionUID = 6712311573669604392L;
    /**
     * Null until set, because no default status is assigned.
     */
    private AppConfigModule.GroupChatApplicationStatus applicationStatus;
    /**
     * The accessors are isGroupOwner and setGroupOwner, so bean-style mappers name this property
     * groupOwner.
     */
    private boolean isGroupOwner;
    private ScopedUser converser;
    /**
     * Group id kept apart from the chatId that ChatBase carries.
     */
    private String groupChatId;
    private String groupName;
    private String groupValidationQuestion;

    public AppConfigModule.GroupChatApplicationStatus getApplicationStatus() {
        return applicationStatus;
    }

    public void setApplicationStatus(AppConfigModule.GroupChatApplicationStatus applicationStatus) {
        this.applicationStatus = applicationStatus;
    }

    public boolean isGroupOwner() {
        return isGroupOwner;
    }

    public void setGroupOwner(boolean isGroupOwner) {
        this.isGroupOwner = isGroupOwner;
    }

    public ScopedUser getConverser() {
        return converser;
    }

    public void setConverser(ScopedUser converser) {
        this.converser = converser;
    }

    public String getGroupChatId() {
        return groupChatId;
    }

    public void setGroupChatId(String groupChatId) {
        this.groupChatId = groupChatId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupValidationQuestion() {
        return groupValidationQuestion;
    }

    public void setGroupValidationQuestion(String groupValidationQuestion) {
        this.groupValidationQuestion = groupValidationQuestion;
    }

}
