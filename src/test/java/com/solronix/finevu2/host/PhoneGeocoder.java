package com.solronix.finevu2.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import standin.cloud.StandinCloud;

/**
 * The phone's geocoder (use with @Config(shadows = PhoneGeocoder.class); the start uses it): it answers a position
 * with the places it was told of, nearest first, within 200 m, as the phone's location service
 * would from its map data; none elsewhere.
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {
    private static final double NEAR_METRES = 200;
    private static final List<Address> sPlaces = new ArrayList<>();

    /** A place the geocoder knows: its position and address line. */
    public static void knows(double lat, double lon, String addressLine) {
        Address place = new Address(java.util.Locale.getDefault());
        place.setLatitude(lat);
        place.setLongitude(lon);
        place.setAddressLine(0, addressLine);
        sPlaces.add(place);
    }

    /** Knows the places of the cloud stand-in's seed by their address lines, as the start's phone does. */
    public static void knowsSeedPlaces() throws IOException, JSONException {
        try (InputStream in = StandinCloud.class.getResourceAsStream(StandinCloud.SEED_NAME)) {
            JSONArray places = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("places");
            for (int i = 0; i < places.length(); i++) {
                JSONObject p = places.getJSONObject(i);
                knows(p.getDouble("lat"), p.getDouble("lon"), p.getString("address"));
            }
        }
    }

    @Resetter
    public static void reset() {
        sPlaces.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int maxResults) {
        List<Address> near = new ArrayList<>();
        for (Address place : sPlaces) {
            if (metres(lat, lon, place.getLatitude(), place.getLongitude()) <= NEAR_METRES) {
                near.add(place);
            }
        }
        near.sort(Comparator.comparingDouble(p -> metres(lat, lon, p.getLatitude(), p.getLongitude())));
        return new ArrayList<>(near.subList(0, Math.min(maxResults, near.size())));
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
