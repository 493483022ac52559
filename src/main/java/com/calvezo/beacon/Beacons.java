/*
 * Keeps the React context that the beacon classes share and routes through it the context calls
 * that AltBeacon makes on a consumer. Subclasses supply the start and stop hooks, and each
 * instance builds its own parser from the fixed layout.
 */
package com.calvezo.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.facebook.react.bridge.ReactApplicationContext;

import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;

/**
 * Base of Advertise and Receiver: the beacon layout both use and the identifier that marks this
 * module's beacons. Its context methods let a subclass act as an AltBeacon BeaconConsumer.
 */
public abstract class Beacons {

    /**
     * Id1 of every beacon that Advertise sends; Receiver reports only beacons carrying it.
     */
    public static final Identifier MY_MATCHING_IDENTIFIER = Identifier.parse("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6");

    /**
     * A 16-byte UUID as Id1, a power byte, one data field, then the message's bytes as a
     * variable-length Id2 up to the end of the advertisement.
     */
    protected BeaconParser cusParser = new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,p:20-20,d:21-21,i:22-50v");

    /**
     * Set once by the constructor; every context call below goes to it.
     */
    private ReactApplicationContext mContext;

    public Beacons(ReactApplicationContext context)
    {
        mContext = context;
    }

    public abstract void onStart();

    public abstract void onStart(String message, BeaconStates callback);

    public abstract void onStop();

    /**
     * Answers with the application context, not the React context itself.
     */
    public Context getApplicationContext()
    {
        return mContext.getApplicationContext();
    }

    /**
     * Binding and unbinding both go through the same React context, so a connection bound here
     * must also be unbound here.
     */
    public boolean bindService(Intent intent, ServiceConnection connection, int flags)
    {
        return mContext.bindService(intent, connection, flags);
    }

    public void unbindService(ServiceConnection connection)
    {
        mContext.unbindService(connection);
    }
}
