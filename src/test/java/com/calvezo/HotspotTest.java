/*
 * Drives the module's hotspot calls through Phone and inspects the WifiApManager the module holds,
 * reached by reflection through its hotspot field. Opening and restarting are expected to resolve
 * with an IPv4 address of the machine running the test. Disabling hands back the configuration
 * that was in place before opening. Other cases cover the write-settings permission screen, a
 * reported failure, and which receivers remain after the host is destroyed.
 */
package com.calvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Process;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyMap;

import info.whitebyte.hotspotmanager.WifiApManager;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotspotTest
{
	/**
	 * The hotspot state action as a literal; receivers registered for it are looked up and called
	 * by hand below.
	 */
	private static final String AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";
	private static final String OPEN = "htEnable {\"ssid\":\"phone\",\"password\":\"secret123\",\"hidden\":true}";

	private final Phone phone = new Phone();

	@Test
	public void isHTEnabledAnswersWithTheHotspotState() throws Exception
	{
		// The hotspot starts closed, so the query takes its second callback.
		assertEquals(List.of("callback 2: []"), phone.run("isHTEnabled"));
		phone.run(OPEN);
		assertEquals(List.of("callback 1: []"), phone.run("isHTEnabled"));
	}

	@Test
	public void setHTPermissionOpensTheWriteSettingsScreenForTheApp() throws Exception
	{
		AppOpsManager appOps = phone.application.getSystemService(AppOpsManager.class);
		// An errored WRITE_SETTINGS app-op means the app may not change system settings, so
		// setHTPermission has to send the user to that screen.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.calvezo", AppOpsManager.MODE_ERRORED);

		phone.run("setHTPermission");
		Intent screen = shadowOf(phone.application).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.getAction());
		assertEquals("package:com.calvezo", screen.getDataString());
	}

	@Test
	public void htEnableOpensTheHotspotAndResolvesWithAnAddressOfThisMachine() throws Exception
	{
		assertResolvesWithAnAddressOfThisMachine(phone.run(OPEN));
		WifiConfiguration config = accessPoint().getWifiApConfiguration();
		assertEquals("phone", config.SSID);
		assertEquals("secret123", config.preSharedKey);
		assertTrue(config.hiddenSSID);
	}

	@Test
	public void htEnableRejectsWhenThePhoneReportsTheHotspotFailed() throws Exception
	{
		((ShareableModule) phone.module).htEnable(JavaOnlyMap.of("ssid", "phone", "password", "secret123", "hidden", false), phone.new Settlement());
		// The failure reaches the waiting receiver at once, ahead of the queued "enabled" broadcast,
		// which the looper is not run to deliver.
		for (BroadcastReceiver waiting : shadowOf(phone.application).getReceiversForIntent(new Intent(AP_STATE_CHANGED)))
		{
			waiting.onReceive(phone.application, new Intent(AP_STATE_CHANGED).putExtra("wifi_state", 14));
		}

		// Read from out without settle, since settle would idle the looper and deliver the pending
		// broadcast.
		assertEquals(List.of("reject: Error Failed opening hotspot"), phone.out);
	}

	@Test
	public void htDisableHandsBackTheKeptConfigurationAndResolves() throws Exception
	{
		// Set before opening, so the assertion after disabling shows which configuration was
		// handed back.
		accessPoint().getWifiApConfiguration().SSID = "kept";
		phone.run(OPEN);

		assertEquals(List.of("resolve: Hotspot disabled"), phone.run("htDisable"));
		assertEquals("kept", accessPoint().getWifiApConfiguration().SSID);
		assertFalse(accessPoint().isWifiApEnabled());
	}

	@Test
	public void htRestartReopensTheHotspotWithTheNewSettings() throws Exception
	{
		phone.run(OPEN);

		assertResolvesWithAnAddressOfThisMachine(phone.run("htRestart {\"ssid\":\"other\",\"password\":\"secret456\",\"hidden\":false}"));
		assertTrue(accessPoint().isWifiApEnabled());
		assertEquals("other", accessPoint().getWifiApConfiguration().SSID);
		assertFalse(accessPoint().getWifiApConfiguration().hiddenSSID);

		// With write-settings denied again, the same restart is expected to reject.
		shadowOf(phone.application.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.calvezo", AppOpsManager.MODE_ERRORED);
		assertEquals(List.of("reject: Error Unable to restart hotspot"), phone.run("htRestart {\"ssid\":\"other\",\"password\":\"secret456\",\"hidden\":false}"));
	}

	@Test
	public void onHostDestroyUnregistersOnlyAWaitingHotspotReceiver() throws Exception
	{
		phone.run(OPEN);
		// Once the open has settled, destroying the host produces nothing for the JS side.
		phone.context.onHostDestroy();
		assertEquals(List.of(), phone.settle());

		// A disable still waiting for its broadcast, while the hotspot already reports off.
		((ShareableModule) phone.module).htDisable(phone.new Settlement());
		phone.context.onHostDestroy();
		assertTrue(shadowOf(phone.application).getReceiversForIntent(new Intent(AP_STATE_CHANGED)).isEmpty());
	}

	private WifiApManager accessPoint() throws Exception
	{
		// Reads phone.module's private hotspot field, then that object's private wifi field.
		return (WifiApManager) field(field(phone.module, "hotspot"), "wifi");
	}

	/**
	 * getDeclaredField searches only the owner's own class, so a field inherited from a superclass
	 * throws NoSuchFieldException.
	 */
	private static Object field(Object owner, String name) throws Exception
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Expects exactly one answer: a resolve whose text after the prefix is among the IPv4
	 * addresses of this machine's network interfaces.
	 */
	private static void assertResolvesWithAnAddressOfThisMachine(List<String> answers) throws Exception
	{
		assertEquals(1, answers.size());
		String ip = answers.get(0).substring("resolve: ".length());
		List<String> addresses = new ArrayList<>();
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
			{
				if (address instanceof Inet4Address)
				{
					addresses.add(address.getHostAddress());
				}
			}
		}
		assertTrue(ip + " is not an IPv4 address of this machine", addresses.contains(ip));
	}
}
