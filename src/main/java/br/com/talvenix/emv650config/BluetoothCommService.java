/*
 * Opens an RFCOMM link to one device and reports everything about it to a Handler as messages:
 * state changes, the device name, each block read and each block written, and a toast code when
 * the link cannot be made or is lost. connect starts a ConnectThread, which on success calls
 * connected to start a ConnectedThread. stop, or a new connect, cancels both. The state and both
 * thread fields are shared with these threads and guarded by the service's monitor, and each
 * cancel sets a flag first so the thread it ends reports no failure.
 */
package br.com.talvenix.emv650config;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Connects to a device over RFCOMM in one thread, reads from it in another and reports to the
 * handler with MyDataObject's message codes.
 */
public class BluetoothCommService implements WriteDataIntf {

	private static final String TAG = "BluetoothCommService";
	// The serial port profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// The states that MyDataObject and MainActivity read from arg1
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	// MESSAGE_TOAST codes in arg1
	public static final int TOAST_UNABLE_TO_CONNECT = 1;
	public static final int TOAST_CONNECTION_LOST = 2;

	private final Handler mHandler;
	private ConnectThread mConnectThread = null;
	private ConnectedThread mConnectedThread = null;
	/**
	 * Written only in setState, under the monitor, and read by write to decide whether a link is
	 * up.
	 */
	private int mState = STATE_NONE;

	public BluetoothCommService(Context context, Handler handler) {
		mHandler = handler;
	}

	/**
	 * Every call reaches the handler, even for an unchanged state; for example, stop while already
	 * at STATE_NONE sends STATE_NONE again.
	 */
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(MyDataObject.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Callers hold the monitor. Closing a cancelled thread's socket ends a blocked connect or read
	 * with an IOException, which that thread's flag then keeps silent.
	 */
	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * Any earlier attempt or link is cancelled first, so at most one thread of each kind exists.
	 * The thread cannot report success before STATE_CONNECTING goes out, since connected needs the
	 * monitor this method holds.
	 */
	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * The name goes out before the connected state, so that the state change finds it.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// The finished ConnectThread is dropped without cancel, because cancel would close the
		// socket the ConnectedThread now owns.
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(MyDataObject.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(MyDataObject.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	@Override
	public void write(byte[] buf, int len) {
		// The thread is taken under the monitor, but the blocking write runs outside it, so a slow
		// link does not hold up connect, stop or the threads' reports.
		ConnectedThread connectedThread;
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			connectedThread = mConnectedThread;
		}
		connectedThread.write(buf, len);
	}

	/**
	 * Reached only from a thread whose flag is not set; the toast code goes out before STATE_NONE.
	 */
	private synchronized void failed(int toast) {
		mHandler.obtainMessage(MyDataObject.MESSAGE_TOAST, toast, -1).sendToTarget();
		setState(STATE_NONE);
	}

	/**
	 * Null is allowed because cancel may run before the socket exists; a failing close is only
	 * logged.
	 */
	private static void close(BluetoothSocket socket) {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close() of socket failed", e);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket = null;
		private volatile boolean mmCanceled = false;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			try {
				// Both steps block. An IOException from either lands in the catch, including the
				// one that a cancel causes by closing the socket.
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mmSocket.connect();
			} catch (IOException e) {
				close(mmSocket);
				if (!mmCanceled) failed(TOAST_UNABLE_TO_CONNECT);
				return;
			}
			// The flag is checked again under the monitor because cancel, always called with the
			// monitor held, may have run after connect returned. Without this check, a cancelled
			// attempt would still start a ConnectedThread.
			synchronized (BluetoothCommService.this) {
				if (mmCanceled) {
					close(mmSocket);
					return;
				}
				connected(mmSocket, mmDevice);
			}
		}

		void cancel() {
			mmCanceled = true;
			close(mmSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream = null;
		private OutputStream mmOutStream = null;
		private volatile boolean mmCanceled = false;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "socket streams not created", e);
			}
		}

		public void run() {
			byte[] buffer = new byte[1024];
			try {
				while (true) {
					// Blocks until data arrives. A return of -1 at end of stream becomes an
					// IOException, so both endings share the catch below.
					int bytes = mmInStream.read(buffer);
					if (bytes < 0) throw new IOException("end of stream");
					// Only the bytes read are copied, since the next read reuses buffer.
					mHandler.obtainMessage(MyDataObject.MESSAGE_READ, bytes, -1,
							Arrays.copyOf(buffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				// A read ended by cancel sends nothing; any other ending sends
				// TOAST_CONNECTION_LOST and then STATE_NONE.
				if (!mmCanceled) failed(TOAST_CONNECTION_LOST);
			}
		}

		void write(byte[] buf, int len) {
			try {
				// The MESSAGE_WRITE echo follows only a write and flush that both succeeded; a
				// failing write is only logged.
				mmOutStream.write(buf, 0, len);
				mmOutStream.flush();
				mHandler.obtainMessage(MyDataObject.MESSAGE_WRITE, len, -1,
						Arrays.copyOf(buf, len)).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		/**
		 * The interrupt also ends a read that closing the socket does not end.
		 */
		void cancel() {
			mmCanceled = true;
			close(mmSocket);
			interrupt();
		}
	}
}
