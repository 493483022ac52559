/*
 * Drives setLocationOn through Phone. With location on, the call resolves at once; with location
 * off, it starts the location settings screen for a result and settles when the module's host sees
 * that result. A missing GPS feature or a removed Play services package makes it reject straight
 * away, each with its own ERR01 message.
 */
package com.calvezo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class LocationTest
{
	private static final String LOCATION_ON = "setLocationOn {\"interval\":2000,\"fastInterval\":1000}";
	/**
	 * Request code the module is expected to pass to startActivityForResult.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 0x64;

	private final Phone phone = new Phone();

	@Test
	public void setLocationOnResolvesAtOnceWhenLocationIsOn() throws Exception
	{
		assertEquals(List.of("resolve: already-enabled"), phone.run(LOCATION_ON));
	}

	@Test
	public void setLocationOnOpensTheLocationSettingsAndResolvesWhenTheUserTurnsItOn() throws Exception
	{
		// Turns location off so the module has to ask the user.
		shadowOf(phone.application.getSystemService(LocationManager.class)).setLocationEnabled(false);

		// Nothing settles until an activity result arrives.
		assertEquals(List.of(), phone.run(LOCATION_ON));
		IntentForResult screen = shadowOf(phone.activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, screen.intent.getAction());
		assertEquals(REQUEST_CHECK_SETTINGS, screen.requestCode);

		// Another request's result settles nothing.
		phone.context.onActivityResult(phone.activity, REQUEST_CHECK_SETTINGS + 1, Activity.RESULT_OK, null);
		assertEquals(List.of(), phone.settle());
		phone.context.onActivityResult(phone.activity, REQUEST_CHECK_SETTINGS, Activity.RESULT_OK, null);
		assertEquals(List.of("resolve: enabled"), phone.settle());
	}

	@Test
	public void setLocationOnRejectsWhenTheUserLeavesLocationOff() throws Exception
	{
		shadowOf(phone.application.getSystemService(LocationManager.class)).setLocationEnabled(false);

		phone.run(LOCATION_ON);
		// A cancelled result, with location still off, rejects with code ERR00.
		phone.context.onActivityResult(phone.activity, REQUEST_CHECK_SETTINGS, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("reject: ERR00 denied"), phone.settle());
	}

	@Test
	public void setLocationOnRejectsOnAPhoneWithoutGps() throws Exception
	{
		// Phone declared the GPS feature; removing it makes the call reject within run itself.
		shadowOf(phone.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
		assertEquals(List.of("reject: ERR01 Settings change unavailable"), phone.run(LOCATION_ON));
	}

	@Test
	public void setLocationOnRejectsOnAPhoneWithoutPlayServices() throws Exception
	{
		// Phone installs this package; removing it gives a different ERR01 message than the
		// missing GPS case.
		shadowOf(phone.application.getPackageManager()).removePackage("com.google.android.gms");
		assertEquals(List.of("reject: ERR01 Play services unavailable"), phone.run(LOCATION_ON));
	}
}
