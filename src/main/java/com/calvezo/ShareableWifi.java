/*
 * Answers the module's Wi-Fi calls through one WifiManager obtained from the application context.
 * Queries read the manager's current state and answer at once. Requests that the system completes
 * later register a receiver through register before making the platform call, so the broadcast
 * cannot arrive with nobody listening. When the call itself reports failure, that receiver is
 * taken off mContext and the promise is rejected. The rescan receiver settles through the two
 * scan-result readers, which shape each ScanResult with toMap.
 */
package com.calvezo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

/**
 * Wi-Fi side of the module over Android's WifiManager. A request that the system answers later
 * registers a receiver first, and that receiver settles the promise and unregisters itself.
 */
public class ShareableWifi {
	private ReactApplicationContext mContext;
	private WifiManager wifi;

	public ShareableWifi(ReactApplicationContext context)
	{
		wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mContext = context;
	}

	public boolean isEnabled()
	{
		return wifi.isWifiEnabled();
	}

	public void enable(Promise enable)
	{
		setEnabled(true, enable);
	}

	public void disable(Promise disable)
	{
		setEnabled(false, disable);
	}

	/**
	 * Reads the last completed scan without starting a new one; if there are no results, the
	 * promise resolves with an empty array.
	 */
	public void getAllWifi(Promise promise)
	{
		WritableArray networks = Arguments.createArray();
		for (ScanResult result : wifi.getScanResults())
		{
			networks.pushMap(toMap(result));
		}
		promise.resolve(networks);
	}

	public void getSpecificWifi(String ssid, Promise promise)
	{
		for (ScanResult result : wifi.getScanResults())
		{
			// The match is exact and case-sensitive; among access points sharing an SSID, the
			// first one in the list wins.
			if (result.SSID.equals(ssid))
			{
				promise.resolve(toMap(result));
				return;
			}
		}
		promise.reject("Error", "Wifi " + ssid + " not found");
	}

	public void connect(final String ssid, String password, final Promise promise)
	{
		// WifiConfiguration wants the SSID and passphrase in double quotes, so home becomes
		// "home"; the network is always added as WPA-PSK.
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = quoted(ssid);
		config.preSharedKey = quoted(password);
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

		BroadcastReceiver connected = register(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// The broadcast fires for any network, so the joined SSID, which getSSID reports
				// quoted, is compared with the wanted one; joining another network leaves the
				// promise waiting.
				if (info != null && info.isConnected() && quoted(ssid).equals(wifi.getConnectionInfo().getSSID()))
				{
					// Unregistering before resolving keeps later connection broadcasts from
					// settling the same promise again.
					context.unregisterReceiver(this);
					promise.resolve("Connected to " + ssid);
				}
			}
		}, WifiManager.NETWORK_STATE_CHANGED_ACTION);

		int networkId = wifi.addNetwork(config);
		// addNetwork gives -1 when the configuration is refused; in that case, or when enabling
		// fails, no connection is coming, so the receiver is dropped here.
		if (networkId == -1 || !wifi.enableNetwork(networkId, true))
		{
			mContext.unregisterReceiver(connected);
			promise.reject("Error", "Unable to connect to " + ssid);
		}
	}

	public boolean disconnect()
	{
		return wifi.disconnect();
	}

	public void rescanWifi(Promise promise)
	{
		rescanWifi(null, promise);
	}

	/**
	 * Settles as getSpecificWifi for ssid, or as getAllWifi when ssid is null, once the scan ends.
	 */
	public void rescanWifi(final String ssid, final Promise promise)
	{
		BroadcastReceiver scanned = register(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Removed first, so only the first scan-results broadcast settles the promise; the
				// results are then read from the manager, not from the intent.
				context.unregisterReceiver(this);
				if (ssid == null)
				{
					getAllWifi(promise);
				}
				else
				{
					getSpecificWifi(ssid, promise);
				}
			}
		}, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

		// A false return means this request's scan did not start, so nothing should keep waiting
		// for it.
		if (!wifi.startScan())
		{
			mContext.unregisterReceiver(scanned);
			promise.reject("Error", "Unable to start scan");
		}
	}

	/**
	 * On a hotspot this is the phone that opened it.
	 */
	public String getServerAddress()
	{
		return Formatter.formatIpAddress(wifi.getDhcpInfo().serverAddress);
	}

	//------------------------------------------------------------------------------------------------------------------------
	// Standard helper functions
	//------------------------------------------------------------------------------------------------------------------------

	private void setEnabled(final boolean enabled, final Promise promise)
	{
		// Intermediate states such as WIFI_STATE_ENABLING are ignored; only a broadcast reporting
		// this exact target state resolves.
		final int wanted = enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;
		BroadcastReceiver states = register(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == wanted)
				{
					context.unregisterReceiver(this);
					promise.resolve(enabled ? "Wifi enabled" : "Wifi disabled");
				}
			}
		}, WifiManager.WIFI_STATE_CHANGED_ACTION);

		// A false return means the change was refused, so no matching broadcast is awaited.
		if (!wifi.setWifiEnabled(enabled))
		{
			mContext.unregisterReceiver(states);
			promise.reject("Error", enabled ? "Unable to enable wifi" : "Unable to disable wifi");
		}
	}

	private BroadcastReceiver register(BroadcastReceiver receiver, String action)
	{
		mContext.registerReceiver(receiver, new IntentFilter(action));
		return receiver;
	}

	private WritableMap toMap(ScanResult result)
	{
		WritableMap network = Arguments.createMap();
		network.putString("ssid", result.SSID);
		network.putString("bssid", result.BSSID);
		network.putInt("level", result.level);
		return network;
	}

	private static String quoted(String text)
	{
		return "\"" + text + "\"";
	}
}
