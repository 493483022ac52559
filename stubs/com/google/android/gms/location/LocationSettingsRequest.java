/*
 * Stand-in for Google Play services location (the client library needs the Play services app on
 * the phone): only what ShareableModule calls. It answers from the phone's own state.
 */
package com.google.android.gms.location;

/**
 * The settings check in this stand-in reads the phone's state only, so the request keeps nothing.
 */
public class LocationSettingsRequest {
    public static class Builder {
        /**
         * The location request and the always-show flag are dropped; the real builder keeps both.
         */
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
