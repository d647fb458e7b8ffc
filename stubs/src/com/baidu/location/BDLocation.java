// Stand-in for the Baidu location SDK's BDLocation (com.baidu.location): one position fix.
package com.baidu.location;

public class BDLocation {
	/** Type codes the callers test: 61 is a satellite fix, 62 means no position could be found. */
	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;

	private double latitude;
	private double longitude;
	private float radius;
	private int locType;
	private String coorType;

	public BDLocation() {
	}

	BDLocation(BDLocation other) {
		latitude = other.latitude;
		longitude = other.longitude;
		radius = other.radius;
		locType = other.locType;
		coorType = other.coorType;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public int getLocType() {
		return locType;
	}

	public void setLocType(int locType) {
		this.locType = locType;
	}

	public String getCoorType() {
		return coorType;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}
}
