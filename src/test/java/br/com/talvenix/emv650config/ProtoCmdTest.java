/*
 * Checks the bytes that ProtoCmd puts on the wire and how it decodes reports. Its writer stores
 * each written frame in sent. payload() requires exactly one stored frame, decodes it with a
 * separate DataLinkLayer and removes it, so each command is checked alone. The subscriber records
 * the start and the values of the last report.
 */
package br.com.talvenix.emv650config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProtoCmdTest {

	private final List<byte[]> sent = new ArrayList<byte[]>();
	private int reportStart = -1;
	private int[] report = null;

	private final ProtoCmd cmd = new ProtoCmd(new WriteDataIntf() {
		public void write(byte[] buf, int len) {
			sent.add(Arrays.copyOf(buf, len));
		}
	}, new SubscriberIntf() {
		public void reportInfo(int itemToSend, int[] rp) {
			reportStart = itemToSend;
			report = rp;
		}
		public void handleMessageSecond(int type, int value) {
		}
		public void trendInfo(int type, int startOffset, int start, int end, int[] rp) {
		}
	});

	/** The payload of the one frame sent. */
	private byte[] payload() {
		assertEquals(1, sent.size());
		// A one-element array, because the anonymous listener can only write to a final local.
		final byte[][] payload = new byte[1][];
		DataLinkLayer dll = new DataLinkLayer();
		dll.setProtoCmdInterface(new ProtoCmdInterface() {
			public void ProtoCmd_OnRxFrame(byte[] data, int len) {
				payload[0] = Arrays.copyOf(data, len);
			}
		});
		for (byte b : sent.remove(0)) if (dll.DLL_OnReceive(b)) dll.DLL_CheckRxFrame();
		return payload[0];
	}

	@Test
	public void commandsOnTheWire() {
		cmd.reqReport(0, 32);
		// reqReport with two arguments sends command 0, the first item and the end; with one
		// argument the end byte is left out.
		assertArrayEquals(new byte[] { 0, 0, 32 }, payload());
		cmd.reqReport(7);
		assertArrayEquals(new byte[] { 0, 7 }, payload());
		cmd.blink();
		assertArrayEquals(new byte[] { 1 }, payload());
		cmd.lock(true);
		assertArrayEquals(new byte[] { 2, 1 }, payload());
		cmd.lock(false);
		assertArrayEquals(new byte[] { 2, 0 }, payload());
		cmd.setLevel(20, 1000);
		// 1000 is 0x3E8, sent as the four little-endian bytes E8 03 00 00 after level index 20.
		assertArrayEquals(new byte[] { 3, 20, (byte) 0xE8, 3, 0, 0 }, payload());
		cmd.setTag("AB");
		// Text fields are always seven bytes: "AB" is padded with zeros, "1234567" is cut to six
		// characters plus a terminating 0, and an empty password is seven zeros.
		assertArrayEquals(new byte[] { 4, 'A', 'B', 0, 0, 0, 0, 0 }, payload());
		cmd.login("1234567");
		assertArrayEquals(new byte[] { 6, '1', '2', '3', '4', '5', '6', 0 }, payload());
		cmd.setPass("");
		assertArrayEquals(new byte[] { 7, 0, 0, 0, 0, 0, 0, 0 }, payload());
		cmd.logoff();
		assertArrayEquals(new byte[] { 8 }, payload());
	}

	@Test
	public void reportsReachTheSubscriber() {
		// ten value bytes: two ints, and the two bytes short of an int are left out
		byte[] frame = { 5, 3, 1, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 9, 9 };
		// Frame type 5 with start 3; 01 00 00 00 reads as 1 and FF FF FF FF as -1.
		cmd.ProtoCmd_OnRxFrame(frame, frame.length);
		assertEquals(3, reportStart);
		assertArrayEquals(new int[] { 1, -1 }, report);

		report = null;
		// Type 6 is not a report, so the subscriber is not called and report stays null.
		byte[] other = { 6, 3, 1, 0, 0, 0 };
		cmd.ProtoCmd_OnRxFrame(other, other.length);
		assertEquals(null, report);
	}
}
