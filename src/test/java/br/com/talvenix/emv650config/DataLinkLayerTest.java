/*
 * Checks DataLinkLayer's framing in both directions on one instance: frame() wraps a payload with
 * DLL_StartFrame, DLL_Send and DLL_EndFrame and copies bbtx up to its position, while receive()
 * feeds bytes one at a time and calls DLL_CheckRxFrame whenever DLL_OnReceive returns true. The
 * listener set in the instance initializer copies each delivered payload into payload, so a null
 * payload means no frame got through.
 */
package br.com.talvenix.emv650config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class DataLinkLayerTest {

	/**
	 * Stays null until a frame passes every receive check, which is what the drop assertions rely
	 * on.
	 */
	private byte[] payload = null;
	private final DataLinkLayer dll = new DataLinkLayer();

	{
		dll.setProtoCmdInterface(new ProtoCmdInterface() {
			public void ProtoCmd_OnRxFrame(byte[] data, int len) {
				payload = Arrays.copyOf(data, len);
			}
		});
	}

	private byte[] frame(byte... data) {
		dll.DLL_StartFrame();
		dll.DLL_Send(data, data.length);
		dll.DLL_EndFrame();
		return Arrays.copyOf(dll.bbtx.array(), dll.bbtx.position());
	}

	private void receive(byte... bytes) {
		for (byte b : bytes) if (dll.DLL_OnReceive(b)) dll.DLL_CheckRxFrame();
	}

	@Test
	public void controlBytesAreEscapedAndComeBack() {
		// 0x02 + 0x03 + 0x10 + 0x05 = 0x1A, so the checksum is 0xE6
		byte[] framed = frame((byte) 0x02, (byte) 0x03, (byte) 0x10, (byte) 0x05);
		// Each of 0x02, 0x03 and 0x10 goes out as 0x10 followed by the byte plus 0x20 (0x22, 0x23,
		// 0x30), while 0x05 passes unchanged; the checksum makes payload plus checksum sum to 0
		// mod 256 (0x1A + 0xE6 = 0x100), so a payload of 0xFE gets checksum 0x02, which is escaped
		// as 0x10 0x22.
		assertArrayEquals(new byte[] { 0x02, 0x10, 0x22, 0x10, 0x23, 0x10, 0x30, 0x05, (byte) 0xE6, 0x03 }, framed);
		receive(framed);
		assertArrayEquals(new byte[] { 0x02, 0x03, 0x10, 0x05 }, payload);

		// a checksum that is itself a control byte is escaped too
		assertArrayEquals(new byte[] { 0x02, (byte) 0xFE, 0x10, 0x22, 0x03 }, frame((byte) 0xFE));
	}

	@Test
	public void badFramesAreDropped() {
		// The 0x00 after payload 0x05 is not the checksum that sums to zero (that would be 0xFB),
		// so the frame is dropped.
		receive((byte) 0x02, (byte) 0x05, (byte) 0x00, (byte) 0x03);
		assertNull("bad checksum", payload);

		// a start byte inside a frame starts a new one
		byte[] good = frame((byte) 0x05, (byte) 0x07);
		// A start byte and 0x09 come before a whole good frame; the second start byte throws the
		// 0x09 away, and only the good payload is delivered.
		byte[] restarted = new byte[good.length + 2];
		restarted[0] = 0x02;
		restarted[1] = 0x09;
		System.arraycopy(good, 0, restarted, 2, good.length);
		receive(restarted);
		assertArrayEquals(new byte[] { 0x05, 0x07 }, payload);

		// Cleared because the previous check left a payload behind.
		payload = null;
		// The sender builds an oversized frame without complaint; only the receiver drops it,
		// while exactly MAX_PAYLOAD bytes still get through.
		byte[] tooLong = frame(new byte[DataLinkLayer.MAX_PAYLOAD + 1]);
		receive(tooLong);
		assertNull("too long", payload);
		receive(frame(new byte[DataLinkLayer.MAX_PAYLOAD]));
		assertEquals(DataLinkLayer.MAX_PAYLOAD, payload.length);
	}
}
