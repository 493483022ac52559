/*
 * Stand-in for Google Play services location (the client library needs the Play services app on
 * the phone): only what ShareableModule calls. It answers from the phone's own state.
 */
package com.google.android.gms.common.api;

/**
 * A result that is already known; the callback gets it as soon as it is set.
 */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
