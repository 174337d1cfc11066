/*
 * Lists found Bluetooth devices and, when one is picked, stops discovery and opens MainActivity
 * with its address. The public on-methods change the list and the scan label, and addresses and
 * devicesAdapter are kept in step so a list position also indexes the address. When MainActivity
 * returns, the link it used is released through the static MyDataObject, and discovery starts
 * again with the filter setting.
 */
package br.com.talvenix.emv650config;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The start screen: scans continuously for sensors, lists them and opens MainActivity on the one
 * picked.
 */
public class ChooseSensorActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	private static final int PERMISSION_REQUEST_LOCATION = 200;
	private static final int MENU_ABOUT = 1;

	/**
	 * The data of the current connection; each connection gets a new one.
	 */
	private static MyDataObject myData = null;

	private LookForDevice lookForDevice;
	private CheckBox checkBoxFilter;
	private TextView textViewScanState;
	private ArrayAdapter<String> devicesAdapter;
	/**
	 * Parallel to devicesAdapter: entry i is the address of list row i, so both must be added to,
	 * replaced and cleared together.
	 */
	private final ArrayList<String> addresses = new ArrayList<String>();

	/**
	 * Each call replaces the static instance, so onActivityResult releases only the last one made.
	 */
	public static MyDataObject getMyDataInstance() {
		myData = new MyDataObject();
		return myData;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_sensor);

		DeviceGroupsDB.getInstance().load(this);

		checkBoxFilter = (CheckBox) findViewById(R.id.checkBoxFilter);
		textViewScanState = (TextView) findViewById(R.id.textViewScanState);
		ListView listViewDevices = (ListView) findViewById(R.id.listViewDevices);

		devicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listViewDevices.setAdapter(devicesAdapter);
		listViewDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Discovery stops while MainActivity is open; onActivityResult starts it again.
				lookForDevice.cancelDiscovery();
				Intent intent = new Intent(ChooseSensorActivity.this, MainActivity.class);
				// The row position indexes addresses directly, which holds only while both lists
				// keep the same order.
				intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
				startActivityForResult(intent, MainActivity.REQUEST_CONNECT_DEVICE);
			}
		});

		checkBoxFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle of the filter starts discovery again with the new setting.
				lookForDevice.startDiscovery(isChecked);
			}
		});

		lookForDevice = new LookForDevice(this);
		lookForDevice.setChooser(this);
		lookForDevice.startDiscovery(checkBoxFilter.isChecked());
	}

	public void onClearDevices() {
		// Both lists are cleared together so that row positions keep matching addresses.
		addresses.clear();
		devicesAdapter.clear();
	}

	/**
	 * A device found again is listed once, under its newest name.
	 */
	public void onNewDevice(BluetoothDevice device) {
		// A device listed as "A\n<address>" that later reports the name B has its row replaced at
		// the same index; an unchanged text leaves the list alone.
		String text = device.getName() + "\n" + device.getAddress();
		int index = addresses.indexOf(device.getAddress());
		if (index == -1) {
			addresses.add(device.getAddress());
			devicesAdapter.add(text);
		} else if (!text.equals(devicesAdapter.getItem(index))) {
			devicesAdapter.remove(devicesAdapter.getItem(index));
			devicesAdapter.insert(text, index);
		}
	}

	/**
	 * 1 while scanning, 2 once a scan has finished.
	 */
	public void onBlueToothChangeState(int state) {
		textViewScanState.setText(state == 1 ? R.string.scanning : R.string.scan_finished);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_LOCATION) {
			// An empty grantResults, as when the request is interrupted, counts as refused.
			lookForDevice.OnPermissionReply(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
		}
	}

	/**
	 * The link of the connection that MainActivity used is closed, and the scan starts again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MainActivity.REQUEST_CONNECT_DEVICE) {
			// myData is null until the first getMyDataInstance call.
			if (myData != null) myData.releaseResources();
			lookForDevice.startDiscovery(checkBoxFilter.isChecked());
		}
	}

	@Override
	protected void onDestroy() {
		// Discovery is cancelled and the receiver unregistered before the activity is torn down.
		lookForDevice.cancelDiscovery();
		lookForDevice.unregisterReceiver(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.about);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ABOUT) {
			new AboutDialog(this).show();
			return true;
		}
		// Only the About item is handled here; any other item gets the default handling.
		return super.onOptionsItemSelected(item);
	}
}
