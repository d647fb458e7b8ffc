/*
 * Loads the validation methods an organization accepts and opens the validation screen with them.
 * start picks the organization, falling back to the current user's own organization when given
 * null, then runs the task. buildBody asks the path defined by
 * OrganizationValidationType2.VALIDAITON_TYPES for that organization id. onPayload decodes the
 * response into OrgValidationResp and launches OrgValidationActivity with the parsed validation
 * types and allowed email domains.
 */
package com.qualeto.android.mimi.task;

import android.app.Activity;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.models.OrganizationValidationType2;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.circle.OrganizationValidationType;
import com.qualeto.android.mimi.network.domain.OrgValidationResp;
import com.qualeto.android.mimi.ui.activities.circle.OrgValidationActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OrgValidationRequest extends ActivityTask {

    private OrganizationV2 organization;

    @Override
    public Object call() {
        return buildBody();
    }

    public OrgValidationRequest(Activity context) {
        super(context);
    }

    public JsonNode buildBody(){
        Map<String, Object> params = new HashMap<>();
        params.put("organizationId", organization.getId());
        return api.getJson(OrganizationValidationType2.VALIDAITON_TYPES.getPath(), params);
    }

    @Override
    protected void onPayload(JsonNode content, JsonNode extras) {
        // The base handling runs first, before the response is decoded and the activity is
        // started.
        super.onPayload(content, extras);
        OrgValidationResp orgValidationResp = AppModels.getInstance().getJsonMapper().readValue(content.toString(), OrgValidationResp.class);
        if (orgValidationResp != null) {
            // The cast to ArrayList relies on the mapper having built the email domain list as an
            // ArrayList.
            OrgValidationActivity.start(context, organization, OrganizationValidationType.parse(orgValidationResp.getValidationTypes()), (ArrayList<String>) orgValidationResp.getEmailDomains());
        }
    }

    public void start(OrganizationV2 organization) {
        // With a null argument, the user service's organization is used.
        this.organization = organization == null ? AppModels.getInstance().getUserService().getAppOrganization() : organization;
        execute();
    }
}
