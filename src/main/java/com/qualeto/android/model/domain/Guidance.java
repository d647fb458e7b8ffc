/*
 * Holds a list of guidance items together with two display positions. The positions can be changed
 * through setters after construction, but the list can only be set by the public constructor.
 */
package com.qualeto.android.model.domain;

import com.qualeto.mimi.model.domain.mobile.MobileGuidance;

import java.util.List;

public class Guidance {
    private int displayPosition;
    private int displayItemPosition;
    private List<MobileGuidance> guidances;

    /**
     * Package-private; leaves both positions at 0 and the list null, and no setter can fill the
     * list afterwards.
     */
    Guidance() {
    }

    public Guidance(int displayPosition, int displayItemPosition, List<MobileGuidance> guidances) {
        this.displayPosition = displayPosition;
        this.displayItemPosition = displayItemPosition;
        this.guidances = guidances;
    }

    public int getDisplayItemPosition() {
        return displayItemPosition;
    }

    public void setDisplayItemPosition(int displayItemPosition) {
        this.displayItemPosition = displayItemPosition;
    }

    public int getDisplayPosition() {
        return displayPosition;
    }

    public List<MobileGuidance> getGuidances() {
        return guidances;
    }

    public void setDisplayPosition(int displayPosition) {
        this.displayPosition = displayPosition;
    }
}
