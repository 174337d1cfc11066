package br.com.talvenix.emv650config;

/**
 * A device by its Bluetooth address, with its name when it is known (null otherwise).
 */
public class DeviceItem {

	public String address;
	public String name;

	public DeviceItem(String address, String name) {
		this.address = address;
		this.name = name;
	}
}
