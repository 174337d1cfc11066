package br.com.talvenix.emv650config;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * STAND-IN for the phone, the app's host, under Robolectric: it does what the phone and its user
 * do and holds no app logic. start() is the app's start (see the README): it launches the start
 * screen, lets Bluetooth find the sensor stand-in, taps it, lets MainActivity poll for a few
 * seconds and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStandIn {

	public static final String SENSOR_ADDRESS = "00:11:22:33:44:55";
	public static final String SENSOR_NAME = LookForDevice.DEVICE_PREFIX_TAG + " Demo";

	/** The user starts the app from the launcher, with the location permission granted. */
	public static ActivityController<ChooseSensorActivity> launch() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		return Robolectric.buildActivity(ChooseSensorActivity.class).setup();
	}

	/** A device of that name is in range. */
	public static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** Bluetooth broadcasts what its discovery does. */
	public static void broadcast(String action, BluetoothDevice device) {
		Intent intent = new Intent(action);
		if (device != null) intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user taps an item of the list, and the activity that it starts comes up. */
	public static ActivityController<MainActivity> tap(ChooseSensorActivity chooser, int position) {
		ListView list = (ListView) chooser.findViewById(R.id.listViewDevices);
		shadowOf(list).performItemClick(position);
		Intent intent = shadowOf(chooser).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** A finished activity goes away, and its result goes back to the one that started it. */
	public static void close(ActivityController<MainActivity> main, ChooseSensorActivity chooser) {
		MainActivity activity = main.get();
		main.pause().stop().destroy();
		shadowOf(chooser).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
				shadowOf(activity).getResultIntent());
	}

	/** Time passes, and the main thread runs what the app's threads and timers post. */
	public static void run(long millis) throws InterruptedException {
		for (long time = 0; time < millis; time += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The title and each text that is shown, a line each, under its view's id. */
	public static String screen(Activity activity) {
		StringBuilder text = new StringBuilder("title: " + activity.getTitle() + "\n");
		texts(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void texts(View view, StringBuilder text) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String id = (view.getId() == View.NO_ID) ? "" : view.getResources().getResourceEntryName(view.getId());
			text.append(id).append(": ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
				texts(((ViewGroup) view).getChildAt(index), text);
			}
		}
	}

	@Test
	public void start() throws Exception {
		ChooseSensorActivity chooser = launch().get();
		BluetoothDevice device = device(SENSOR_ADDRESS, SENSOR_NAME);
		new SensorStandIn(device);
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
		broadcast(BluetoothDevice.ACTION_FOUND, device);
		System.out.println(screen(chooser));

		MainActivity main = tap(chooser, 0).get();
		run(3000);
		System.out.println(screen(main));
	}
}
