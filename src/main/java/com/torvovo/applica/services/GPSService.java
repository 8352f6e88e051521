package com.torvovo.applica.services;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.Locale;

/**
 * Reads the device's most recent known position from the enabled location providers (no updates
 * are requested, so it can be used off the main thread) and looks up its address with Geocoder.
 */
public class GPSService {

    private final Context mContext;
    private Location mLocation;

    public boolean isLocationAvailable = false;

    public GPSService(Context context) {
        mContext = context;
    }

    /**
     * Takes the newest last-known fix of the enabled providers. Without location permission, or
     * when no provider has a fix, isLocationAvailable stays false.
     */
    public void getLocation() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mLocation = null;
        if (manager != null) {
            for (String provider : manager.getProviders(true)) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (mLocation == null || location.getTime() > mLocation.getTime()))
                        mLocation = location;
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
        isLocationAvailable = mLocation != null;
    }

    public double getLatitude() {
        return mLocation != null ? mLocation.getLatitude() : 0;
    }

    public double getLongitude() {
        return mLocation != null ? mLocation.getLongitude() : 0;
    }

    /**
     * The Geocoder's address for the position; when it knows none, an address holding only the
     * coordinates. null without a position.
     */
    public Address getLocationAddress() {
        if (mLocation == null)
            return null;
        try {
            if (Geocoder.isPresent()) {
                List<Address> addresses = new Geocoder(mContext, Locale.getDefault()).getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty())
                    return addresses.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Address address = new Address(Locale.getDefault());
        address.setLatitude(mLocation.getLatitude());
        address.setLongitude(mLocation.getLongitude());
        return address;
    }

    public void closeGPS() {
        mLocation = null;
        isLocationAvailable = false;
    }
}
