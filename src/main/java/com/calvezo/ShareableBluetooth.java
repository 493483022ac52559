/*
 * Wraps the device Bluetooth adapter for the React module: it checks for support, switches the
 * adapter on or off, and advertises or scans for beacons. enable and disable resolve at once when
 * the adapter already has the wanted state. Otherwise they register a BluetoothStates receiver for
 * ACTION_STATE_CHANGED before calling the adapter, and that receiver resolves and unregisters
 * itself when the target state arrives. advertise builds an Advertise whose BeaconStates callbacks
 * settle the promise, and stopAdvertise acts on that same driver, so it needs a prior advertise
 * call. findBeacons starts a Receiver with mHandler, which turns its messages into onBeaconFound
 * or onError events for JavaScript.
 */
package com.calvezo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.calvezo.beacon.Advertise;
import com.calvezo.beacon.BeaconStates;
import com.calvezo.beacon.Receiver;

import org.altbeacon.beacon.BeaconTransmitter;

public class ShareableBluetooth {
	private ReactApplicationContext mContext;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * The most recent state receiver; each enable or disable call that has to wait replaces it.
	 */
	private BluetoothStates states = null;
	private Advertise driver;
	private Receiver passenger;

	public ShareableBluetooth(ReactApplicationContext context)
	{
		// The adapter is looked up once here, and every later state query and switch goes through
		// it.
		BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mContext = context;
	}

	public void onDestroy()
	{

	}

	public boolean isEnabled()
	{
		return mBluetoothAdapter.isEnabled();
	}

	public boolean isBleSupported()
	{
		// Checks the feature the package manager reports, not the adapter state, so this is true
		// even while Bluetooth is off.
		if(!mContext.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
    		return false;
    	}
    	else
    	{
    		return true;
    	}
	}

	public boolean isBeaconSupported()
	{
		// Only BeaconTransmitter.SUPPORTED counts as support; every other return code maps to
		// false.
		int returnCode = BeaconTransmitter.checkTransmissionSupported(mContext);

    	switch(returnCode)
    	{
    		case BeaconTransmitter.SUPPORTED:
    			return true;
    		default:
    			return false;
    	}
	}

	public void enable(Promise enable)
	{
		// Already on, so no state broadcast will come.
		if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
		{
			enable.resolve("Bluetooth enabled");
			return;
		}

		final IntentFilter bluetoothFilter = new IntentFilter();
		// Only the enable promise is set, so this receiver acts on STATE_ON and ignores STATE_OFF.
		states = new BluetoothStates(enable, null);

		bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered before the adapter call so the state broadcast cannot arrive before anyone
		// listens.
		mContext.registerReceiver(states, bluetoothFilter);

		// The promise is settled only when the receiver sees STATE_ON.
		mBluetoothAdapter.enable();
	}

	public void disable(Promise disable)
	{
		// Already off, so no state broadcast will come.
		if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF)
		{
			disable.resolve("Bluetooth Disabled");
			return;
		}

		// Mirror of enable: only the disable promise is set, so the receiver waits for STATE_OFF.
		states = new BluetoothStates(null, disable);
		final IntentFilter bluetoothFilter = new IntentFilter();
		bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mContext.registerReceiver(states, bluetoothFilter);

		mBluetoothAdapter.disable();
	}

	public void advertise(String message, Promise promise)
	{
		// Each call builds a new Advertise and replaces driver, so stopAdvertise stops only the
		// latest one.
		driver = new Advertise(mContext);
		driver.onStart(message, new BeaconStates(){
			@Override
			public void onAdvertised()
			{
				promise.resolve("Beacon advertised");
  	  		}

  	  		@Override
  	  		public void onFailure()
  	  		{
  	  			promise.reject("Error", "Unable to advertise a beacon");
  	  		}
		});
	}

	public void stopAdvertise(Callback success)
	{
		// Uses the driver from the last advertise call; success is invoked right after onStop
		// returns.
		driver.onStop();
		success.invoke();
	}

	public void findBeacons(Promise promise)
	{
		// The promise goes to the Receiver, and decoded values also come back through mHandler as
		// JavaScript events.
		passenger = new Receiver(mContext, mHandler, promise);

		passenger.onStart();
	}

	/**
	 * Bound to the main looper, so handleMessage runs on the main thread whichever thread posts to
	 * it.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case Constants.ON_DECODEBYTE_ERROR:
                    // The error event carries no payload.
                    mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onError", null);
                break;

                case Constants.ON_DECODEBYTE_SUCCESS:
                    Bundle bundle = msg.getData();
                    // The decoded text is read from the bundle key "value" and sent to JavaScript
                    // under "message".
                    String message = bundle.getString("value");

                    WritableMap data = Arguments.createMap();
                    data.putString("message", message);

                    Log.i("ble", message);

                    mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onBeaconFound", data);

                    // Stops the scan once a value is decoded and emitted.
                    passenger.onStop();
                break;
            }
        }
    };

	/**
	 * Callers here set exactly one of the two promises, and the one that is non-null decides which
	 * adapter state the receiver waits for.
	 */
	class BluetoothStates extends BroadcastReceiver
  	{
  		private Promise enable;
  		private Promise disable;

  		public BluetoothStates(Promise enable, Promise disable)
  		{
  			this.enable = enable;
  			this.disable = disable;
  		}

  		public void onReceive(Context context, Intent intent)
  		{
			final String action = intent.getAction();

			if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
				// If the extra is missing, the default ERROR matches no case, so the broadcast is
				// ignored; intermediate turning-on and turning-off states are ignored too.
				final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (bluetoothState)
				{
					case BluetoothAdapter.STATE_ON:
						if(enable != null){
				         	enable.resolve("Bluetooth enabled");
				         	// Unregistering right after resolving keeps later state changes from
				         	// resolving the same promise again.
				         	context.unregisterReceiver(this);
			     		}
        			break;

        			case BluetoothAdapter.STATE_OFF:
        				if(disable != null)
        				{				            
				            disable.resolve("Bluetooth Disabled");
				            context.unregisterReceiver(this);
						}
        			break;
				}
			}
		}
  	}
}
