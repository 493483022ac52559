/*
 * Stand-in for Google Play services location (the client library needs the Play services app on
 * the phone): only what ShareableModule calls. It answers from the phone's own state.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
