/*
 * Checks that DeviceGroupsDB keeps a device's group and name through a reload from the
 * "device_groups" shared preferences. A scan gives an unknown device group "S", a group picked by
 * hand replaces it, and a later scan or a null name changes neither.
 */
package br.com.talvenix.emv650config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceGroupsDBTest {

	@Test
	public void devicesKeepTheirGroupAndNameAcrossALoad() {
		DeviceGroupsDB db = DeviceGroupsDB.getInstance();
		db.load(RuntimeEnvironment.getApplication());
		// Group indexes after a load: "S" is 0, "B" is 2, and an unknown name gives -1.
		assertEquals(0, db.getGroupIndex("S"));
		assertEquals(2, db.getGroupIndex("B"));
		assertEquals(-1, db.getGroupIndex("Z"));
		assertNull(DeviceGroupsDB.getDeviceGroupName("00:00:00:00:00:09"));

		db.addDeviceFromScan(new DeviceItem("00:00:00:00:00:09", "EMV650 One"), 1);
		assertEquals("S", DeviceGroupsDB.getDeviceGroupName("00:00:00:00:00:09"));
		// Picking "B" by hand overrides the "S" that the scan assigned; the scan that follows
		// leaves it as "B".
		db.addDevice(new DeviceItem("00:00:00:00:00:09", null), "B");
		db.addDeviceFromScan(new DeviceItem("00:00:00:00:00:09", null), 1);
		db.incrementConnection("00:00:00:00:00:09");

		// Reloading rebuilds the groups from preferences, so this assertion shows that the stored
		// record, not only memory, holds "B".
		db.load(RuntimeEnvironment.getApplication());
		assertEquals("B", DeviceGroupsDB.getDeviceGroupName("00:00:00:00:00:09"));
		// The stored record is newline-separated: the group, two counters, and the name from the
		// first scan, which later null names did not overwrite.
		assertEquals("B\n2\n1\nEMV650 One", RuntimeEnvironment.getApplication()
				.getSharedPreferences("device_groups", 0).getString("00:00:00:00:00:09", null));
	}
}
