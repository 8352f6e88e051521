// Stand-in for Play services location's LocationServices (the Play services app, which serves the real one, is
// absent on this device). API is a real com.google.android.gms.common.api.Api whose client connects at once without
// Play services, so GoogleApiClient.connect() reaches onConnected. FusedLocationApi.getLastLocation gives the newest
// last-known fix among the device's LocationManager providers; SettingsApi.checkLocationSettings answers from the
// providers' enabled state (GPS for high accuracy, else GPS or network).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

public final class LocationServices {
    private static final Api.ClientKey<LocalClient> KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API",
            new Api.AbstractClientBuilder<LocalClient, Api.ApiOptions.NoOptions>() {
                @Override
                public LocalClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                               ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
                    return new LocalClient(context, looper, callbacks);
                }
            }, KEY);
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getClient(KEY).context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static final class FusedLocationProviderApi {
        /** Null when no provider has a fix (or location permission is missing). */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = locationManager(client);
            Location best = null;
            // Picks the newest of the providers' last-known fixes by time, rather than giving Play
            // services' own fused location.
            for (String provider : lm.getAllProviders()) {
                try {
                    Location l = lm.getLastKnownLocation(provider);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (SecurityException | IllegalArgumentException ignored) {
                    // provider not allowed or gone
                }
            }
            return best;
        }
    }

    public static final class SettingsApi {
        /**
         * The result is ready at once here, where Play services completes it only after its own
         * check.
         */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager lm = locationManager(client);
            boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean needGps = false;
            for (LocationRequest r : request.requests) needGps |= r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
            Status status;
            if (needGps ? gps : gps || network) {
                status = new Status(CommonStatusCodes.SUCCESS);
            } else {
                Context context = client.getClient(KEY).context;
                // The resolution opens the system location settings screen, not Play services'
                // in-app dialog, so the result Intent it returns carries none of the extras that
                // LocationSettingsStates.fromIntent reads.
                PendingIntent settings = PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                status = new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location settings need a change", settings);
            }
            return PendingResults.immediatePendingResult(new LocationSettingsResult(status, new LocationSettingsStates(gps, network)));
        }
    }

    /** The connection to this on-device location source: nothing to bind, so connect succeeds at once. */
    static final class LocalClient implements Api.Client {
        final Context context;
        private final Handler handler;
        private final ConnectionCallbacks callbacks;
        private volatile boolean connected;

        LocalClient(Context context, Looper looper, ConnectionCallbacks callbacks) {
            this.context = context.getApplicationContext();
            this.handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        /** Called on a GoogleApiClient worker thread; the answers belong on the client's own looper. */
        @Override
        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            // Connection always succeeds on the next turn of the looper, where the real client can
            // fail with a ConnectionResult when Play services is missing or outdated.
            handler.post(() -> {
                connected = true;
                progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                callbacks.onConnected(null);
            });
        }

        @Override
        public void disconnect(String reason) {
            connected = false;
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public android.os.IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return context.getPackageName();
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }

        @Override
        public Set<Scope> getScopesForConnectionlessNonSignIn() {
            return Collections.emptySet();
        }

        @Override
        public String getLastDisconnectMessage() {
            return null;
        }
    }
}
