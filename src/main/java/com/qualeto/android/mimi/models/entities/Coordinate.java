/*
 * Holds a latitude and longitude. The parse methods copy them from MobileCoordinate objects,
 * either one at a time or as a list. The longitude is stored in the field lng but exposed as
 * getLon and setLon.
 */
package com.qualeto.android.mimi.models.entities;

import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.mimi.model.domain.mobile.MobileCoordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * 表示经纬度位置
 * 
 */
public class Coordinate {
    private double lat;
    private double lng;

    Coordinate() {
        super();
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lng;
    }

    public void setLon(double lng) {
        this.lng = lng;
    }

    /**
     * A null or empty input yields a new empty list, never null. Order is kept, and null elements
     * become null entries.
     */
    public static List<Coordinate> parseCoordinates(List<MobileCoordinate> mobileCoordinates) {
    	List<Coordinate> result = new ArrayList<Coordinate>();
    	if (AppUtils.isCollectionEmpty(mobileCoordinates)) {
    		return result;
    	}
    	for (MobileCoordinate mobileCoordinate : mobileCoordinates) {
			result.add(parseCoordinate(mobileCoordinate));
		}
    	
    	return result;
    }
    
    /**
     * A null input yields null. Otherwise both values are copied through the setters.
     */
    public static Coordinate parseCoordinate(MobileCoordinate mobileCoordinate) {
        if (mobileCoordinate == null) {
            return null;
        }

        Coordinate coordinate = new Coordinate();
        coordinate.setLat(mobileCoordinate.getLat());
        coordinate.setLon(mobileCoordinate.getLon());
        return coordinate;
    }
}
