/*
 * Pairs an API response code and message with the validation type that the result refers to.
 */
package com.qualeto.android.mimi.models.entities.circle;

import com.qualeto.android.mimi.models.OrganizationValidationType2;
import com.qualeto.android.mimi.network.ApiResponse;

public class OrgValidationResult extends ApiResponse {

    private OrganizationValidationType2 event;

    /**
     * code and msg go to ApiResponse, and event is stored as given, including null.
     */
    public OrgValidationResult(int code, String msg, OrganizationValidationType2 event) {
        super(code, msg);
        this.event = event;
    }

    public OrganizationValidationType2 getEvent() {
        return event;
    }
}
