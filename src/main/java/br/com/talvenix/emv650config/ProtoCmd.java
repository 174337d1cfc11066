/*
 * Builds and parses the application frames exchanged with the sensor. Each command method rewinds
 * the shared bbtx buffer and writes a one-byte opcode plus little-endian arguments. send then
 * wraps those bytes through the DataLinkLayer and hands the framed result to the writer. Incoming
 * bytes go through parseRx into the same DataLinkLayer, which was given this object as its
 * ProtoCmdInterface, and ProtoCmd_OnRxFrame decodes report frames and passes the values to the
 * subscriber. All commands share one buffer, so two commands must not be built at the same time on
 * different threads.
 */
package br.com.talvenix.emv650config;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/***
 Esta classe contem os comandos do protocolo da aplicacao
 */
public class ProtoCmd implements  ProtoCmdInterface {

    public final byte EPC_REQREPORT = 0;
    public final byte EPC_BLINK = 1;
    public final byte EPC_LOCK = 2;
    public final byte EPC_SETLEVEL = 3;
    public final byte EPC_SETTAG = 4;
    public final byte EPC_REPORT = 5;
    public final byte EPC_LOGIN = 6;
    public final byte EPC_SETPASS = 7;
    public final byte EPC_LOGOFF = 8;

    public DataLinkLayer dll = null;
    /**
     * 30 bytes, little-endian; the longest command built here is tag, password or login, at 8
     * bytes.
     */
    private ByteBuffer bbtx = ByteBuffer.allocate(30);
    private ByteBuffer bbrx = ByteBuffer.allocate(30);
    private WriteDataIntf writter;
    private SubscriberIntf subscriber;

    public ProtoCmd(WriteDataIntf writter, SubscriberIntf subscriber) {

        bbtx.order(ByteOrder.LITTLE_ENDIAN);
        bbrx.order(ByteOrder.LITTLE_ENDIAN);

        dll = new DataLinkLayer();
        dll.setProtoCmdInterface(this);
        this.writter = writter;
        this.subscriber = subscriber;

    }


    public void parseRx(byte[] data, int len) {

        for(int index=0;index<len;index++) {
            // Bytes are fed one at a time, and DLL_CheckRxFrame runs right after the byte for
            // which DLL_OnReceive returns true.
            boolean gotFrame = dll.DLL_OnReceive( data[index] );
            if ( gotFrame ) {
                dll.DLL_CheckRxFrame();
            }
        }

    }


    /**
     * bbtx.position() is the payload length because every command rewinds before writing; the
     * writer gets only the bytes in dll.bbtx up to its position.
     */
    private void send() {

        dll.DLL_StartFrame();
        dll.DLL_Send(bbtx.array(),bbtx.position());
        dll.DLL_EndFrame();

        writter.write(dll.bbtx.array(), dll.bbtx.position());

    }

    /**
     * Requests a single item; info is cut to its low byte.
     */
    void reqReport(int info) {
        ((Buffer) bbtx).rewind();
        bbtx.put(EPC_REQREPORT);
        bbtx.put((byte)info);

        send();
    }

    /**
     * Requests a range; start and end are each sent as one byte, so values above 255 wrap.
     */
    void reqReport(int start, int end) {
        ((Buffer) bbtx).rewind();
        bbtx.put(EPC_REQREPORT);
        bbtx.put((byte)start);
        bbtx.put((byte)end);

        send();
    }

    void blink() {
        ((Buffer) bbtx).rewind();
        bbtx.put(EPC_BLINK);

        send();
    }

    void logoff() {
        ((Buffer) bbtx).rewind();
        bbtx.put(EPC_LOGOFF);

        send();
    }

    void lock(boolean lock) {
        ((Buffer) bbtx).rewind();
        bbtx.put(EPC_LOCK);
        // 1 locks the sensor and 0 unlocks it
        bbtx.put((byte)(lock?1:0));

        send();
    }

    void setLevel(int startIndex,int level) {
        ((Buffer) bbtx).rewind();
        bbtx.put(EPC_SETLEVEL);
        bbtx.put((byte)startIndex);
        // The payload is the opcode, the index byte, then the level as a 4-byte little-endian int:
        // 6 bytes in all.
        bbtx.putInt(level);

        send();
    }

    void setTag(String Tag) {
        ((Buffer) bbtx).rewind();
        bbtx.put(EPC_SETTAG);

        try {
            byte[] string = Tag.getBytes("ISO-8859-1");
            // The encoded bytes go into an array at least 7 long, position 6 is forced to zero,
            // and exactly the first 7 bytes are sent. A tag longer than six characters is cut to
            // six, a shorter one is padded with zeros, and an empty one becomes seven zeros.
            byte[] b = new byte[string.length + 1 + 6];
            System.arraycopy(string, 0, b, 0, string.length);
            b[6] = '\0';
            bbtx.put(b,0,10-3);
            send();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }



    }

    void setPass(String Pass) {
        ((Buffer) bbtx).rewind();
        bbtx.put(EPC_SETPASS);

        try {
            byte[] string = Pass.getBytes("ISO-8859-1");
            // Same seven-byte field as setTag: at most six characters, then zeros.
            byte[] b = new byte[string.length + 1 + 6];
            System.arraycopy(string, 0, b, 0, string.length);
            b[6] = '\0';
            bbtx.put(b,0,10-3);
            send();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

    }

    void login(String Password) {

        ((Buffer) bbtx).rewind();
        bbtx.put(EPC_LOGIN);

        try {
            byte[] string = Password.getBytes("ISO-8859-1");
            // Same seven-byte field as setTag: at most six characters, then zeros.
            byte[] b = new byte[string.length + 1 + 6];
            System.arraycopy(string, 0, b, 0, string.length);
            b[6] = '\0';
            bbtx.put(b,0,10-3);
            send();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }


    }

    @Override
    public void ProtoCmd_OnRxFrame(byte[] data,int len) {

        // Layout is an opcode byte, a signed offset byte, then 4-byte little-endian values. Fewer
        // than four leftover bytes are dropped, so a 10-byte frame yields two values. Frames with
        // any other opcode are ignored.
        ByteBuffer received = ByteBuffer.wrap(data,0,len);
        received.order(ByteOrder.LITTLE_ENDIAN);
        int cmd = received.get();
        if ( cmd == EPC_REPORT ) {
            int offset = received.get();
            int rp[] = new int[ received.remaining() / 4 ];
            for(int index=0;index<rp.length;index++) rp[index] = received.getInt();
            subscriber.reportInfo(offset,rp);
        }

    }
}
