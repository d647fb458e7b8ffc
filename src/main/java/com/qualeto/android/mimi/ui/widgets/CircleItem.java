/*
 * Pairs one circle with a display status. Each status carries a drawable resource id for its badge
 * icon, or 0 where that status has no icon.
 */
package com.qualeto.android.mimi.ui.widgets;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.Circle;

public class CircleItem {
    private Circle circle;
    private ItemStatus status;

    public CircleItem(Circle circle, ItemStatus status) {
        this.circle = circle;
        this.status = status;
    }

    public ItemStatus getStatus() {
        return status;
    }

    public Circle getCircle() {
        return circle;
    }

    public enum ItemStatus {
        NORMAL(0),
        NEW(R.drawable.ic_circle_item_new),
        REDDOT(R.drawable.ic_red_dot_small),
        SUBSCRIBED(R.drawable.ic_circle_item_subscribed),
        UNSUBSCRIBE(0),
        JOINED(R.drawable.ic_circle_item_joined),
        UNJOINED(0);
        /**
         * Set once per constant by the constructor. 0 is never a valid Android resource id, so it
         * marks NORMAL, UNSUBSCRIBE and UNJOINED as iconless.
         */
        private int iconRes;

        public int getIconRes() {
            return iconRes;
        }

        ItemStatus(int iconRes) {
            this.iconRes = iconRes;
        }
    }
}
