package br.com.talvenix.emv650config;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * STAND-IN for the rotation sensor, a device that these machines lack; the sensor itself is not
 * rebuilt. It sits at the far end of Robolectric's Bluetooth socket, reads the app's frames with
 * DataLinkLayer and answers them from its 35 items, held by their MyDataObject.ERIL_* index. Only
 * what the app's commands need is here. Its holder may set the items and read what it received.
 */
public class SensorStandIn implements ProtoCmdInterface {

	// The command bytes of the protocol, as ProtoCmd sends them
	static final int REQREPORT = 0, BLINK = 1, LOCK = 2, SETLEVEL = 3, SETTAG = 4, REPORT = 5,
			LOGIN = 6, SETPASS = 7, LOGOFF = 8;

	// Bits of the status word, item 1; its low byte is the speed unit.
	public static final int POSITION = 0x100, LOCKED = 0x400, LOGGED_IN = 0x4000, CALIBRATION = 0x8000;
	static final int SPEED_MODE = 0x40000000;

	private final int[] items = new int[MyDataObject.ERIL_INVALID_MAX];
	// The payload of each frame received, in order
	private final List<byte[]> received = new ArrayList<byte[]>();
	public volatile int blinks = 0;
	public volatile String tag = null;
	public volatile String password = "";

	private final DataLinkLayer dll = new DataLinkLayer();
	private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
	private final BluetoothSocket socket;
	private final OutputStream toApp;

	/**
	 * Answers on the socket that Robolectric hands out for the device. A product id of 3 and
	 * protocol version 1, locked, in RPM, turning at 120 RPM.
	 */
	public SensorStandIn(BluetoothDevice device) throws IOException {
		int[] start = { 0x03010102, LOCKED, 4000, 2000, 10000, 3000, 9000, 8192, 1000, 15000, 0, 2000,
				14000, 3900, 4100, 0, 90061, 235, 240, 1, 10, 0, 400, 1800, 0, 2000, 12345, 230, 250, 200,
				260, 2 };
		System.arraycopy(start, 0, items, 0, start.length);
		dll.setProtoCmdInterface(this);

		socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		toApp = shadowOf(socket).getInputStreamFeeder();
		final InputStream fromApp = shadowOf(socket).getOutputStreamSink();

		// Piped streams fail once the thread at their other end has ended: one thread on each.
		startDaemon(new Runnable() {
			public void run() {
				try {
					int b;
					while ((b = fromApp.read()) >= 0) {
						if (dll.DLL_OnReceive((byte) b)) dll.DLL_CheckRxFrame();
					}
				} catch (IOException e) {
					// the link is gone
				}
			}
		});
		startDaemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						toApp.write(replies.take());
						toApp.flush();
					}
				} catch (IOException e) {
					// the link is gone
				} catch (InterruptedException e) {
				}
			}
		});
	}

	private static void startDaemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	public int item(int index) {
		synchronized (items) {
			return items[index];
		}
	}

	public void setItem(int index, int value) {
		synchronized (items) {
			items[index] = value;
		}
	}

	public List<byte[]> received() {
		synchronized (received) {
			return new ArrayList<byte[]>(received);
		}
	}

	/** The sensor drops the link, as after a new tag. */
	public void dropLink() {
		try {
			toApp.close();
			socket.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void ProtoCmd_OnRxFrame(byte[] data, int len) {
		byte[] frame = Arrays.copyOf(data, len);
		synchronized (received) {
			received.add(frame);
		}
		ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
		synchronized (items) {
			switch (in.get()) {
			case REQREPORT:
				int first = in.get() & 0xFF;
				int end = in.hasRemaining() ? in.get() & 0xFF : first + 1;
				report(first, Math.min(end, items.length));
				break;
			case BLINK:
				blinks++;
				break;
			case LOCK:
				if (password.isEmpty() || (items[1] & LOGGED_IN) != 0) {
					items[1] = (in.get() == 1) ? items[1] | LOCKED : items[1] & ~LOCKED;
				}
				break;
			case SETLEVEL:
				setLevel(in.get() & 0xFF, in.getInt());
				break;
			case SETTAG:
				tag = text(in);
				dropLink();
				break;
			case LOGIN:
				if (text(in).equals(password)) items[1] |= LOGGED_IN;
				break;
			case SETPASS:
				password = text(in);
				if (password.isEmpty()) items[1] &= ~CALIBRATION;
				break;
			case LOGOFF:
				items[1] &= ~LOGGED_IN;
				break;
			}
		}
	}

	/** The 7-byte text field, up to its first 0. */
	private static String text(ByteBuffer in) {
		byte[] field = new byte[7];
		in.get(field);
		int length = 0;
		while (length < field.length && field[length] != 0) length++;
		return new String(field, 0, length, StandardCharsets.ISO_8859_1);
	}

	private void setLevel(int index, int value) {
		boolean position = (items[1] & POSITION) != 0;
		switch (index) {
		case 1:
			if ((value & POSITION) != 0) {
				items[1] |= POSITION;
			} else if ((value & SPEED_MODE) != 0) {
				items[1] = (items[1] & ~(POSITION | 0xFF)) | (value & 0xFF);
			}
			break;
		case 3: case 4: case 5: case 6:
			items[index] = (value == Integer.MIN_VALUE) ? items[MyDataObject.ERIL_CURRENT_SPEED] : value;
			break;
		case 8: case 9: case 11: case 12:
			items[index] = (value == Integer.MIN_VALUE) ? items[MyDataObject.ERIL_CURRENT_POS] : value;
			break;
		case 13:
			items[13] = items[14] = items[position ? MyDataObject.ERIL_CURRENT_POS : MyDataObject.ERIL_CURRENT_SPEED];
			break;
		case 27:
			items[MyDataObject.ERIL_WatchDogCount] = 0;
			break;
		default:
			items[index] = value;
		}
	}

	/** One REPORT frame: [5][start][items start..end-1 as little-endian ints]. */
	private void report(int start, int end) {
		ByteBuffer out = ByteBuffer.allocate(2 + 4 * Math.max(0, end - start)).order(ByteOrder.LITTLE_ENDIAN);
		out.put((byte) REPORT).put((byte) start);
		for (int index = start; index < end; index++) out.putInt(items[index]);
		dll.DLL_StartFrame();
		dll.DLL_Send(out.array(), out.position());
		dll.DLL_EndFrame();
		replies.add(Arrays.copyOf(dll.bbtx.array(), dll.bbtx.position()));
	}
}
