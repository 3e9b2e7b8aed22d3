/*
 * Registers three devices for one application once per class. It then checks that filter strings
 * select, count and reject devices, and that notification targets resolve through the same store.
 * The expected results show the filter rules: terms in one string separated by commas are ORed,
 * separate strings are ANDed, == matches a whole value and =@ matches part of it.
 */
package com.ibm.mfp.push.server.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.beans.NotificationDevice;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.database.PushDBHelper;
import com.ibm.mfp.push.server.database.PushDBType;
import com.ibm.mfp.push.server.entities.PushDevice;
import com.ibm.mfp.push.server.result.filter.PushWorksFilterException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.persistence.Persistence;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The device store and its filters, through PushServiceImpl on an in-memory Derby database built
 * by OpenJPA from the enhanced entities.
 */
public class DeviceFilterDerbyTest {
	private static final String APP = "filterApp";
	private static PushServiceImpl service;

	@BeforeClass
	public static void startService() {
		// A named in-memory Derby database, created on the first connection.
		String url = "jdbc:derby:memory:pushFilterTest;create=true";
		Properties jpa = PushDBHelper.fromProperties(url, "push", "push", "true", null);
		// The dictionary comes from the same URL, so the JPA settings match the Derby type that
		// also names the persistence unit below.
		jpa.setProperty("openjpa.jdbc.DBDictionary", PushDBHelper.getDBType(url).dictionary);
		service = new PushServiceImpl();
		service.setConfigProperties(new Properties());
		service.setEntityManagerFactory(Persistence.createEntityManagerFactory("PushPU-" + PushDBType.DERBY.protocol, jpa));
		// Configuration and the entity manager factory must be set before init, and the
		// application must exist before any device is registered to it.
		service.init();
		service.createApplication(APP);
		// The data is chosen for the filter cases: d1 and d3 share platform G, alice and alicia
		// share the text ali, and o'brien contains a quote character.
		register("d1", "alice", Platform.G, "tok1");
		register("d2", "alicia", Platform.A, "tok2");
		register("d3", "o'brien", Platform.G, "tok3");
	}

	@AfterClass
	public static void stopService() {
		service.destroy();
	}

	private static void register(String deviceId, String userId, Platform platform, String token) {
		PushDevice device = new PushDevice();
		device.setDeviceId(deviceId);
		device.setUserId(userId);
		device.setPlatform(platform);
		device.setToken(token);
		device.setApplicationId(APP);
		assertEquals(true, service.registerDevice(APP, device, true, false, false));
	}

	private static List<String> deviceIds(String... filters) {
		List<String> ids = new ArrayList<String>();
		for (PushDevice device : service.getDevices(APP, 0, 0, Arrays.asList(filters))) {
			ids.add(device.getDeviceId());
		}
		// Sorting makes the assertions independent of the order in which the store returns rows.
		Collections.sort(ids);
		return ids;
	}

	@Test
	public void filtersSelectDevices() {
		assertEquals(Arrays.asList("d1", "d3"), deviceIds("platform==G"));
		assertEquals(Arrays.asList("d1", "d2"), deviceIds("userId=@ali"));
		// A comma inside one string means OR: platform A or G covers all three devices.
		assertEquals(Arrays.asList("d1", "d2", "d3"), deviceIds("platform==A,platform==G"));
		// Separate strings are ANDed: only d1 both matches ali and is on platform G.
		assertEquals(Arrays.asList("d1"), deviceIds("userId=@ali", "platform==G"));
		// A quote in the value has to match literally rather than break the query.
		assertEquals(Arrays.asList("d3"), deviceIds("userId==o'brien"));
		assertEquals(Long.valueOf(2), service.getDevicesCount(APP, Arrays.asList("platform==G")));
		// A null filter list counts every device of the application.
		assertEquals(Long.valueOf(3), service.getDevicesCount(APP, null));
	}

	@Test
	public void badFiltersAreRejected() {
		// The cases are a term with no operator, an unknown field, an unknown platform value and a
		// part-match operator on platform. Each must throw; otherwise fail reports the filter that
		// got through.
		for (String filter : new String[] { "platform", "colour==red", "platform==X", "platform=@G" }) {
			try {
				service.getDevices(APP, 0, 0, Arrays.asList(filter));
				fail(filter);
			} catch (PushWorksFilterException e) {
				// answered with 400 by the REST layer
			}
		}
	}

	@Test
	public void notificationTargetsComeFromTheDeviceQueries() throws Exception {
		Message byDevice = new Message(JSONObject.parse(
				"{\"message\":{\"alert\":\"hi\"},\"target\":{\"deviceIds\":[\"d2\",\"d3\"]}}"));
		// Targeting by device ids; the assertions expect the order d2 then d3, so the first entry
		// has tok2 and the second has platform G.
		List<NotificationDevice> devices = service.getNotificationDevices(APP, byDevice);
		assertEquals(2, devices.size());
		assertEquals("tok2", devices.get(0).getToken());
		assertEquals(Platform.G, devices.get(1).getPlatform());

		Message byPlatform = new Message(JSONObject.parse(
				"{\"message\":{\"alert\":\"hi\"},\"target\":{\"platforms\":[\"A\"]}}"));
		// Targeting platform A resolves only to d2.
		assertEquals(1, service.getNotificationDevices(APP, byPlatform).size());
	}
}
