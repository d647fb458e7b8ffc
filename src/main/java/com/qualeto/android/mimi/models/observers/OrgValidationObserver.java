/*
 * Dispatches OrgValidationResult notifications to one of five empty protected hooks by comparing
 * the result's event against OrganizationValidationType2 constants. Subclasses override only the
 * steps they handle. The status code is not examined here, so each hook receives successes and
 * failures alike and must check the result itself.
 */
package com.qualeto.android.mimi.models.observers;

import com.qualeto.android.mimi.models.OrganizationValidationType2;
import com.qualeto.android.mimi.models.entities.circle.OrgValidationResult;

import java.util.Observable;
import java.util.Observer;

public class OrgValidationObserver implements Observer {

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof OrgValidationResult) {
            OrgValidationResult result = (OrgValidationResult) data;

            // The comparisons match by reference with ==; an event equal to none of the five
            // constants, or a payload that is not an OrgValidationResult, calls nothing.
            if (result.getEvent() == OrganizationValidationType2.VALIDAITON_TYPES) {
                onValidationTypes(result);
            } else if (result.getEvent() == OrganizationValidationType2.ADD_DOMAIN) {
                onAddDomain(result);
            } else if (result.getEvent() == OrganizationValidationType2.VALIDATE_CODE) {
                onValidateCode(result);
            } else if (result.getEvent() == OrganizationValidationType2.VALIDATE_EMAIL) {
                onValidateEmail(result);
            } else if (result.getEvent() == OrganizationValidationType2.VALIDATE_POSITION) {
                onValidatePosition(result);
            }
        }

    }

    protected void onValidationTypes(OrgValidationResult result) {
    }

    protected void onValidateCode(OrgValidationResult result) {
    }

    protected void onValidateEmail(OrgValidationResult result) {
    }

    protected void onValidatePosition(OrgValidationResult result) {
    }

    protected void onAddDomain(OrgValidationResult result) {
    }

}
