// Stand-in for the Baidu map SDK's PolygonOptions (com.baidu.mapapi.map).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolygonOptions extends OverlayOptions {
	private List<LatLng> points;
	private Stroke stroke;
	private int fillColor;

	/** A polygon needs at least three points, as in the SDK. */
	public PolygonOptions points(List<LatLng> points) {
		if (points == null || points.size() < 3) {
			throw new IllegalArgumentException("a polygon needs at least three points");
		}
		this.points = new ArrayList<LatLng>(points);
		return this;
	}

	public PolygonOptions stroke(Stroke stroke) {
		this.stroke = stroke;
		return this;
	}

	public PolygonOptions fillColor(int fillColor) {
		this.fillColor = fillColor;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public int getFillColor() {
		return fillColor;
	}
}
