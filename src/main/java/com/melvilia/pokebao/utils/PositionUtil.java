package com.melvilia.pokebao.utils;

/**
 * 百度坐标(BD-09)与火星坐标(GCJ-02)的换算, 以及短距离测量
 */
public class PositionUtil {

    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    private static final double EARTH_RADIUS = 6370693.5;

    public static Gps bd09_To_Gcj02(double bdLat, double bdLon) {
        double x = bdLon - 0.0065;
        double y = bdLat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new Gps(z * Math.sin(theta), z * Math.cos(theta));
    }

    /**
     * 两个百度坐标点之间的距离(米), 适用于短距离
     */
    public static double getBDShortDistance(double lon1, double lat1, double lon2, double lat2) {
        double ew = Math.toRadians(lon1 - lon2);
        if (ew > Math.PI) {
            ew = 2 * Math.PI - ew;
        } else if (ew < -Math.PI) {
            ew = 2 * Math.PI + ew;
        }
        double dx = EARTH_RADIUS * Math.cos(Math.toRadians(lat1)) * ew;
        double dy = EARTH_RADIUS * Math.toRadians(lat1 - lat2);
        return Math.sqrt(dx * dx + dy * dy);
    }
}
