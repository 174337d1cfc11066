/*
 * Checks the start screen, ChooseSensorActivity: it asks for the location permission with request
 * code 200 and starts discovery only once that is granted. It lists each matching device once,
 * starts a new discovery whenever one finishes, and lists other named devices when the filter is
 * off. It also records a sensor whose name arrives late and shows an about dialog. listed() joins
 * the list's items with ';' so that the content and the order can be compared in one string.
 */
package br.com.talvenix.emv650config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	private static String listed(ChooseSensorActivity chooser) {
		ListView list = (ListView) chooser.findViewById(R.id.listViewDevices);
		StringBuilder text = new StringBuilder();
		for (int index = 0; index < list.getAdapter().getCount(); index++) text.append(list.getAdapter().getItem(index)).append(';');
		return text.toString();
	}

	@Test
	public void scanAsksForLocationListsSensorsAndScansOn() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ChooseSensorActivity chooser = Robolectric.buildActivity(ChooseSensorActivity.class).setup().get();
		assertEquals(200, shadowOf(chooser).getLastRequestedPermission().requestCode);
		// Discovery must not start before the permission result comes in.
		assertFalse(adapter.isDiscovering());
		shadowOf(chooser.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		chooser.onRequestPermissionsResult(200, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(adapter.isDiscovering());

		PhoneStandIn.broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
		assertEquals("Scanning…", ((TextView) chooser.findViewById(R.id.textViewScanState)).getText().toString());
		BluetoothDevice sensor = PhoneStandIn.device("00:00:00:00:00:01", "EMV650 A");
		BluetoothDevice phone = PhoneStandIn.device("00:00:00:00:00:02", "Phone");
		PhoneStandIn.broadcast(BluetoothDevice.ACTION_FOUND, sensor);
		PhoneStandIn.broadcast(BluetoothDevice.ACTION_FOUND, phone);
		// The second report of the same sensor adds nothing, and the non-sensor "Phone" is
		// filtered out.
		PhoneStandIn.broadcast(BluetoothDevice.ACTION_FOUND, sensor);
		assertEquals("EMV650 A\n00:00:00:00:00:01;", listed(chooser));

		// each finished discovery starts another
		adapter.cancelDiscovery();
		PhoneStandIn.broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		assertEquals("Scan finished", ((TextView) chooser.findViewById(R.id.textViewScanState)).getText().toString());
		assertTrue(adapter.isDiscovering());

		// with the filter off every named device is listed
		((CheckBox) chooser.findViewById(R.id.checkBoxFilter)).setChecked(false);
		// Unchecking the filter empties the list, so only devices found after that point appear.
		assertEquals("", listed(chooser));
		PhoneStandIn.broadcast(BluetoothDevice.ACTION_FOUND, phone);
		assertEquals("Phone\n00:00:00:00:00:02;", listed(chooser));
	}

	@Test
	public void lateNameOfSensorIsRecorded() {
		PhoneStandIn.launch();
		BluetoothDevice late = PhoneStandIn.device("00:00:00:00:00:03", "EMV650 Late");
		// A name change for a device whose name has the sensor prefix records it under group "S"
		// without any ACTION_FOUND.
		PhoneStandIn.broadcast(BluetoothDevice.ACTION_NAME_CHANGED, late);
		assertEquals("S", DeviceGroupsDB.getDeviceGroupName("00:00:00:00:00:03"));
	}

	@Test
	public void aboutShowsVersion() {
		ChooseSensorActivity chooser = PhoneStandIn.launch().get();
		// The menu item with id 1 opens the about dialog.
		assertTrue(shadowOf(chooser).clickMenuItem(1));
		TextView info = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_text);
		assertTrue(info.getText().toString(), info.getText().toString().contains("Version 1.0"));
		TextView legal = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.legal_text);
		assertTrue(legal.getText().length() > 0);
	}
}
