/*
 * Runs a continuous Bluetooth scan for EMV650 devices and feeds what it finds to a chooser
 * activity and to DeviceGroupsDB. The constructor takes the default adapter and registers a
 * broadcast receiver on the given context right away, so unregisterReceiver must later be called
 * with that same context. startDiscovery needs setChooser to have been called first. It clears the
 * list, checks location permission, and either starts discovery or waits for OnPermissionReply.
 * Each time a scan finishes, the receiver starts another one until cancelDiscovery sets
 * scanCancel, and it reports the scan state to the chooser as btState.
 */
package br.com.talvenix.emv650config;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.lang.reflect.Method;

public class LookForDevice {

    BluetoothAdapter bluetoothAdapter;
    /**
     * Name prefix that marks a device as an EMV650. It is matched case-sensitively with
     * startsWith, so "EMV650-01" passes and "emv650" does not.
     */
    public static final String DEVICE_PREFIX_TAG = "EMV650";

    Context ctxn = null;
    ChooseSensorActivity chooser = null;
    /**
     * Set by cancelDiscovery and cleared by startDiscovery; the discovery-finished handler reads
     * it to decide whether to scan again.
     */
    boolean scanCancel = false;
    int scanCounter=0;
    /**
     * When true, only names starting with DEVICE_PREFIX_TAG are kept; when false, every device
     * with a name is accepted.
     */
    boolean showOnlySC300DDevices = true;
    /**
     * 0 until the first discovery event, 1 while a scan runs and 2 after it finishes; the chooser
     * is given the same value.
     */
    private int btState = 0;
    private final String NAME_CHANGED =
            BluetoothDevice.ACTION_NAME_CHANGED;
    private BroadcastReceiver ActionFoundReceiver = null;
    int UUIDRequestCount = 0;
    long UUIDRequestStartTime = 0L;

    LookForDevice(Context ctxn) {
        this.ctxn = ctxn;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        register(ctxn);
    }

    int getLastBtState()
    {
        return btState;
    }

    void setChooser(ChooseSensorActivity chooser) {
        this.chooser = chooser;
    }

    void cancelDiscovery() {
        // The flag must be set before cancelling, because cancelling makes the adapter broadcast
        // discovery finished and the receiver would otherwise start a new scan.
        this.scanCancel = true;
        this.bluetoothAdapter.cancelDiscovery();
    }

    void startDiscovery(boolean showOnlySC300DDevices)
    {
        scanCounter=0;
        this.scanCancel = false;
        // With no chooser attached nothing happens, not even the filter change, because the
        // permission check and request need the activity.
        if (this.chooser != null) {
            this.chooser.onClearDevices();
            this.showOnlySC300DDevices = showOnlySC300DDevices;

            // request permission to access the location API;
            // discovery starts once the permission reply is granted.
            int locationPermission = ActivityCompat.checkSelfPermission(
                    this.chooser, Manifest.permission.ACCESS_COARSE_LOCATION);
            // The activity's permission callback sees request code 200, and it must then call
            // OnPermissionReply for the scan to begin.
            if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                // request for permission
                ActivityCompat.requestPermissions(this.chooser,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        200);
            } else {
                this.bluetoothAdapter.startDiscovery();
            }
        }
    }

    public void OnPermissionReply(boolean granted)
    {
        if(granted) bluetoothAdapter.startDiscovery();
    }

    /**
     * Looks up the no-argument fetchUuidsWithSdp method by reflection and invokes it on bd. A
     * missing class, a missing method or a failed call is logged and yields false. True only means
     * the request was issued, not that any service records came back.
     */
    static public boolean startServiceDiscovery(BluetoothDevice bd) {
        Class deviceClass = null;
        try {
            deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
        } catch(ClassNotFoundException e) {
            Log.e("startServiceDiscovery", "android.bluetooth.BluetoothDevice not found.");
        }

        Method fetchUuidsMethod = null;

        if ( deviceClass != null ) {
            Class partypes[] = new Class[0];
            try {
                fetchUuidsMethod = deviceClass.getMethod("fetchUuidsWithSdp", partypes);
            } catch(NoSuchMethodException e) {
                Log.e("startServiceDiscovery", "fetchUuidsWithSdp not found.");
            }
        }
        boolean invoked = false;

        Object[] params = new Object[0];
        if ( fetchUuidsMethod != null ) {
            try {
                fetchUuidsMethod.invoke( bd, params );
                invoked = true;
            } catch(Exception e) {
                Log.e("startServiceDiscovery", "Failed to invoke fetchUuidsWithSdp method.");
            }
        }
        return invoked;
    }

    /**
     * Creates a new receiver and registers it for found devices, discovery start and finish, and
     * name changes.
     */
    void register(Context c) {
        initBroadCastReceiver();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(NAME_CHANGED);

        c.registerReceiver(ActionFoundReceiver, filter);
    }

    void unregisterReceiver(Context c) {
        // The null check and reset make a second call do nothing instead of failing on a receiver
        // that is no longer registered.
        if (ActionFoundReceiver != null) {
            c.unregisterReceiver(ActionFoundReceiver);
            ActionFoundReceiver = null;
        }
    }

    void initBroadCastReceiver() {
        ActionFoundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                String action = intent.getAction();
                if (action == null) return;


                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice bd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (bd == null) return;
                    // Devices without a name are skipped here; if the name arrives later, the
                    // NAME_CHANGED branch can still add the device to DeviceGroupsDB.
                    if (bd.getName() == null) return;

                    if ((bd.getName().startsWith(DEVICE_PREFIX_TAG)) || !showOnlySC300DDevices) {
                        DeviceGroupsDB.getInstance().addDeviceFromScan(new DeviceItem(bd.getAddress(), bd.getName()),1);

                        if (chooser != null) chooser.onNewDevice(bd);
                    }
                }
                else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    // A new scan resets the UUID request count and increments scanCounter, which
                    // startDiscovery sets back to 0.
                    UUIDRequestCount = 0;
                    scanCounter++;
                    btState = 1;
                    if (chooser != null) chooser.onBlueToothChangeState(btState);
                }
                else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    btState = 2;
                    if (chooser != null) chooser.onBlueToothChangeState(btState);
                    if (bluetoothAdapter != null) {

                        // keep scanning until discovery is cancelled
                        if (!scanCancel) {
                            // Restarting here makes discovery loop: each finished scan starts
                            // another until cancelDiscovery runs.
                            bluetoothAdapter.startDiscovery();
                        }
                    }

                }
                else if (NAME_CHANGED.equals(action)) {

                    BluetoothDevice bd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if (bd == null) return;
                    if (bd.getName() == null) return;

                    // Same filter as ACTION_FOUND, but a renamed device only updates
                    // DeviceGroupsDB and the chooser is not told.
                    if ((bd.getName().startsWith(DEVICE_PREFIX_TAG)) || !showOnlySC300DDevices) {
                        DeviceGroupsDB.getInstance().addDeviceFromScan(new DeviceItem(bd.getAddress(), bd.getName()),1);
                    }
                }
            }
        };
    }

}
