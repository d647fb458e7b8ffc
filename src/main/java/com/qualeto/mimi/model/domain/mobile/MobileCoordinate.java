package com.qualeto.mimi.model.domain.mobile;

public class MobileCoordinate {
  private double lat;
  private double lon;

  MobileCoordinate() {}

  public MobileCoordinate(double lat, double lon) {
    this.lat = lat;
    this.lon = lon;
  }

  public double getLat() {
    return lat;
  }

  public double getLon() {
    return lon;
  }

  @Override
  public String toString() {
    return "MobileCoordinate [lat=" + lat + ", lon=" + lon + "]";
  }
}
