/*
 * Stand-in for Google Play services location (the client library needs the Play services app on
 * the phone): only what ShareableModule calls. It answers from the phone's own state.
 */
package com.google.android.gms.common;

/**
 * Why a GoogleApiClient could not connect. This stand-in fails only where the Play services app is
 * missing.
 */
public class ConnectionResult {
}
