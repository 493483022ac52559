/*
 * Stand-in for Google Play services location (the client library needs the Play services app on
 * the phone): only what ShareableModule calls. It answers from the phone's own state.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

public class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Lets the user resolve the status: opens the system's location settings for a result.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (activity == null) {
            throw new IntentSender.SendIntentException("No activity to start the resolution from");
        }
        // Opens the location settings screen, where the real status starts its own resolution
        // dialog.
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
