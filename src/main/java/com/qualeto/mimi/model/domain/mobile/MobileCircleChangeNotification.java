/*
 * Represents a notification that a circle changed, collecting text messages about the change. The
 * public constructor passes false to the parent notification and starts an empty list, which
 * addMessage appends to.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.ArrayList;
import java.util.List;

public class MobileCircleChangeNotification extends AbstractMobileNotification {
    private String circleId;
    private List<String> messages;

    /**
     * This constructor leaves messages null, so addMessage relies on the list created by the
     * public constructor.
     */
    MobileCircleChangeNotification() {
    }

    public MobileCircleChangeNotification(String circleId) {
        super(false);
        this.circleId = circleId;
        messages = new ArrayList<String>();
    }

    public String getCircleId() {
        return circleId;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void addMessage(String message) {
        this.messages.add(message);
    }

    @Override
    public String toString() {
        return "MobileCircleChangeNotification [circleId=" + circleId + ", messages=" + messages + ", super=" + super.toString() + "]";
    }
}
