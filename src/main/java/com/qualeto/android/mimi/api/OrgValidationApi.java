/*
 * Sends organization validation requests (adding a domain, or checking a position, an email or a
 * code) and reports each reply as an OrgValidationResult. The requests go out through network.send
 * with no callback. Instead, the constructor registers this controller for every
 * OrganizationValidationType2 path, and the overridden onResponse picks a handler by comparing the
 * request tag with each type's name. Every handler builds a result tagged with its type and passes
 * it to notifyChanged, on success or failure alike. Only the position handler adds data: a
 * coordinate list, read when the server reports a failed location check.
 */
package com.qualeto.android.mimi.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.OrganizationValidationType2;
import com.qualeto.android.mimi.models.entities.Coordinate;
import com.qualeto.android.mimi.models.entities.circle.OrgValidationResult;
import com.qualeto.android.mimi.models.entities.circle.OrganizationValidationType;
import com.qualeto.android.mimi.network.ApiRequest;
import com.qualeto.android.mimi.network.JsonApiResponse;
import com.qualeto.mimi.model.domain.mobile.MobileCoordinate;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrgValidationApi extends BaseController {

    // Listen for the responses of every organization validation request
    public OrgValidationApi() {
        // Looping over values() registers a path for every constant, so a type added to
        // OrganizationValidationType2 is listened for without changing this loop.
        for (OrganizationValidationType2 type : OrganizationValidationType2.values()) {
            network.register(type.getPath(), this);
        }
    }

    public void addDomain(String organizationId, String domain) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("organizationId", organizationId);
        paramMap.put("domain", domain);
        // Each request uses its type's path as the URL and its name as the tag. onResponse routes
        // by that tag, so both must come from the same constant.
        ApiRequest request = new ApiRequest(
                ApiRequest.HttpMethod.POST, OrganizationValidationType2.ADD_DOMAIN.getPath(),
                OrganizationValidationType2.ADD_DOMAIN.getName(), paramMap, null);
        network.send(request);
    }

    /**
     * The parameters arrive as longitude then latitude and are sent under the keys lon and lat,
     * with the POSITION type name.
     */
    public void validatePosition(String organizationId, double lng, double lat) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("organizationId", organizationId);
        paramMap.put("type", OrganizationValidationType.POSITION.name());
        paramMap.put("lon", lng);
        paramMap.put("lat", lat);
        ApiRequest request = new ApiRequest(
                ApiRequest.HttpMethod.POST, OrganizationValidationType2.VALIDATE_POSITION.getPath(),
                OrganizationValidationType2.VALIDATE_POSITION.getName(), paramMap, null);
        network.send(request);
    }

    public void validateEmail(String organizationId, String email) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("organizationId", organizationId);
        paramMap.put("type", OrganizationValidationType.EMAIL.name());
        paramMap.put("email", email);
        ApiRequest request = new ApiRequest(
                ApiRequest.HttpMethod.POST, OrganizationValidationType2.VALIDATE_EMAIL.getPath(),
                OrganizationValidationType2.VALIDATE_EMAIL.getName(), paramMap, null);
        network.send(request);
    }

    public void validateCode(String organizationId, String code) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("organizationId", organizationId);
        // The code is submitted under the EMAIL validation type, but to the VALIDATE_CODE path and
        // with a code in place of the email.
        paramMap.put("type", OrganizationValidationType.EMAIL.name());
        paramMap.put("code", code);
        ApiRequest request = new ApiRequest(
                ApiRequest.HttpMethod.POST, OrganizationValidationType2.VALIDATE_CODE.getPath(),
                OrganizationValidationType2.VALIDATE_CODE.getName(), paramMap, null);
        network.send(request);
    }

    @Override
    public void onResponse(ApiRequest request, JsonApiResponse response) {
        // A reply whose tag matches none of the four names produces no result at all.
        if (request.getTag() == OrganizationValidationType2.ADD_DOMAIN.getName()) {
            handleAddDomainResult(request, response);
        } else if (request.getTag() == OrganizationValidationType2.VALIDATE_EMAIL.getName()) {
            handleEmailResult(request, response);
        } else if (request.getTag() == OrganizationValidationType2.VALIDATE_CODE.getName()) {
            handleCodeResult(request, response);
        } else if (request.getTag() == OrganizationValidationType2.VALIDATE_POSITION.getName()) {
            handlePositionResult(request, response);
        }
    }

    /**
     * Data is read only when the status equals ORG_VALIDATION_BY_LOCATION_FAILED. It is parsed as
     * a MobileCoordinate list with the extra "bd09llRegion" argument and converted to Coordinate.
     * A success or any other error code yields a result with no data, as does a parse that throws.
     */
    private void handlePositionResult(ApiRequest request, JsonApiResponse response) {
        OrgValidationResult result = new OrgValidationResult(
                response.getStatusCode(), response.getErrMsg(),
                OrganizationValidationType2.VALIDATE_POSITION);
        if (response.getStatusCode() ==
                MobileErrorCode.ORG_VALIDATION_BY_LOCATION_FAILED.getCode()) {
            try {
                List<MobileCoordinate> coordsList = AppModels.getInstance().getJsonMapper().parse(
                        response.getJsonData(),
                        new TypeReference<List<MobileCoordinate>>() {
                        },
                        "bd09llRegion");
                result.setData(Coordinate.parseCoordinates(coordsList));
            } catch (Exception ignored) {
            }
        }
        notifyChanged(result);
    }

    /**
     * The code, email and domain replies carry only the status, the message and the type, so
     * subscribers tell them apart by the type.
     */
    private void handleCodeResult(ApiRequest request, JsonApiResponse response) {
        OrgValidationResult result = new OrgValidationResult(
                response.getStatusCode(), response.getErrMsg(),
                OrganizationValidationType2.VALIDATE_CODE);
        notifyChanged(result);
    }

    private void handleEmailResult(ApiRequest request, JsonApiResponse response) {
        OrgValidationResult result = new OrgValidationResult(
                response.getStatusCode(), response.getErrMsg(),
                OrganizationValidationType2.VALIDATE_EMAIL);
        notifyChanged(result);
    }

    private void handleAddDomainResult(ApiRequest request, JsonApiResponse response) {
        OrgValidationResult result = new OrgValidationResult(
                response.getStatusCode(), response.getErrMsg(),
                OrganizationValidationType2.ADD_DOMAIN);
        notifyChanged(result);
    }
}
