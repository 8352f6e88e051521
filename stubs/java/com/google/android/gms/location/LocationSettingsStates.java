// Stand-in for Play services location's LocationSettingsStates: whether GPS and network location are usable, as
// the settings check found them or as a result Intent carries them (null when it carries none).
package com.google.android.gms.location;

import android.content.Intent;

public final class LocationSettingsStates {
    static final String EXTRA_GPS = "com.google.android.gms.location.GPS_USABLE";
    static final String EXTRA_NETWORK = "com.google.android.gms.location.NETWORK_USABLE";
    private final boolean gps, network;

    LocationSettingsStates(boolean gps, boolean network) {
        this.gps = gps;
        this.network = network;
    }

    public static LocationSettingsStates fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_GPS)) return null;
        return new LocationSettingsStates(intent.getBooleanExtra(EXTRA_GPS, false), intent.getBooleanExtra(EXTRA_NETWORK, false));
    }

    public boolean isGpsUsable() {
        return gps;
    }

    public boolean isNetworkLocationUsable() {
        return network;
    }
}
