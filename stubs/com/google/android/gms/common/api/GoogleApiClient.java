/*
 * Stand-in for Google Play services location (the client library needs the Play services app on
 * the phone): only what ShareableModule calls. It answers from the phone's own state.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private boolean connecting;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = builder.connectionCallbacks;
        connectionFailedListener = builder.connectionFailedListener;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Reports the connection later on the main looper, as Play services does: it fails on a phone
     * without the Play services app, and nothing is reported once disconnect is called.
     */
    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connecting) {
                return;
            }
            try {
                context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            } catch (PackageManager.NameNotFoundException e) {
                if (connectionFailedListener != null) {
                    connectionFailedListener.onConnectionFailed(new ConnectionResult());
                }
                return;
            }
            if (connectionCallbacks != null) {
                connectionCallbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connecting = false;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private ConnectionCallbacks connectionCallbacks;
        private OnConnectionFailedListener connectionFailedListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The API argument is ignored here; the real builder registers it.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            connectionFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
