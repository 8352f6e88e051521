// Stand-in for seatgeek places-autocomplete's Place: one suggestion, named by its address text.
package com.seatgeek.placesautocomplete.model;

public class Place {
    public final String description;

    public Place(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
