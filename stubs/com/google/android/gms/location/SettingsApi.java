/*
 * Stand-in for Google Play services location (the client library needs the Play services app on
 * the phone): only what ShareableModule calls. It answers from the phone's own state.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {
    /**
     * A phone without GPS can't satisfy the request; with location on it is satisfied; with it
     * off the user can turn it on.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Context context = client.getContext();
        int code;
        // The request is not read: only the GPS feature and the location switch choose the code,
        // whereas Play services weighs what the request asks for.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            code = LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
        } else if (((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled()) {
            code = LocationSettingsStatusCodes.SUCCESS;
        } else {
            code = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
        }
        return new PendingResult<>(new LocationSettingsResult(new Status(code)));
    }
}
