/*
 * Holds a group chat's id, name, description, file path, validation settings and circle selection
 * as a serializable bean with value semantics. equals, hashCode and toString each cover all ten
 * fields, including lastCheckedHashCode, so two instances are equal only when every value matches.
 */
package com.qualeto.android.mimi.models.entities.chat;

import com.qualeto.android.mimi.ui.widgets.FeedCircleSelection;

import java.io.Serializable;

public class GroupChatInfo implements Serializable {

    private static final long serialVersionUID = 3930152388944727058L;
    private String id;
    private String name;
    private String description;
    private String filePath;
    private boolean validationNeeded;
    private String validationQuestion;
    private FeedCircleSelection circleSelectorType;
    private String circleDesc;
    /**
     * Defaults to true, so a new instance is circle-limited until set otherwise.
     */
    private boolean circleLimited = true;
    /**
     * A plain stored int that takes part in equals and hashCode like any other field, so changing
     * it changes both results.
     */
    private int lastCheckedHashCode;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isValidationNeeded() {
        return validationNeeded;
    }

    public void setValidationNeeded(boolean validationNeeded) {
        this.validationNeeded = validationNeeded;
    }

    public String getValidationQuestion() {
        return validationQuestion;
    }

    public void setValidationQuestion(String validationQuestion) {
        this.validationQuestion = validationQuestion;
    }

    public FeedCircleSelection getCircleSelectorType() {
        return circleSelectorType;
    }

    public void setCircleSelectorType(FeedCircleSelection circleSelectorType) {
        this.circleSelectorType = circleSelectorType;
    }

    public String getCircleDesc() {
        return circleDesc;
    }

    public void setCircleDesc(String circleDesc) {
        this.circleDesc = circleDesc;
    }

    public boolean isCircleLimited() {
        return circleLimited;
    }

    public void setCircleLimited(boolean circleLimited) {
        this.circleLimited = circleLimited;
    }

    public int getLastCheckedHashCode() {
        return lastCheckedHashCode;
    }

    public void setLastCheckedHashCode(int lastCheckedHashCode) {
        this.lastCheckedHashCode = lastCheckedHashCode;
    }

    @Override
    public boolean equals(Object o) {
        // The same reference is equal at once.
        if (this == o) return true;
        // Requires an exact class match rather than instanceof, so an instance of a subclass never
        // equals a plain GroupChatInfo.
        if (o == null || getClass() != o.getClass()) return false;

        GroupChatInfo that = (GroupChatInfo) o;

        // The primitives are compared first. Each object field then passes when both sides are
        // null or when equals agrees, so id null against null passes but null against "a" fails.
        return validationNeeded == that.validationNeeded && circleLimited == that.circleLimited &&
                lastCheckedHashCode == that.lastCheckedHashCode &&
                !(id != null ? !id.equals(that.id) : that.id != null) &&
                !(name != null ? !name.equals(that.name) : that.name != null) &&
                !(description != null ? !description.equals(that.description) : that.description != null) &&
                !(filePath != null ? !filePath.equals(that.filePath) : that.filePath != null) &&
                !(validationQuestion != null ? !validationQuestion.equals(that.validationQuestion) : that.validationQuestion != null) &&
                !(circleSelectorType != null ? !circleSelectorType.equals(that.circleSelectorType) : that.circleSelectorType != null) &&
                !(circleDesc != null ? !circleDesc.equals(that.circleDesc) : that.circleDesc != null);

    }

    @Override
    public int hashCode() {
        // A 31-multiplier fold over the same ten fields that equals uses, so equal objects hash
        // alike; a null counts as 0 and a boolean as 1 or 0.
        int result = id != null ? id.hashCode() : 0;
        // Worked start: with id "a" (hash 97) and name null, the result after this line is 31*97 +
        // 0 = 3007.
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (filePath != null ? filePath.hashCode() : 0);
        result = 31 * result + (validationNeeded ? 1 : 0);
        result = 31 * result + (validationQuestion != null ? validationQuestion.hashCode() : 0);
        result = 31 * result + (circleSelectorType != null ? circleSelectorType.hashCode() : 0);
        result = 31 * result + (circleDesc != null ? circleDesc.hashCode() : 0);
        result = 31 * result + (circleLimited ? 1 : 0);
        // Added as the final term, so raising lastCheckedHashCode by n raises the hash by exactly
        // n, with int overflow wrapping.
        result = 31 * result + lastCheckedHashCode;
        return result;
    }

    @Override
    public String toString() {
        // circleSelectorType is rendered through its own toString.
        return "GroupChatInfo [id=" + id + ", name=" + name + ", description=" + description
                + ", filePath=" + filePath + ", validationNeeded=" + validationNeeded + ", validationQuestion=" + validationQuestion
                + ", circleSelectorType=" + circleSelectorType + ", circleDesc=" + circleDesc + ", circleLimited=" + circleLimited +
                ", lastCheckedHashCode=" + lastCheckedHashCode + "]";
    }

}
