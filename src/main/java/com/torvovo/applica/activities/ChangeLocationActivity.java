/*
 * Lets the user pick a place on a map and returns its address and coordinates as the activity
 * result. A place can come from autocomplete search, from a preselection in the launch intent, or
 * from the device's current position. Whichever route runs last writes mLatLng and tvLocation, and
 * the Done button sends those back. The current-position route is a chain: a permission check,
 * then createLocationRequest and a settings check, then getLocation, which polls every 3 s through
 * a Handler until the fused provider has a last fix. The GoogleApiClient is built in onCreate,
 * connected in onStart and disconnected in onStop, and polling pauses and resumes with it.
 */
package com.torvovo.applica.activities;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.torvovo.applica.R;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.Utilities;
import com.seatgeek.placesautocomplete.DetailsCallback;
import com.seatgeek.placesautocomplete.OnPlaceSelectedListener;
import com.seatgeek.placesautocomplete.PlacesAutocompleteTextView;
import com.seatgeek.placesautocomplete.model.Place;
import com.seatgeek.placesautocomplete.model.PlaceDetails;

import java.util.List;
import java.util.Locale;

public class ChangeLocationActivity extends FragmentActivity implements View.OnClickListener, Constants, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Used in requestPermissions and onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 11;
    private ImageView ivCurrentLocation;
    private ImageView ivDone;
    private LatLng locationMarker;
    private GoogleApiClient mGoogleApiClient;
    private Handler mHandler;
    /**
     * Non-null once a fix has been read; onStart uses this to decide whether polling must resume.
     */
    private Location mLastLocation;
    /**
     * The place Done returns; while it is null, Done only shows a toast.
     */
    private LatLng mLatLng;
    private LocationRequest mLocationRequest;
    private GoogleMap mMap;
    private Runnable mRunnable;
    private ImageView progressGif;
    private PendingResult<LocationSettingsResult> result;
    private RelativeLayout rlProgress;
    private PlacesAutocompleteTextView searchAddress;
    /**
     * The preselection from the launch intent; onMapReady shows it only when both the name and the
     * coordinates are present.
     */
    private String selectedLocation;
    private LatLng selectedLocationLatLng;
    private TextView tvLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_location);
        initialize();
    }

    /**
     * Reads the preselection, wires the clicks and the progress animation, and requests the map
     * asynchronously. It also builds the API client before onStart connects it.
     */
    private void initialize() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        Bundle data = getIntent().getExtras();
        if (data != null) {
            if (data.containsKey("selected_location")) {
                this.selectedLocation = data.getString("selected_location");
            }
            if (data.containsKey("selected_latitude") && data.containsKey("selected_longitude")) {
                String locLat = data.getString("selected_latitude");
                String locLng = data.getString("selected_longitude");
                // Coordinates are parsed only when both strings are non-empty, e.g. "40.7" and
                // "-74.0" give LatLng(40.7, -74.0); otherwise selectedLocationLatLng stays null
                // and nothing is preselected.
                if (!(locLat == null || locLat.equals("") || locLng == null || locLng.equals(""))) {
                    this.selectedLocationLatLng = new LatLng(Double.parseDouble(locLat), Double.parseDouble(locLng));
                }
            }
        }
        this.tvLocation = (TextView) findViewById(R.id.selectedLocation);
        this.rlProgress = (RelativeLayout) findViewById(R.id.rl_progressbar);
        this.progressGif = (ImageView) findViewById(R.id.progressimage);
        // Glide plays the animated drawable inside the overlay's image view.
        Glide.with(this).load(R.drawable.ring_alt_red_2).into(new DrawableImageViewTarget(this.progressGif));
        this.ivDone = (ImageView) findViewById(R.id.ivDone);
        this.ivCurrentLocation = (ImageView) findViewById(R.id.iv_current_location);
        this.ivDone.setOnClickListener(this);
        this.ivCurrentLocation.setOnClickListener(this);
        // The map arrives later in onMapReady; until then mMap is null, so marker code must not
        // run before it.
        mapFragment.getMapAsync(this);
        initLocationServices();
        this.searchAddress = (PlacesAutocompleteTextView) findViewById(R.id.places_autocomplete);
        this.searchAddress.setOnPlaceSelectedListener(new OnPlaceSelectedListener() {
            public void onPlaceSelected(Place place) {
                // A picked suggestion has no coordinates, so a second details lookup fetches the
                // formatted address and lat/lng.
                ChangeLocationActivity.this.searchAddress.getDetailsFor(place, new DetailsCallback() {
                    public void onSuccess(PlaceDetails details) {
                        Utilities.getInstance(ChangeLocationActivity.this).hideKeyboard();
                        ChangeLocationActivity.this.tvLocation.setText(details.formatted_address);
                        // Overwrites any earlier pick, so Done returns the searched place.
                        ChangeLocationActivity.this.mLatLng = new LatLng(details.geometry.location.lat, details.geometry.location.lng);
                        ChangeLocationActivity.this.markSelected(ChangeLocationActivity.this.mLatLng);
                    }

                    // On failure nothing changes, and the previous selection stays.
                    public void onFailure(Throwable failureCause) {
                    }
                });
            }
        });
    }

    /**
     * The preselection is drawn here rather than in initialize because markers need the map
     * instance.
     */
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;
        if (this.mMap != null && this.selectedLocation != null && this.selectedLocationLatLng != null) {
            this.tvLocation.setText(this.selectedLocation);
            this.mLatLng = this.selectedLocationLatLng;
            markSelected(this.mLatLng);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The client exists by now because onCreate runs initialize before onStart.
        this.mGoogleApiClient.connect();
        // Polling for a fix that onStop cancelled goes on with the reconnected client.
        if (this.mRunnable != null && this.mLastLocation == null) {
            this.mHandler.postDelayed(this.mRunnable, 3000);
        }
    }

    @Override
    protected void onStop() {
        // A retry must not read the location from the disconnected client.
        if (!(this.mHandler == null || this.mRunnable == null)) {
            this.mHandler.removeCallbacks(this.mRunnable);
        }
        this.mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initialize has already built the client, so this branch runs only if it is still null.
        if (this.mGoogleApiClient == null) {
            this.mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        }
    }

    /**
     * Connection events are not acted on; getLocation reads the last location whenever it runs.
     */
    public void onConnected(Bundle connectionHint) {
    }

    public void onConnectionSuspended(int cause) {
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LocationSettingsStates.fromIntent(data);
        // REQUEST_CHECK_SETTINGS matches the request code given to startResolutionForResult; only
        // RESULT_OK fetches, so declining the settings dialog fetches nothing.
        if (requestCode == REQUEST_CHECK_SETTINGS && resultCode == RESULT_OK) {
            // The overlay stays up until getLocation obtains a fix and hides it.
            this.rlProgress.setVisibility(View.VISIBLE);
            getLocation();
        }
    }

    public void initLocationServices() {
        if (this.mGoogleApiClient == null) {
            this.mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        }
    }

    /**
     * 10 s interval, 5 s fastest, high-accuracy priority; the request is only used for the
     * settings check, no updates are subscribed.
     */
    protected void createLocationRequest() {
        this.mLocationRequest = new LocationRequest();
        this.mLocationRequest.setInterval(10000L);
        this.mLocationRequest.setFastestInterval(5000L);
        this.mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        checkSettings();
    }

    /**
     * Asks whether the device settings satisfy mLocationRequest; the callback runs later, when the
     * result arrives.
     */
    public void checkSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(this.mLocationRequest);
        this.result = LocationServices.SettingsApi.checkLocationSettings(this.mGoogleApiClient, builder.build());
        this.result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            public void onResult(LocationSettingsResult settingsResult) {
                Status status = settingsResult.getStatus();
                // RESOLUTION_REQUIRED means the user can fix the settings through a dialog; any code
                // other than it and SUCCESS ends without a location.
                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        ChangeLocationActivity.this.getLocation();
                        return;
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings need user consent; the answer arrives in onActivityResult
                        try {
                            status.startResolutionForResult(ChangeLocationActivity.this, REQUEST_CHECK_SETTINGS);
                            return;
                        } catch (IntentSender.SendIntentException e) {
                            return;
                        }
                    default:
                        return;
                }
            }
        });
    }

    public void getLocation() {
        // Either fine or coarse permission is enough; with neither, the method returns without a
        // fetch or a retry.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            // getLastLocation returns the fused provider's cached fix, which can be null right
            // after location is turned on; the polling below covers that case.
            this.mLastLocation = LocationServices.FusedLocationApi.getLastLocation(this.mGoogleApiClient);
            if (this.mLastLocation != null) {
                // Clears earlier markers, so only the current position is shown.
                this.mMap.clear();
                this.locationMarker = new LatLng(this.mLastLocation.getLatitude(), this.mLastLocation.getLongitude());
                this.mMap.addMarker(new MarkerOptions().position(this.locationMarker).title("Current Location").snippet("-1").icon(BitmapDescriptorFactory.fromResource(R.drawable.location_pointer)));
                animateToBounds(this.locationMarker);
                this.rlProgress.setVisibility(View.GONE);
                try {
                    this.mLatLng = new LatLng(this.mLastLocation.getLatitude(), this.mLastLocation.getLongitude());
                    // Geocoder lookup runs synchronously on this thread; when it finds nothing,
                    // the label becomes empty while mLatLng still holds the fix.
                    this.tvLocation.setText(getCompleteAddressString(this.mLastLocation.getLatitude(), this.mLastLocation.getLongitude()));
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            // No fix yet; retry shortly
            if (this.mHandler == null) {
                this.mHandler = new Handler();
            }
            if (this.mRunnable == null) {
                this.mRunnable = new Runnable() {
                    public void run() {
                        ChangeLocationActivity.this.getLocation();
                    }
                };
            }
            // Polls every 3 s until a fix arrives; reusing one Runnable lets onStop and onDestroy
            // cancel it with removeCallbacks.
            this.mHandler.postDelayed(this.mRunnable, 3000);
            return;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any pending retry, so the Runnable cannot call getLocation after the activity is
        // gone.
        if (!(this.mHandler == null || this.mRunnable == null)) {
            this.mHandler.removeCallbacks(this.mRunnable);
        }
        super.onDestroy();
    }

    /**
     * Replaces every marker with one at input and frames it; callers must run after onMapReady
     * because mMap is used directly.
     */
    public void markSelected(LatLng input) {
        this.mMap.clear();
        this.mMap.addMarker(new MarkerOptions().position(input).title("Current Location").snippet("-1").icon(BitmapDescriptorFactory.fromResource(R.drawable.location_pointer)));
        animateToBounds(input);
    }

    public void animateToBounds(LatLng input) {
        // Frame a square of about one mile around the point
        double radiusMeter = 1609.34;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Example: sqrt(2) × 1609.34 ≈ 2275.97 m along the 45° diagonal lands about 1609 m north
        // and 1609 m east, and 225° does the same to the south-west, giving bounds about 3219 m on
        // a side.
        LatLng ne = SphericalUtil.computeOffset(input, Math.sqrt(2.0d) * radiusMeter, 45.0d);
        LatLng sw = SphericalUtil.computeOffset(input, Math.sqrt(2.0d) * radiusMeter, 225.0d);
        builder.include(ne);
        builder.include(sw);
        LatLngBounds bounds = builder.build();
        // 100 is the padding in pixels kept between the bounds and the map edges.
        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
        try {
            this.mMap.animateCamera(cu);
        } catch (IllegalStateException e) {
            this.mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                public void onMapLoaded() {
                    ChangeLocationActivity.this.mMap.animateCamera(cu);
                }
            });
        }
    }

    /**
     * Returns "" when the lookup fails; the catch also covers an empty list, where get(0) throws.
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");
                // Lines are joined with ", " except after the last, e.g. "10 Main St" and
                // "Springfield" give "10 Main St, Springfield".
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    if (returnedAddress.getMaxAddressLineIndex() == i) {
                        strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("");
                    } else {
                        strReturnedAddress.append(returnedAddress.getAddressLine(i)).append(", ");
                    }
                }
                strAdd = strReturnedAddress.toString();
            } else {
                Log.e("Location", "No Address returned!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Location", "Cannot get Address!");
        }
        return strAdd;
    }

    /**
     * The current-location button asks for both permissions when neither is held; otherwise it
     * starts the settings check directly.
     */
    public void onClick(View v) {
        if (v == this.ivDone) {
            if (this.mLatLng != null) {
                Intent intent = new Intent();
                Bundle data = new Bundle();
                // These keys match the ones initialize reads, so the result can be passed back as
                // extras to preselect this place on the next launch.
                data.putString("selected_location", this.tvLocation.getText().toString());
                data.putString("selected_latitude", String.valueOf(this.mLatLng.latitude));
                data.putString("selected_longitude", String.valueOf(this.mLatLng.longitude));
                intent.putExtras(data);
                setResult(RESULT_OK, intent);
                finish();
                return;
            }
            Toast.makeText(this, "Please select a valid location", Toast.LENGTH_SHORT).show();
        } else if (v == this.ivCurrentLocation) {
            if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, MY_PERMISSIONS_REQUEST_FINE_LOCATION);
            } else {
                createLocationRequest();
            }
        }
    }

    /**
     * Only the first result, fine location, is checked, so granting coarse alone does not start
     * the fetch.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION:
                // An empty results array, as from an interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createLocationRequest();
                    return;
                }
                return;
            default:
                return;
        }
    }
}
