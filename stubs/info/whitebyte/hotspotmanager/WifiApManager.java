/*
 * Stand-in for the WifiApManager hotspot helper, which no package registry serves. It drives no
 * radio: it keeps the access point's configuration and state itself and sends the
 * WIFI_AP_STATE_CHANGED broadcast that the system sends when a hotspot opens or closes.
 */
package info.whitebyte.hotspotmanager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.provider.Settings;

public class WifiApManager {
	private static final int WIFI_AP_STATE_DISABLED = 11;
	private static final int WIFI_AP_STATE_ENABLED = 13;

	private final Context context;
	private WifiConfiguration configuration = new WifiConfiguration();
	private boolean enabled;

	public WifiApManager(Context context) {
		this.context = context;
	}

	/**
	 * Opens the system screen where the user lets this app write settings, when it may not yet
	 * or when forced.
	 */
	public void showWritePermissionSettings(boolean force) {
		if (force || !Settings.System.canWrite(context)) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public boolean isWifiApEnabled() {
		// Gives only the flag kept by setWifiApEnabled, never the radio's real state, which the
		// real helper reads from the system.
		return enabled;
	}

	public WifiConfiguration getWifiApConfiguration() {
		return configuration;
	}

	public boolean setWifiApConfiguration(WifiConfiguration wifiConfig) {
		// Always true here; the configuration is only kept in this object and never reaches the
		// system.
		configuration = wifiConfig;
		return true;
	}

	/**
	 * Opens or closes the access point, with wifiConfig when it is given, and reports the new state.
	 * Like the phone, it refuses an app that may not write system settings.
	 */
	public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
		if (!Settings.System.canWrite(context)) {
			return false;
		}
		if (wifiConfig != null) {
			configuration = wifiConfig;
		}
		this.enabled = enabled;
		context.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED")
				.putExtra("wifi_state", enabled ? WIFI_AP_STATE_ENABLED : WIFI_AP_STATE_DISABLED));
		return true;
	}
}
