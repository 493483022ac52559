/*
 * React Native module, registered as "shareable", that exposes hotspot, Wi-Fi, Bluetooth/beacon
 * and location-settings calls to JavaScript. Hotspot, Wi-Fi and Bluetooth methods forward to the
 * single ShareableHotspot, ShareableWifi and ShareableBluetooth built in the constructor, and turn
 * boolean answers into a call to one of two callbacks. For location, setLocationOn stores a
 * promise and connects a Play services client. onConnected then checks the location settings, and
 * onResult either settles the promise or opens a resolution dialog whose outcome arrives in
 * onActivityResult. Every path that settles the shared promise also clears it, so it settles at
 * most once, and a new setLocationOn replaces it.
 */
package com.calvezo;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

public class ShareableModule extends ReactContextBaseJavaModule
  implements LifecycleEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>, ActivityEventListener {
  
  private ShareableWifi wifi;
  private ShareableHotspot hotspot;
  private ShareableBluetooth bluetooth;

  /**
   * Returned by getName; JavaScript reaches this module under this name.
   */
  private static String module = "shareable";
  private static final String LOCATION_INTERVAL_DURATION_PARAMS_KEY = "interval";
  private static final String LOCATION_FAST_INTERVAL_DURATION_PARAMS_KEY = "fastInterval";

	/**
	 * Passed to startResolutionForResult and matched in onActivityResult to recognize the settings
	 * dialog's result.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 0x64;
	/**
	 * Default intervals in milliseconds, used when the params map lacks "interval" or
	 * "fastInterval".
	 */
	private static final int DEFAULT_INTERVAL_DURATION = 10000;
	private static final int DEFAULT_FAST_INTERVAL_DURATION = 5000;
	private static final String TAG = ShareableModule.class.getSimpleName();

	/**
	 * Reject codes that JavaScript receives, one for each way the location request can fail.
	 */
	private static final String ERR_USER_DENIED_CODE = "ERR00";
	private static final String ERR_SETTINGS_CHANGE_UNAVAILABLE_CODE = "ERR01";
	private static final String ERR_FAILED_OPEN_DIALOG_CODE = "ERR02";
	
	private GoogleApiClient googleApiClient;
	private LocationRequest locationRequest;
	/**
	 * Promise of the pending setLocationOn call, shared by the connection, settings and
	 * activity-result callbacks.
	 */
	private Promise promise;

  public ShareableModule(ReactApplicationContext reactContext) {
    super(reactContext);
    
    // These registrations route host destroy and activity results to this module.
    reactContext.addLifecycleEventListener(this);
    reactContext.addActivityEventListener(this);

    hotspot = new ShareableHotspot(reactContext);
    wifi = new ShareableWifi(reactContext);
    bluetooth = new ShareableBluetooth(reactContext);
  }

  @Override
  public void onHostResume()
  {
    //activity resume
  }

  @Override
  public void onHostPause()
  {
    //activity pause
  }

  @Override
  public void onHostDestroy()
  {
    // Lets the hotspot unregister any receiver still waiting for a broadcast.
    hotspot.onDestroy();
    bluetooth.onDestroy();
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // Results carrying other request codes are ignored.
    if (requestCode == REQUEST_CHECK_SETTINGS) {
      if (promise != null) {
        // Any result other than RESULT_OK, including a cancelled dialog, rejects as user denial.
        if (resultCode == Activity.RESULT_OK) {
          promise.resolve("enabled");
        } else {
          promise.reject(ERR_USER_DENIED_CODE, new LocationException("denied"));
        }

        // Cleared so a later result cannot settle the same promise twice.
        this.promise = null;
      }
    }
  }
  
  @Override
  public void onNewIntent(Intent intent) {

  }
  
  @Override
  public void onConnected(@Nullable Bundle bundle) {
    // Builds the settings check from the request set up in setLocationOn.
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
      .addLocationRequest(locationRequest);

    builder.setAlwaysShow(true);

    PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
    // The outcome is delivered to onResult.
    result.setResultCallback(this);
  }
  
  @Override
  public void onConnectionSuspended(int cause) {
  
  }
  
  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    // Without Play services the settings can be neither checked nor changed.
    if (promise != null) {
      promise.reject(ERR_SETTINGS_CHANGE_UNAVAILABLE_CODE, new LocationException("Play services unavailable"));
    }

    this.promise = null;
  }
  
  @Override
  public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
    final Status status = locationSettingsResult.getStatus();

    switch (status.getStatusCode()) {
      case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: {
        if (promise != null) {
          promise.reject(ERR_SETTINGS_CHANGE_UNAVAILABLE_CODE, new LocationException("Settings change unavailable"));
        }

        this.promise = null;

        break;
      }
      case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
        try {
          // The promise stays pending here and is settled in onActivityResult once the dialog
          // closes.
          status.startResolutionForResult(getCurrentActivity(), REQUEST_CHECK_SETTINGS);
        } catch (IntentSender.SendIntentException exception) {
          Log.e(TAG, "Failed to show dialog", exception);

          if (promise != null) {
            promise.reject(ERR_FAILED_OPEN_DIALOG_CODE, new LocationException("Failed to show dialog", exception));
          }

          this.promise = null;
        }

        break;
      }
      case LocationSettingsStatusCodes.SUCCESS: {
        if (promise != null) {
          // "already-enabled" here and "enabled" after the dialog tell JavaScript whether the user
          // had to act.
          promise.resolve("already-enabled");
        }

        this.promise = null;

        break;
      }
    }
  }
  
  @Override
  public String getName() {
    return module;
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Hotspot communication functions
  //------------------------------------------------------------------------------------------------------------------------

  @ReactMethod
  public void setHTPermission() 
  {
    hotspot.setPermissions();
  }

  @ReactMethod
  public void isHTEnabled(Callback enabled, Callback disabled)
  {
    // Exactly one of the two callbacks is invoked, with no arguments.
    if(hotspot.isEnabled()){
      enabled.invoke();
    }
    else{
      disabled.invoke();
    }
  }

  @ReactMethod
  public void htEnable(ReadableMap info, Promise promise)
  {
    hotspot.enable(info, promise);
  }

  @ReactMethod
  public void htDisable(Promise promise)
  {
    hotspot.disable(promise);
  }

  @ReactMethod
  public void htRestart(ReadableMap info, Promise promise)
  {
    hotspot.restart(info, promise);
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Wifi communication functions
  //------------------------------------------------------------------------------------------------------------------------
  
  @ReactMethod
  public void isWifiEnabled(Callback enabled, Callback disabled)
  {
    if(wifi.isEnabled()){
      enabled.invoke();
    }
    else{
      disabled.invoke();
    }
  }

  @ReactMethod
  public void wifiEnable(Promise promise)
  {
    wifi.enable(promise);
  }

  @ReactMethod
  public void wifiDisable(Promise promise)
  {
    wifi.disable(promise);
  }

  @ReactMethod
  public void getAllWifi(Promise promise)
  {
    wifi.getAllWifi(promise);
  }

  @ReactMethod
  public void getSpecificWifi(ReadableMap data, Promise promise)
  {
    // Only the "ssid" key is read from the map.
    wifi.getSpecificWifi(data.getString("ssid"), promise);
  }

  @ReactMethod
  public void wifiConnect(ReadableMap data, Promise promise)
  {
    // Reads the map keys "ssid" and "password".
    wifi.connect(data.getString("ssid"), data.getString("password"), promise);
  }

  @ReactMethod
  public void wifiDisconnect(Callback success, Callback error)
  {
    // disconnect's boolean picks which callback runs.
    if(wifi.disconnect()){
      success.invoke();
    }
    else{
      error.invoke();
    }
  }

  @ReactMethod
  public void rescanWifi(Promise promise)
  {
    wifi.rescanWifi(promise);
  }

  @ReactMethod
  public void rescanSpecificWifi(ReadableMap data, Promise promise)
  {
    // Same rescan as above, but for the given SSID.
    wifi.rescanWifi(data.getString("ssid"), promise);
  }

  @ReactMethod
  public void getServerAddress(Callback ip)
  {
    String serverIP = wifi.getServerAddress();
    ip.invoke(serverIP);
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Location
  //------------------------------------------------------------------------------------------------------------------------

  @ReactMethod
  public void setLocationOn(ReadableMap params, Promise promise)
  {
    // Without an activity, params or promise it returns at once, leaving the stored promise and
    // client unchanged.
    if (getCurrentActivity() == null || params == null || promise == null) {
      return;
    }

    this.promise = promise;

    // The earlier call's client is let go. The new one is built against the current activity,
    // which must exist for the settings dialog shown later.
    if (googleApiClient != null) {
      googleApiClient.disconnect();
    }
    googleApiClient = new GoogleApiClient.Builder(getCurrentActivity())
      .addApi(LocationServices.API)
      .addConnectionCallbacks(this)
      .addOnConnectionFailedListener(this)
      .build();

    // Connecting is asynchronous: onConnected or onConnectionFailed follows later.
    googleApiClient.connect();
    locationRequest = LocationRequest.create();
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    // Example: {interval: 2000} gives an interval of 2000 ms and the default fastest interval of
    // 5000 ms.
    locationRequest.setInterval(params.hasKey(LOCATION_INTERVAL_DURATION_PARAMS_KEY) ? params.getInt(LOCATION_INTERVAL_DURATION_PARAMS_KEY) : DEFAULT_INTERVAL_DURATION);
    locationRequest.setFastestInterval(params.hasKey(LOCATION_FAST_INTERVAL_DURATION_PARAMS_KEY) ? params.getInt(LOCATION_FAST_INTERVAL_DURATION_PARAMS_KEY) : DEFAULT_FAST_INTERVAL_DURATION);
  }

  //------------------------------------------------------------------------------------------------------------------------
  // Bluetooth/beacon communication function
  //------------------------------------------------------------------------------------------------------------------------

  @ReactMethod
  public void isBleEnabled(Callback enabled, Callback disabled)
  {
    if(bluetooth.isEnabled())
    {
      enabled.invoke();
    }
    else
    {
      disabled.invoke();
    }
  }

  @ReactMethod
  public void isBleSupported(Callback supported, Callback error)
  {
    if(bluetooth.isBleSupported())
    {
      supported.invoke();
    }
    else
    {
      error.invoke();
    }
  }

  @ReactMethod
  public void isBeaconSupported(Callback supported, Callback error)
  {
    if(bluetooth.isBeaconSupported())
    {
      supported.invoke();
    }
    else
    {
      error.invoke();
    }
  }

  @ReactMethod
  public void bleEnable(Promise promise)
  {
    bluetooth.enable(promise);
  }

  @ReactMethod
  public void bleDisable(Promise promise)
  {
    bluetooth.disable(promise);
  }

  @ReactMethod
  public void bleAdvertise(ReadableMap data, Promise promise)
  {
    // The "message" key becomes the text that is advertised.
    String message = data.getString("message");
    bluetooth.advertise(message, promise);
  }

  @ReactMethod
  public void bleStopAdvertise(Callback success)
  {
    bluetooth.stopAdvertise(success);
  }

  @ReactMethod
  public void bleFindBeacon(Promise promise)
  {
    // Results come back through the promise and also as onBeaconFound or onError events.
    bluetooth.findBeacons(promise);
  }
}
