/*
 * Two sort directions, ascending and descending, with no extra data.
 */
package com.qualeto.android.model.domain;

public enum Sort {
    ASC, DESC
}
