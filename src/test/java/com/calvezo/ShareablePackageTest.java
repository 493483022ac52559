/*
 * Checks, on a Phone's Host context, that the package creates exactly one native module named
 * shareable and no view managers.
 */
package com.calvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareablePackageTest
{
	@Test
	public void handsTheAppOneModuleNamedShareableAndNoViews()
	{
		// Phone already built its own module; this package instance is separate, so the lists
		// checked here are new ones.
		Phone phone = new Phone();
		ShareablePackage shareablePackage = new ShareablePackage();

		List<NativeModule> modules = shareablePackage.createNativeModules(phone.context);

		assertEquals(1, modules.size());
		assertEquals("shareable", modules.get(0).getName());
		assertTrue(shareablePackage.createViewManagers(phone.context).isEmpty());
	}
}
