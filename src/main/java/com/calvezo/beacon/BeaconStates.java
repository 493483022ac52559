/*
 * Callback through which Advertise reports whether advertising started or failed.
 */
package com.calvezo.beacon;

public interface BeaconStates {
    void onAdvertised();
    void onFailure();
}
