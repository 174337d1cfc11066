package br.com.talvenix.emv650config;

/**

Receives each complete frame decoded by the data link layer.*/
public interface ProtoCmdInterface {

	/**
	 * Only the first len bytes of data belong to the frame.
	 */
	void ProtoCmd_OnRxFrame(byte[] data,int len);

}
