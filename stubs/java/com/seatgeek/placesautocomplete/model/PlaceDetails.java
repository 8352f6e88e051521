// Stand-in for seatgeek places-autocomplete's PlaceDetails: a place's full address and coordinates.
package com.seatgeek.placesautocomplete.model;

public class PlaceDetails {
    public final String formatted_address;
    public final Geometry geometry;

    /**
     * This stub carries only the address and coordinates; the library's PlaceDetails also holds
     * fields such as the place's name, place_id and address components.
     */
    public PlaceDetails(String formattedAddress, double lat, double lng) {
        this.formatted_address = formattedAddress;
        this.geometry = new Geometry(new Location(lat, lng));
    }

    public static class Geometry {
        public final Location location;

        Geometry(Location location) {
            this.location = location;
        }
    }

    public static class Location {
        public final double lat;
        public final double lng;

        Location(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }
    }
}
