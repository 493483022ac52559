/*
 * Broadcasts a text message as a BLE beacon: onStart(message, callback) packs the message's ASCII
 * bytes into the second identifier under the shared matching first identifier, starts advertising,
 * and reports the outcome through BeaconStates. onStop stops the broadcast, and the no-argument
 * onStart does nothing here.
 */
package com.calvezo.beacon;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

import com.facebook.react.bridge.ReactApplicationContext;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconTransmitter;
import org.altbeacon.beacon.Identifier;

public class Advertise extends Beacons {

    /**
     * Built in the constructor with the inherited parser, so the advertised layout is the one
     * Receiver scans with; onStop sets it to null.
     */
    BeaconTransmitter beaconTransmitter = null;

    public Advertise(ReactApplicationContext context)
    {
        super(context);
        beaconTransmitter = new BeaconTransmitter(context, cusParser);

    }


    @Override
    public void onStart () {


    }

    @Override
    public void onStart (String message, BeaconStates callback) {


        // US-ASCII gives one byte per plain character, so "AB" becomes 0x41 0x42, and those bytes
        // form the second identifier that Receiver turns back into text.
        byte[] message_to_bytes = message.getBytes(StandardCharsets.US_ASCII);
        Beacon beacon = new Beacon.Builder()
                .setId1(Beacons.MY_MATCHING_IDENTIFIER.toString()) // UUID for beacon
                .setId2(Identifier.fromBytes(message_to_bytes, 0, message.length(), false).toString())
                .setTxPower(-59) // Beacon power (optional)
                .setDataFields(Arrays.asList(new Long[] {0l})) // Remove this for beacon layouts without d: fields
                .build();

        beaconTransmitter.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
        beaconTransmitter.setAdvertiseTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM);
        // Results arrive asynchronously, and only onAdvertised or onFailure reaches the caller;
        // the error code is not passed on.
        beaconTransmitter.startAdvertising(beacon, new AdvertiseCallback() {
            @Override
            public void onStartFailure (int errorCode) {
                super.onStartFailure(errorCode);
                callback.onFailure();

            }
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
                callback.onAdvertised();
            }
        });


    }
    @Override
    public void onStop () {
        beaconTransmitter.stopAdvertising();
        beaconTransmitter = null;
    }
}
