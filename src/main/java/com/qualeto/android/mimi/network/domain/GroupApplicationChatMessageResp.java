/*
 * Extends SingleChatMsgResp with a single validation question string.
 */
package com.qualeto.android.mimi.network.domain;

public class GroupApplicationChatMessageResp extends SingleChatMsgResp {
    private String validationQuestion;

    public String getValidationQuestion() {
        return validationQuestion;
    }
}
