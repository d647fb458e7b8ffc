/*
 * Holds a display flag and a list of guidances. The getter isDisplay returns the field of the same
 * name, which is false unless assigned.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileGuidance;

import java.util.List;

public class GuidanceNewbieResp {
    private boolean isDisplay;
    private List<MobileGuidance> guidances;

    public boolean isDisplay() {
        return isDisplay;
    }

    public List<MobileGuidance> getGuidances() {
        return guidances;
    }
}
