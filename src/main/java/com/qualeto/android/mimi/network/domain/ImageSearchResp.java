/*
 * Holds image search results as one list, returned directly by its getter.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileImageSearch;

import java.util.List;

public class ImageSearchResp {
    private List<MobileImageSearch> result;

    public List<MobileImageSearch> getResult() {
        return result;
    }
}
