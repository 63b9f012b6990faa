/*
 * Converts GPS (WGS-84) coordinates to BD-09 and back, each way passing through GCJ-02. Going
 * forward, two polynomial-plus-sine series give a latitude and longitude offset, then the point is
 * scaled and rotated in polar form and fixed shifts are added. Going back, the shifts are removed,
 * the polar step is undone, and an offset evaluated at the GCJ-02 point is subtracted. All methods
 * are static and keep no state.
 */
package com.renlario.hyapp.view.map;

/**
 * WGS-84 (GPS) to and from BD-09 (Baidu), by way of GCJ-02. Outside China GCJ-02 equals WGS-84.
 */
public class PositionUtil {

    private static final double pi = Math.PI;
    private static final double x_pi = Math.PI * 3000.0 / 180.0;
    private static final double a = 6378245.0;
    private static final double ee = 0.00669342162296594323;

    /**
     * The outside-China check only guards the GCJ-02 step; the BD-09 polar change and shifts in
     * gcj02_To_Bd09 apply to every input.
     */
    public static ILatLng Gps84_To_bd09(double lat, double lon) {
        ILatLng gcj = gps84_To_Gcj02(lat, lon);
        return gcj02_To_Bd09(gcj.getWgLat(), gcj.getWgLon());
    }

    public static ILatLng bd09_To_Gps84(double lat, double lon) {
        ILatLng gcj = bd09_To_Gcj02(lat, lon);
        return gcj_To_Gps84(gcj.getWgLat(), gcj.getWgLon());
    }

    private static ILatLng gps84_To_Gcj02(double lat, double lon) {
        // Points outside the box pass through unchanged. For example, lat 48.85, lon 2.35 has lon
        // below 72.004, so it comes back as (48.85, 2.35).
        if (outOfChina(lat, lon)) {
            return new ILatLng(lat, lon);
        }
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * pi;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // The series values become degrees by dividing by a length per degree that varies with
        // latitude through a, ee and sin(lat).
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
        dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
        return new ILatLng(lat + dLat, lon + dLon);
    }

    /**
     * The inverse is approximated by stepping back the offset found at the GCJ-02 point.
     */
    private static ILatLng gcj_To_Gps84(double lat, double lon) {
        ILatLng gcj = gps84_To_Gcj02(lat, lon);
        return new ILatLng(lat * 2 - gcj.getWgLat(), lon * 2 - gcj.getWgLon());
    }

    private static ILatLng gcj02_To_Bd09(double lat, double lon) {
        // atan2 takes lat as y and lon as x, so z is the point's radius and theta its angle, each
        // nudged by a small sine or cosine term.
        double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * x_pi);
        double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * x_pi);
        return new ILatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }

    private static ILatLng bd09_To_Gcj02(double lat, double lon) {
        // The shifts are removed before the polar step, and the nudges are then evaluated at the
        // shifted point rather than at the original one.
        double x = lon - 0.0065;
        double y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
        return new ILatLng(z * Math.sin(theta), z * Math.cos(theta));
    }

    private static boolean outOfChina(double lat, double lon) {
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return ret;
    }
}
