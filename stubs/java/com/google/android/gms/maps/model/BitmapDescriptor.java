// Stand-in for Play services maps' BitmapDescriptor: names the drawable resource a marker is drawn with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }

    public int getResourceId() {
        return resId;
    }
}
