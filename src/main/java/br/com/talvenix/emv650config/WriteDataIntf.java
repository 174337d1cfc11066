package br.com.talvenix.emv650config;

/**

 Output channel for encoded frames; ProtoCmd calls it with each frame to send.*/

public interface WriteDataIntf {

    /**
     * Only the first len bytes of buf belong to the frame.
     */
    void write(byte[] buf,int len);

}
