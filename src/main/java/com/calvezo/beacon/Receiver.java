/*
 * Scans for beacons and turns those carrying the shared matching first identifier into text
 * messages for a Handler. onStart installs the inherited parser and binds to the beacon service.
 * The library then calls onBeaconServiceConnect, which installs a range notifier and starts
 * ranging. Each match's second identifier is decoded as ASCII and posted to the handler, and
 * onStop unbinds.
 */
package com.calvezo.beacon;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.calvezo.Constants;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.UnsupportedEncodingException;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class Receiver extends Beacons implements BeaconConsumer {
    BeaconManager beaconManager = null;
    Handler mHandler = null;
    /**
     * Settled once by onStart: it is resolved as soon as bind returns, before the service has
     * connected, or rejected if setup throws.
     */
    Promise mPromise = null;
    ReactApplicationContext mContext;

    public Receiver (ReactApplicationContext context,  Handler handler, Promise promise)
    {
        super(context);
        beaconManager = BeaconManager.getInstanceForApplication(context);
        mHandler = handler;
        mPromise = promise;
        mContext = context;
    }

    @Override
    public void onStart () {
        try {
            //Setting beaconManager
            beaconManager.getBeaconParsers().clear();
            beaconManager.getBeaconParsers().add(cusParser);
            beaconManager.setForegroundBetweenScanPeriod(6000);
            
            //Binding to receiver
            beaconManager.bind(this);
            mPromise.resolve("Scan started");
        } catch (Exception e) {mPromise.reject("Error", "Unable to start scan");}
    }

    @Override
    public void onStart (String message, BeaconStates callback) {

    }
    @Override
    public void onStop () {
        beaconManager.unbind(this);
        beaconManager = null;
    }

    @Override
    public void onBeaconServiceConnect() {

        // Dropping earlier notifiers on the shared manager keeps a later connection from stacking
        // a second listener that would report each beacon twice.
        beaconManager.removeAllRangeNotifiers();
        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

                for (Beacon beacon: beacons) {

                    if (beacon.getId1().equals(MY_MATCHING_IDENTIFIER)) {

                        byte[] bytes = beacon.getId2().toByteArray();
                        String value = null;
                        try {
                            value = new String(bytes,0,bytes.length, "ASCII");
                        } catch (UnsupportedEncodingException e) {
                            // ON_DECODEBYTE_ERROR signals a decode failure and ends this batch.
                            // ON_DECODEBYTE_SUCCESS carries the text under "value".
                            Message msg = mHandler.obtainMessage(Constants.ON_DECODEBYTE_ERROR);
                            mHandler.sendMessage(msg);
                            return;
                        }
                        Message msg = mHandler.obtainMessage(Constants.ON_DECODEBYTE_SUCCESS);
                        Bundle b = new Bundle();
                        b.putString("value",value);
                        msg.setData(b);
                        mHandler.sendMessage(msg);
                    }
                }

            }
        });

        try {
            // A region with every identifier null matches all beacons, so the first-identifier
            // check in the notifier does the filtering.
            beaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
        } catch (RemoteException e) { }
    }
}
