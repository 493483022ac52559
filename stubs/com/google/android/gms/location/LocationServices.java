/*
 * Stand-in for Google Play services location (the client library needs the Play services app on
 * the phone): only what ShareableModule calls. It answers from the phone's own state.
 */
package com.google.android.gms.location;

public class LocationServices {
    public static final Object API = new Object();
    public static final SettingsApi SettingsApi = new SettingsApi();
}
