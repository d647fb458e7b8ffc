/*
 * Declares an empty public class with no members of its own.
 */
package com.qualeto.android.mimi.ui;

public class EmptyPlaceholderQ {
}
