package com.torvovo.applica;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's Geocoder for tests: every Geocoder the app creates knows the same places (Robolectric's own shadow
 * keeps results per instance). By name: the places whose first address line contains the text; by point: the nearest.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    public static final List<Address> PLACES = new ArrayList<>();

    public static Address place(String line, String city, String country, double lat, double lng) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, line);
        a.setLocality(city);
        a.setCountryName(country);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        List<Address> out = new ArrayList<>();
        for (Address a : PLACES) {
            if (out.size() < max && a.getAddressLine(0).toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US))) out.add(a);
        }
        return out;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        List<Address> out = new ArrayList<>();
        Address best = null;
        for (Address a : PLACES) {
            if (best == null || Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng) < Math.hypot(best.getLatitude() - lat, best.getLongitude() - lng)) best = a;
        }
        if (best != null) out.add(best);
        return out;
    }
}
