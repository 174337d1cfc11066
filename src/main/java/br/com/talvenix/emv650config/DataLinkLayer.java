package br.com.talvenix.emv650config;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Frames what ProtoCmd sends and unframes what arrives. STX (0x02) starts a frame and ETX (0x03)
 * ends it. STX, ETX or DLE (0x10) inside a frame goes out as DLE followed by that byte XOR 0x20.
 * The last byte before ETX is a checksum that makes the payload bytes and it sum to 0 modulo 256.
 */
public class DataLinkLayer {

	static final byte STX = 0x02;
	static final byte ETX = 0x03;
	static final byte DLE = 0x10;

	/**
	 * Room for one report of 32 items: 2 + 128 payload bytes, with some to spare.
	 */
	static final int MAX_PAYLOAD = 160;

	/**
	 * The whole framed bytes of the last frame, from index 0 to position-1. Every byte may be
	 * escaped, so it holds twice the payload and checksum, plus STX and ETX.
	 */
	public ByteBuffer bbtx = ByteBuffer.allocate(2 * (MAX_PAYLOAD + 1) + 2);

	private ProtoCmdInterface protoCmdInterface = null;
	private int txChecksum = 0;

	// Unescaped payload and checksum of the frame being received.
	private byte[] rxBuffer = new byte[MAX_PAYLOAD + 1];
	// Bytes received in the current frame, or -1 outside a frame.
	private int rxCount = -1;
	private boolean rxEscaped = false;
	// Length of the frame that ETX completed.
	private int rxFrameLength = 0;

	public void setProtoCmdInterface(ProtoCmdInterface protoCmdInterface) {
		this.protoCmdInterface = protoCmdInterface;
	}

	public void DLL_StartFrame() {
		((Buffer) bbtx).clear();
		bbtx.put(STX);
		txChecksum = 0;
	}

	public void DLL_Send(byte[] data, int len) {
		for (int index = 0; index < len; index++) {
			txChecksum += data[index];
			putEscaped(data[index]);
		}
	}

	public void DLL_EndFrame() {
		putEscaped((byte) -txChecksum);
		bbtx.put(ETX);
	}

	private void putEscaped(byte b) {
		if (b == STX || b == ETX || b == DLE) {
			bbtx.put(DLE);
			b ^= 0x20;
		}
		bbtx.put(b);
	}

	/**
	 * Returns true once ETX completes a frame; DLL_CheckRxFrame then checks it. A STX inside a
	 * frame starts a new one, and a frame too long for the buffer is dropped.
	 */
	public boolean DLL_OnReceive(byte b) {
		if (b == STX) {
			rxCount = 0;
			rxEscaped = false;
			return false;
		}
		if (rxCount < 0) return false;

		if (b == ETX) {
			rxFrameLength = rxCount;
			rxCount = -1;
			return true;
		}
		if (b == DLE) {
			rxEscaped = true;
			return false;
		}
		if (rxEscaped) {
			b ^= 0x20;
			rxEscaped = false;
		}
		if (rxCount == rxBuffer.length) {
			rxCount = -1;
			return false;
		}
		rxBuffer[rxCount++] = b;
		return false;
	}

	/**
	 * Hands the payload of a frame with a good checksum to ProtoCmd_OnRxFrame. A frame without
	 * payload or with a bad checksum is dropped.
	 */
	public void DLL_CheckRxFrame() {
		int length = rxFrameLength;
		rxFrameLength = 0;
		if (length < 2) return;

		int sum = 0;
		for (int index = 0; index < length; index++) sum += rxBuffer[index];
		if ((sum & 0xFF) != 0) return;

		if (protoCmdInterface != null) protoCmdInterface.ProtoCmd_OnRxFrame(rxBuffer, length - 1);
	}
}
