/*
 * Reacts to a broadcast by checking whether a network connection is available and posting the
 * result as true or false under "kNotificationNetworkStateChange" to both ObservingService and
 * ObservingService2, so observers on either manager learn the new state.
 */
package com.torvovo.applica.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.ObservingService2;
import com.torvovo.applica.utils.Utilities;

public class ConnectionChangeReceiver extends BroadcastReceiver implements Constants {
    private boolean isNotificationSent = false;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The state is queried from Utilities when the broadcast is handled, not read from the
        // intent.
        if (Utilities.getInstance(context).isNetworkConnectionAvailable()) {
            ObservingService.sharedManager(context).postNotification("kNotificationNetworkStateChange", true);
            ObservingService2.sharedManager(context).postNotification("kNotificationNetworkStateChange", true);
        } else {
            ObservingService.sharedManager(context).postNotification("kNotificationNetworkStateChange", false);
            ObservingService2.sharedManager(context).postNotification("kNotificationNetworkStateChange", false);
        }
    }
}
