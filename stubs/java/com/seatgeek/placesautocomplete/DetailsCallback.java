// Stand-in for seatgeek places-autocomplete's DetailsCallback: receives a place's details, or why they are missing.
package com.seatgeek.placesautocomplete;

import com.seatgeek.placesautocomplete.model.PlaceDetails;

public interface DetailsCallback {
    void onSuccess(PlaceDetails details);

    void onFailure(Throwable failure);
}
