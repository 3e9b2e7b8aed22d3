/*
 * Checks how device records merge a change. updateFrom returns false when nothing differs, copies
 * the fields the change gives and keeps the id. It throws when the change would alter the model or
 * the user agent, and the old value is kept.
 */
package com.ibm.mfp.server.registration.external.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ibm.mfp.java.token.validator.data.MFPDeviceStatus;

public class DeviceModelUpdateTest {

	@Test
	public void mobileDeviceTakesGivenChangesAndKeepsItsModel() throws Exception {
		MobileDeviceData device = new MobileDeviceData("d1", "iPhone", "10.1");
		// A null id with the same model and OS counts as no change.
		assertFalse(device.updateFrom(new MobileDeviceData(null, "iPhone", "10.1")));

		// A null model leaves the model as it is; only the OS, display name and status change.
		MobileDeviceData change = new MobileDeviceData(null, null, "10.2");
		change.setDeviceDisplayName("Ann's phone");
		change.setDeviceStatus(MFPDeviceStatus.LOST);
		assertTrue(device.updateFrom(change));
		assertEquals("d1", device.getId());
		assertEquals("10.2", device.getOs());
		assertEquals("Ann's phone", device.getDeviceDisplayName());
		assertEquals(MFPDeviceStatus.LOST, device.getDeviceStatus());

		try {
			device.updateFrom(new MobileDeviceData("d1", "Galaxy", "10.2"));
			fail();
		} catch (Exception e) {
			assertEquals("attempt to change device model", e.getMessage());
		}
		// After the refusal the model is still iPhone.
		assertEquals("iPhone", device.getModel());
	}

	@Test
	public void webBrowserRefusesAnotherUserAgent() throws Exception {
		WebBrowserData browser = new WebBrowserData("Firefox/60");
		assertFalse(browser.updateFrom(new WebBrowserData("Firefox/60")));
		try {
			browser.updateFrom(new WebBrowserData("Chrome/70"));
			fail();
		} catch (Exception e) {
			assertEquals("attempt to change user agent", e.getMessage());
		}
		assertEquals("Firefox/60", browser.userAgent);
	}
}
