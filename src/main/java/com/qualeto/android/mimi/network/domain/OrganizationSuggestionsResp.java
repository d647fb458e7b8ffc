/*
 * Holds suggested circles, one guessed circle, and company and school counts, with getters only.
 * List and circle fields read as null when never filled, and the counts read as 0.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileCircle;

import java.util.List;

/**
 * 企业/学校群列表响应
 *
 */
public class OrganizationSuggestionsResp {
    private List<MobileCircle> suggestions;
    /**
     * The guessed circle is a separate field from the suggestion list. It may be null even when
     * suggestions are present.
     */
    private MobileCircle guess;
    private long companyCount;
    private long schoolCount;

    public List<MobileCircle> getSuggestions() {
        return suggestions;
    }

    public MobileCircle getGuess() {
        return guess;
    }

    public long getCompanyCount() {
        return companyCount;
    }

    public long getSchoolCount() {
        return schoolCount;
    }
}
