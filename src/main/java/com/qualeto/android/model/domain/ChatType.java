/*
 * Lists the kinds of chat conversation as plain constants.
 */
package com.qualeto.android.model.domain;

public enum ChatType {
    SECRET,
    
    GROUP,
    
    GROUP_SINGLE,
    
    NEARBY,
    
    ANONYMOUS_LETTER,
    
    FRIEND_REG,
    
    FRIEND_IMPRESSION,
}
