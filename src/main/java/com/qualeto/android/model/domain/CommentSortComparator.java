/*
 * Orders comments by floor number, ascending or descending depending on the Sort given at
 * construction.
 */
package com.qualeto.android.model.domain;

import com.qualeto.mimi.model.domain.mobile.MobileComment;

import java.util.Comparator;

public class CommentSortComparator implements Comparator<MobileComment> {
    
    private Sort sort;
    
    public CommentSortComparator(Sort sort) {
        this.sort = sort;
    }

    @Override
    public int compare(MobileComment lhs, MobileComment rhs) {
        // Floor difference: ASC puts floor 2 before floor 5 (2-5<0). Any other sort, null
        // included, reports all comments as equal.
        return sort == Sort.ASC ? lhs.getFloor() - rhs.getFloor()
                : sort == Sort.DESC ? rhs.getFloor() - lhs.getFloor() : 0;
    }
}
