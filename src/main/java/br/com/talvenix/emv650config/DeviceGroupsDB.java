package br.com.talvenix.emv650config;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Files each known device under a group. The first group, "S", holds the devices found by a scan;
 * the others come from R.array.device_groups. The devices are kept in the app's
 * SharedPreferences, one entry per address, and saved on each change.
 */
public class DeviceGroupsDB {

	public static final String SCAN_GROUP = "S";
	private static final String PREFERENCES = "device_groups";

	public static class DeviceGroup {
		public String name;

		DeviceGroup(String name) {
			this.name = name;
		}
	}

	/**
	 * A known device: its group, its name, how often a scan saw it and how often it connected.
	 */
	static class DeviceRecord {
		String group = SCAN_GROUP;
		String name = null;
		int sightings = 0;
		int connections = 0;
	}

	private static DeviceGroupsDB instance = null;

	public ArrayList<DeviceGroup> deviceGroups = new ArrayList<DeviceGroup>();
	private final Map<String, DeviceRecord> devices = new HashMap<String, DeviceRecord>();
	private SharedPreferences preferences = null;

	private DeviceGroupsDB() {
		deviceGroups.add(new DeviceGroup(SCAN_GROUP));
	}

	public static synchronized DeviceGroupsDB getInstance() {
		if (instance == null) instance = new DeviceGroupsDB();
		return instance;
	}

	/**
	 * Reads the groups from the resources and the devices from the app's SharedPreferences, in
	 * place of what the instance held.
	 */
	public synchronized void load(Context context) {
		deviceGroups.clear();
		deviceGroups.add(new DeviceGroup(SCAN_GROUP));
		for (String name : context.getResources().getStringArray(R.array.device_groups)) {
			deviceGroups.add(new DeviceGroup(name));
		}

		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		devices.clear();
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
			// group, sightings, connections and the name, which may hold anything, last
			String[] fields = String.valueOf(entry.getValue()).split("\n", 4);
			DeviceRecord device = new DeviceRecord();
			device.group = fields[0];
			device.sightings = Integer.parseInt(fields[1]);
			device.connections = Integer.parseInt(fields[2]);
			if (fields.length > 3) device.name = fields[3];
			devices.put(entry.getKey(), device);
		}
	}

	private DeviceRecord device(String address) {
		DeviceRecord device = devices.get(address);
		if (device == null) {
			device = new DeviceRecord();
			devices.put(address, device);
		}
		return device;
	}

	private void save(String address, DeviceRecord device) {
		if (preferences == null) return;
		String value = device.group + "\n" + device.sightings + "\n" + device.connections
				+ (device.name != null ? "\n" + device.name : "");
		preferences.edit().putString(address, value).apply();
	}

	/**
	 * A device not known yet goes to group "S". The name is taken when the item has one.
	 */
	public synchronized void addDeviceFromScan(DeviceItem item, int sightings) {
		DeviceRecord device = device(item.address);
		if (item.name != null) device.name = item.name;
		device.sightings += sightings;
		save(item.address, device);
	}

	/**
	 * Moves the device to the named group; a null name keeps the known one.
	 */
	public synchronized void addDevice(DeviceItem item, String groupName) {
		DeviceRecord device = device(item.address);
		device.group = groupName;
		if (item.name != null) device.name = item.name;
		save(item.address, device);
	}

	public synchronized void incrementConnection(String address) {
		DeviceRecord device = device(address);
		device.connections++;
		save(address, device);
	}

	/**
	 * Null when the device is not known.
	 */
	public static String getDeviceGroupName(String address) {
		DeviceGroupsDB db = getInstance();
		synchronized (db) {
			DeviceRecord device = db.devices.get(address);
			return (device == null) ? null : device.group;
		}
	}

	/**
	 * -1 when there is no group of that name.
	 */
	public synchronized int getGroupIndex(String groupName) {
		for (int index = 0; index < deviceGroups.size(); index++) {
			if (deviceGroups.get(index).name.equals(groupName)) return index;
		}
		return -1;
	}

	public synchronized ArrayAdapter<String> getGroupsAdapter(Context context) {
		ArrayList<String> names = new ArrayList<String>();
		for (DeviceGroup group : deviceGroups) names.add(group.name);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.custom_spinner_layout, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}
}
