/*
 * Carries a list of coordinates, read through a single getter and null unless assigned.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileCoordinate;

import java.util.List;

public class LocationValidationResp {
    private List<MobileCoordinate> coordinateList;

    public List<MobileCoordinate> getCoordinateList() {
        return coordinateList;
    }
}
