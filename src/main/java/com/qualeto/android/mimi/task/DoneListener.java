/*
 * Single completion callback; OperationTask calls onDone after an uncancelled response.
 */
package com.qualeto.android.mimi.task;

public interface DoneListener {
    void onDone();
}
