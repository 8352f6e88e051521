// Stand-in for seatgeek places-autocomplete's PlacesAutocompleteTextView: an AutoCompleteTextView whose suggestions
// come from the device's android.location.Geocoder (getFromLocationName, off the main thread); picking one calls the
// OnPlaceSelectedListener, and getDetailsFor geocodes the picked text again for its address and coordinates, answering
// on the main thread. No API key is needed.
package com.seatgeek.placesautocomplete;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;

import com.seatgeek.placesautocomplete.model.Place;
import com.seatgeek.placesautocomplete.model.PlaceDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlacesAutocompleteTextView extends AutoCompleteTextView {
    private static final int MAX_SUGGESTIONS = 5;
    private OnPlaceSelectedListener listener;

    public PlacesAutocompleteTextView(Context context) {
        this(context, null);
    }

    public PlacesAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setThreshold(2);
        setAdapter(new Suggestions(context));
        setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) listener.onPlaceSelected((Place) getAdapter().getItem(position));
        });
    }

    public void setOnPlaceSelectedListener(OnPlaceSelectedListener listener) {
        this.listener = listener;
    }

    public void getDetailsFor(Place place, DetailsCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // This stub's Place carries no place id, so the place is found again by its
                // description text; the library fetches details from the Places service by the
                // place's id.
                List<Address> found = geocode(place.description, 1);
                if (found.isEmpty() || !found.get(0).hasLatitude()) throw new IOException("No location for " + place.description);
                Address a = found.get(0);
                PlaceDetails details = new PlaceDetails(addressLine(a), a.getLatitude(), a.getLongitude());
                main.post(() -> callback.onSuccess(details));
            } catch (Exception e) {
                main.post(() -> callback.onFailure(e));
            }
        }).start();
    }

    private List<Address> geocode(String text, int max) throws IOException {
        List<Address> found = new Geocoder(getContext()).getFromLocationName(text, max);
        return found == null ? new ArrayList<>() : found;
    }

    private static String addressLine(Address a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) sb.append(i > 0 ? ", " : "").append(a.getAddressLine(i));
        return sb.length() > 0 ? sb.toString() : a.getFeatureName();
    }

    private class Suggestions extends ArrayAdapter<Place> {
        Suggestions(Context context) {
            super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<>());
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Place> places = new ArrayList<>();
                    if (constraint != null && constraint.length() > 0) {
                        try {
                            for (Address a : geocode(constraint.toString(), MAX_SUGGESTIONS)) {
                                String line = addressLine(a);
                                if (line != null) places.add(new Place(line));
                            }
                        } catch (IOException ignored) {
                            // no geocoder service or no network: no suggestions
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = places;
                    results.count = places.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    clear();
                    if (results.values != null) addAll((List<Place>) results.values);
                    notifyDataSetChanged();
                }
            };
        }
    }
}
