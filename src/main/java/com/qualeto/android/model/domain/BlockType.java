/*
 * Block kinds, each naming the field that fieldName() returns.
 */
package com.qualeto.android.model.domain;

public enum BlockType {
    TYPE_OTHER("blocked"),
    TYPE_ALL("allBlocked");

    private String fieldName;

    BlockType(String fieldName) {
        this.fieldName = fieldName;
    }

    public String fieldName() {
        return fieldName;
    }
}
