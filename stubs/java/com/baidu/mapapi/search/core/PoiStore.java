/*
 * Stand-in for the Baidu search SDK (com.baidu.mapapi.search), whose answers come from Baidu's
 * servers: a small working replacement that searches the POI data file stubs/resources/baidu_pois.txt
 * and answers on the main looper.
 */
package com.baidu.mapapi.search.core;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The POIs the search stand-ins search, and how they answer. */
public final class PoiStore {

    private static List<PoiInfo> sPois;

    public static synchronized List<PoiInfo> all() {
        if (sPois == null) {
            sPois = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    PoiStore.class.getResourceAsStream("/baidu_pois.txt"), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] f = line.split("\\|", -1);
                    if (line.startsWith("#") || f.length < 6) {
                        continue;
                    }
                    PoiInfo poi = new PoiInfo();
                    poi.name = f[0];
                    poi.address = f[1];
                    poi.city = f[2];
                    poi.phoneNum = f[3];
                    poi.location = new LatLng(Double.parseDouble(f[4]), Double.parseDouble(f[5]));
                    sPois.add(poi);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sPois;
    }

    /** Great-circle distance in metres. */
    public static double distance(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude), lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** POIs within the radius of a point, nearest first. */
    public static List<PoiInfo> near(LatLng center, double radius, String keyword) {
        List<PoiInfo> found = new ArrayList<>();
        for (PoiInfo poi : all()) {
            if ((keyword == null || poi.name.contains(keyword)) && distance(center, poi.location) <= radius) {
                found.add(poi);
            }
        }
        found.sort(Comparator.comparingDouble(poi -> distance(center, poi.location)));
        return found;
    }

    /** Answers on the main looper, as the SDK does. */
    public static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
