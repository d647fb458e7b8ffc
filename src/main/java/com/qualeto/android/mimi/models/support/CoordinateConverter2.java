/*
 * Shifts latitude/longitude pairs into the system produced by toGcj02 and back. toGcj02 adds an
 * offset that transformLat and transformLng compute from the point's distance to latitude 35,
 * longitude 105. toWgs84 inverts that offset numerically, repeatedly correcting a guess until it
 * moves by less than MIN_THRESHOLD. Points outside a fixed latitude/longitude box are returned
 * unchanged in both directions, and Point2 is an immutable pair whose subtract gives
 * component-wise differences.
 */
package com.qualeto.android.mimi.models.support;

public class CoordinateConverter2 {

    public static class Point2 {

        private double lat;
        private double lng;

        public Point2(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public Point2(Point2 point) {
            this.lat = point.getLat();
            this.lng = point.getLng();
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }

        public Point2 subtract(Point2 other) {
            final double newLat = lat - other.getLat();
            final double newLng = lng - other.getLng();
            return new Point2(newLat, newLng);
        }
    }

    private static final double a = 6378245.0;
    private static final double ee = 0.00669342162296594323;
    /**
     * Stopping tolerance for toWgs84, in degrees on either coordinate.
     */
    private static final double MIN_THRESHOLD = 0.000001;

    public static Point2 toGcj02(double lat, double lng) {
        if (outOfChina(lat, lng)) {
            return new Point2(lat, lng);
        }

        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLon = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Both shifts are divided by curvature terms built from a, ee and the sine of the
        // latitude, then multiplied by 180/π to give degree offsets; the longitude shift also
        // divides by cos(latitude).
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        double mgLat = lat + dLat;
        double mgLng = lng + dLon;
        return new Point2(mgLat, mgLng);
    }

    public static Point2 toWgs84(double lat, double lng) {
        final Point2 gcjPoint = new Point2(lat, lng);
        Point2 oldPoint = new Point2(gcjPoint);
        // Fixed-point step: subtract from the guess the error its forward conversion makes against
        // the input. The input itself is the first guess, so outside the box the error is zero and
        // the loop never runs.
        Point2 newPoint = oldPoint.subtract(toGcj02(oldPoint.getLat(), oldPoint.getLng()).subtract(gcjPoint));

        // iterate until the estimate moves by less than the threshold
        while (maxAbsDelta(newPoint, oldPoint) >= MIN_THRESHOLD) {
            oldPoint = newPoint;
            newPoint = newPoint.subtract(toGcj02(newPoint.getLat(), newPoint.getLng()).subtract(gcjPoint));
        }
        return newPoint;
    }

    private static double maxAbsDelta(Point2 l, Point2 r) {
        final Point2 diff = l.subtract(r);
        final double diffLat = Math.abs(diff.getLat());
        final double diffLng = Math.abs(diff.getLng());
        // Largest absolute coordinate difference: (0.0000005, -0.000002) gives 0.000002, which is
        // not below MIN_THRESHOLD, so iteration goes on.
        return diffLat > diffLng ? diffLat : diffLng;
    }

    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin((x / 3.0) * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin((x / 12.0) * Math.PI) + 300.0 * Math.sin(Math.PI * x / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin((y / 3.0) * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin((y / 12.0) * Math.PI) + 320 * Math.sin(Math.PI * y / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static boolean outOfChina(double lat, double lng) {
        // Inclusive box of latitude 0.8293 to 55.8271 and longitude 72.004 to 137.8347; (40, 150)
        // is outside because its longitude is above the upper bound.
        return lat < 0.8293 || lat > 55.8271 || lng < 72.004 || lng > 137.8347;
    }
}
