/*
 * Drives the module's Wi-Fi calls through Phone against Robolectric's WifiManager and checks what
 * reaches the JS side. State changes and connections settle only when a test sends the broadcast
 * the phone would, via STATE, SCANNED or connectTo. Each test therefore also checks that unrelated
 * or repeated broadcasts settle nothing. network builds scan results, and HOME and CAFE are the
 * maps these are expected to become.
 */
package com.calvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class WifiTest
{
	private static final String STATE = "broadcast " + WifiManager.WIFI_STATE_CHANGED_ACTION + " ";
	private static final String SCANNED = "broadcast " + WifiManager.SCAN_RESULTS_AVAILABLE_ACTION;
	/**
	 * JavaOnlyMap's text form: level prints as -40.0, and the keys follow the map's own order
	 * rather than the order in which toMap put them.
	 */
	private static final String HOME = "{level=-40.0, bssid=00:11:22:33:44:55, ssid=home}";
	private static final String CAFE = "{level=-70.0, bssid=66:77:88:99:aa:bb, ssid=cafe}";

	private final Phone phone = new Phone();
	private final WifiManager wifiManager = phone.application.getSystemService(WifiManager.class);
	private final ShadowWifiManager wifi = shadowOf(wifiManager);

	@Test
	public void isWifiEnabledAnswersWithTheWifiState() throws Exception
	{
		assertEquals(List.of("callback 1: []"), phone.run("isWifiEnabled"));
		wifiManager.setWifiEnabled(false);
		assertEquals(List.of("callback 2: []"), phone.run("isWifiEnabled"));
	}

	@Test
	public void wifiEnableAndDisableSettleOnTheStateThePhoneReports() throws Exception
	{
		wifiManager.setWifiEnabled(false);

		// Robolectric switches Wi-Fi on immediately but sends no state broadcast, so the promise
		// waits.
		assertEquals(List.of(), phone.run("wifiEnable"));
		assertTrue(wifiManager.isWifiEnabled());
		// Extras 2, 3 and 1 are WifiManager's ENABLING, ENABLED and DISABLED states; only the
		// state the request wants resolves it.
		assertEquals(List.of(), phone.run(STATE + "{\"wifi_state\":2}"));
		assertEquals(List.of("resolve: Wifi enabled"), phone.run(STATE + "{\"wifi_state\":3}"));

		assertEquals(List.of(), phone.run("wifiDisable"));
		assertFalse(wifiManager.isWifiEnabled());
		assertEquals(List.of(), phone.run(STATE + "{\"wifi_state\":3}"));
		assertEquals(List.of("resolve: Wifi disabled"), phone.run(STATE + "{\"wifi_state\":1}"));
		// A repeated DISABLED after resolving settles nothing, since the receiver removed itself.
		assertEquals(List.of(), phone.run(STATE + "{\"wifi_state\":1}"));
	}

	@Test
	public void wifiEnableRejectsWhenThePhoneRefuses() throws Exception
	{
		wifiManager.setWifiEnabled(false);
		// Makes setWifiEnabled return false, which the module turns into an immediate reject.
		wifi.setWifiModifiable(false);
		assertEquals(List.of("reject: Error Unable to enable wifi"), phone.run("wifiEnable"));
		// The receiver was removed on rejection, so a later ENABLED broadcast settles nothing.
		assertEquals(List.of(), phone.run(STATE + "{\"wifi_state\":3}"));
	}

	@Test
	public void getAllWifiAndRescanWifiListTheScannedNetworks() throws Exception
	{
		wifi.setScanResults(List.of(network("home", "00:11:22:33:44:55", -40), network("cafe", "66:77:88:99:aa:bb", -70)));
		assertEquals(List.of("resolve: [" + HOME + ", " + CAFE + "]"), phone.run("getAllWifi"));

		// The phone reports the end of the scan that rescanWifi starts.
		wifi.setScanResults(List.of(network("cafe", "66:77:88:99:aa:bb", -70)));
		// Resolves within the same run, so the scan broadcast is delivered while settle idles the
		// looper; a later one finds no receiver.
		assertEquals(List.of("resolve: [" + CAFE + "]"), phone.run("rescanWifi"));
		assertEquals(List.of(), phone.run(SCANNED));
	}

	@Test
	public void rescanWifiRejectsWhenTheScanCannotStart() throws Exception
	{
		wifi.setStartScanSucceeds(false);
		assertEquals(List.of("reject: Error Unable to start scan"), phone.run("rescanWifi"));
		assertEquals(List.of(), phone.run(SCANNED));
	}

	@Test
	public void getSpecificWifiAndRescanSpecificWifiFindOneNetwork() throws Exception
	{
		wifi.setScanResults(List.of(network("home", "00:11:22:33:44:55", -40)));
		assertEquals(List.of("resolve: " + HOME), phone.run("getSpecificWifi {\"ssid\":\"home\"}"));
		assertEquals(List.of("reject: Error Wifi cafe not found"), phone.run("getSpecificWifi {\"ssid\":\"cafe\"}"));

		wifi.setScanResults(List.of(network("home", "00:11:22:33:44:55", -40), network("cafe", "66:77:88:99:aa:bb", -70)));
		assertEquals(List.of("resolve: " + CAFE), phone.run("rescanSpecificWifi {\"ssid\":\"cafe\"}"));
	}

	@Test
	public void wifiConnectJoinsTheNetworkAndWifiDisconnectLeavesIt() throws Exception
	{
		assertEquals(List.of(), phone.run("wifiConnect {\"ssid\":\"home\",\"password\":\"secret123\"}"));
		// The id that addNetwork returned, which the shadow recorded when the module enabled that
		// network.
		int networkId = wifi.getLastEnabledNetwork().first;
		WifiConfiguration added = wifi.getWifiConfiguration(networkId);
		assertEquals("\"home\"", added.SSID);
		assertEquals("\"secret123\"", added.preSharedKey);
		assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

		// Connected to another network first, then to this one.
		assertEquals(List.of(), connectTo("cafe"));
		assertEquals(List.of("resolve: Connected to home"), connectTo("home"));

		// ShadowWifi's disconnect returns true, and the answer comes on the first callback.
		assertEquals(List.of("callback 1: []"), phone.run("wifiDisconnect"));
	}

	@Test
	public void wifiConnectRejectsANetworkThatCannotBeAdded() throws Exception
	{
		// Makes addNetwork fail, so the module rejects and removes its receiver; a later
		// connection to home settles nothing.
		wifi.setAddNetworkFailure();
		assertEquals(List.of("reject: Error Unable to connect to home"), phone.run("wifiConnect {\"ssid\":\"home\",\"password\":\"secret123\"}"));
		assertEquals(List.of(), connectTo("home"));
	}

	@Test
	public void getServerAddressGivesTheDhcpServerAsDottedText() throws Exception
	{
		DhcpInfo dhcp = new DhcpInfo();
		// formatIpAddress reads the int low byte first, so 0xC0, 0xA8, 0x2B and 0x01 give 192,
		// 168, 43 and 1.
		dhcp.serverAddress = 0x012BA8C0;
		wifi.setDhcpInfo(dhcp);
		assertEquals(List.of("callback 1: [192.168.43.1]"), phone.run("getServerAddress"));
	}

	private static ScanResult network(String ssid, String bssid, int level)
	{
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = bssid;
		result.level = level;
		return result;
	}

	/**
	 * The phone joins ssid and reports it, as its system does.
	 */
	private List<String> connectTo(String ssid)
	{
		WifiInfo info = ShadowWifiInfo.newInstance();
		// WifiInfo.getSSID hands the name back quoted, which is the form connect compares against
		// quoted(ssid).
		shadowOf(info).setSSID(ssid);
		wifi.setConnectionInfo(info);
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Sent like the system's connected broadcast; settle delivers it to any waiting connect
		// receiver.
		phone.application.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
		return phone.settle();
	}
}
