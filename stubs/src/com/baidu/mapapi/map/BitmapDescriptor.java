// Stand-in for the Baidu map SDK's BitmapDescriptor (com.baidu.mapapi.map): names a marker's image.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
