/*
 * Drives the module's Bluetooth LE calls through Phone and checks what reaches the JS side.
 * Support and state queries answer through two callbacks: the first for yes, the second for no.
 * Enable and disable settle only on the matching adapter-state broadcast, or at once when the
 * adapter is already in that state. Advertising and scanning are checked against Robolectric's LE
 * advertiser and AltBeacon's BeaconManager, with hear feeding a captured advertisement back to the
 * scanner.
 */
package com.calvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest
{
	/**
	 * Prefix of a Phone broadcast line; the tests append a state value and the closing brace,
	 * giving for example a state extra of BluetoothAdapter.STATE_ON.
	 */
	private static final String STATE = "broadcast " + BluetoothAdapter.ACTION_STATE_CHANGED + " {\"" + BluetoothAdapter.EXTRA_STATE + "\":";

	private final Phone phone = new Phone();
	private final BluetoothAdapter adapter = phone.application.getSystemService(BluetoothManager.class).getAdapter();

	@Test
	public void supportAndStateCallTheMatchingCallback() throws Exception
	{
		assertEquals(List.of("callback 1: []"), phone.run("isBleSupported"));
		assertEquals(List.of("callback 1: []"), phone.run("isBeaconSupported"));
		assertEquals(List.of("callback 2: []"), phone.run("isBleEnabled"));

		// Robolectric's adapter starts off; enabling it moves isBleEnabled to the first callback.
		adapter.enable();
		assertEquals(List.of("callback 1: []"), phone.run("isBleEnabled"));
		// Without the LE feature, both support queries take the failure callback.
		shadowOf(phone.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertEquals(List.of("callback 2: []"), phone.run("isBleSupported"));
		assertEquals(List.of("callback 2: []"), phone.run("isBeaconSupported"));
	}

	@Test
	public void bleEnableAndDisableSettleOnTheStateThePhoneReports() throws Exception
	{
		// The request alone settles nothing; a STATE_OFF broadcast is skipped and only STATE_ON
		// resolves.
		assertEquals(List.of(), phone.run("bleEnable"));
		assertEquals(List.of(), phone.run(STATE + BluetoothAdapter.STATE_OFF + "}"));
		assertEquals(List.of("resolve: Bluetooth enabled"), phone.run(STATE + BluetoothAdapter.STATE_ON + "}"));

		assertEquals(List.of(), phone.run("bleDisable"));
		assertEquals(List.of(), phone.run(STATE + BluetoothAdapter.STATE_ON + "}"));
		assertEquals(List.of("resolve: Bluetooth Disabled"), phone.run(STATE + BluetoothAdapter.STATE_OFF + "}"));
		// Already off, then already on: no broadcast will come.
		assertEquals(List.of("resolve: Bluetooth Disabled"), phone.run("bleDisable"));
		adapter.enable();
		assertEquals(List.of("resolve: Bluetooth enabled"), phone.run("bleEnable"));
	}

	@Test
	public void bleAdvertiseStartsTheBeaconAndBleStopAdvertiseStopsIt() throws Exception
	{
		assertEquals(List.of("resolve: Beacon advertised"), phone.run("bleAdvertise {\"message\":\"hi\"}"));
		assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
		assertEquals(List.of("callback 1: []"), phone.run("bleStopAdvertise"));
		assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
	}

	@Test
	public void bleFindBeaconEmitsTheTextOfTheAdvertisedBeaconAndStops() throws Exception
	{
		phone.run("bleAdvertise {\"message\":\"hello\"}");
		SparseArray<byte[]> advertised = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getManufacturerSpecificData();
		byte[] other = advertised.valueAt(0).clone();
		// A copy with one bit changed in its third byte, which the test expects to produce no
		// event.
		other[2] ^= 1;

		assertEquals(List.of("resolve: Scan started"), phone.run("bleFindBeacon"));
		BeaconManager beaconManager = BeaconManager.getInstanceForApplication(phone.context);
		assertEquals(List.of(), hear(beaconManager, advertised.keyAt(0), other));
		assertEquals(List.of("event onBeaconFound: {message=hello}"), hear(beaconManager, advertised.keyAt(0), advertised.valueAt(0)));
		// Finding the beacon also leaves no consumer bound to the BeaconManager.
		assertFalse(beaconManager.isAnyConsumerBound());
	}

	/**
	 * The radio picks up a manufacturer advertisement; AltBeacon parses it and ranges the beacon.
	 */
	private List<String> hear(BeaconManager beaconManager, int manufacturer, byte[] data)
	{
		// Builds one manufacturer-specific AD structure: a length byte counting everything after
		// itself, type 0xff, the 16-bit manufacturer id low byte first, then the data. For 5 data
		// bytes the record is 9 bytes long and starts with 8.
		byte[] scanRecord = new byte[data.length + 4];
		scanRecord[0] = (byte) (data.length + 3);
		scanRecord[1] = (byte) 0xff;
		scanRecord[2] = (byte) manufacturer;
		scanRecord[3] = (byte) (manufacturer >> 8);
		System.arraycopy(data, 0, scanRecord, 4, data.length);
		// The RSSI and device address are arbitrary; only the parser's reading of the bytes
		// matters here.
		Beacon beacon = beaconManager.getBeaconParsers().get(0).fromScanData(scanRecord, -60, adapter.getRemoteDevice("00:11:22:33:44:55"));
		for (RangeNotifier notifier : beaconManager.getRangingNotifiers())
		{
			notifier.didRangeBeaconsInRegion(List.of(beacon), new Region("all", null, null, null));
		}
		return phone.settle();
	}
}
