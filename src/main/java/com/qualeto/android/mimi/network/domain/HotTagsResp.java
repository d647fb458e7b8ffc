/*
 * Holds a list of label strings behind one getter.
 */
package com.qualeto.android.mimi.network.domain;

import java.util.List;

public class HotTagsResp {
    private List<String> labels;

    public List<String> getLabels() {
        return labels;
    }
}
