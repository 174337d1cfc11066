/*
 * Holds the state of one sensor connection. It receives Bluetooth service messages on mHandler,
 * passes the bytes it reads to protoCmd, caches the values protoCmd reports, and relays everything
 * to an optional second subscriber. protoCmd must be set before a connection is reported, because
 * the polling timer started by postInit calls protoCmd.reqReport whenever connectedState is true.
 * A second subscriber attached later gets the cached values and the current Bluetooth state
 * replayed at once, then live updates. The trend fields describe a ring buffer of trendMaximumSize
 * samples that trendInfo fills; releaseResources stops the service and the timer for good.
 */
package br.com.talvenix.emv650config;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class MyDataObject implements SubscriberIntf {

    /**
     * Indices 26 to 31 lie below ERIL_INVALID (32), so reportInfo caches them; ERIL_INVALID_MAX
     * only sizes the cache arrays.
     */
    public static final int ERIL_Serial = 26;
    public static final int ERIL_MIN_Vin = 27;
    public static final int ERIL_MAX_Vin = 28;
    public static final int ERIL_MIN_Temperature = 29;
    public static final int ERIL_MAX_Temperature = 30;
    public static final int ERIL_WatchDogCount = 31;
    public static final int ERIL_INVALID_MAX = 35;

    public BluetoothAdapter mBluetoothAdapter = null;
    public BluetoothCommService mCommService = null;
    public ProtoCmd protoCmd = null;
    /**
     * Exclusive upper bound of the indices that reportInfo caches, setSecondSubscriber replays and
     * keepRequesting asks for. It must stay at or below ERIL_INVALID_MAX or indexing the cache
     * arrays fails.
     */
    public int ERIL_INVALID = 32;
    /**
     * Entry i becomes true once a report for index i arrives and is never cleared in this class,
     * so a value stays marked valid after a disconnect.
     */
    public boolean cachedDataValid[] = new boolean[ERIL_INVALID_MAX];
    public int cachedData[] = new int[ERIL_INVALID_MAX];
    public static final int ERIL_VERSION = 0;
    public static final int ERIL_OPERATION_STATE = 1;
    public static final int ERIL_CURRENT_SPEED = 2;
    public static final int ERIL_MIN_SPEED = 3;
    public static final int ERIL_MAX_SPEED = 4;
    public static final int ERIL_LOW_ALARM_HZ = 5;
    public static final int ERIL_HI_ALARM_HZ = 6;
    public static final int ERIL_CURRENT_POS = 7;
    public static final int ERIL_MIN_POS = 8;
    public static final int ERIL_MAX_POS = 9;
    public static final int ERIL_ZERO_POS = 10;
    public static final int ERIL_LOW_ALARM_POS = 11;
    public static final int ERIL_HI_ALARM_POS = 12;
    public static final int ERIL_STAT_MINIMUM = 13;
    public static final int ERIL_STAT_MAXIMUM = 14;
    public static final int ERIL_DO_OUTPUTMODE = 15;
    public static final int ERIL_UP_TIME = 16;
    public static final int ERIL_Temperature = 17;
    public static final int ERIL_INPUT_VOLTAGE = 18;
    public static final int ERIL_FILTER = 19;

    public static final int ERIL_WINDOW_PERIOD = 20;
    public static final int ERIL_MAG_STATUS = 21;

    public static final int ERIL_4mA = 22;
    public static final int ERIL_20mA = 23;
    public static final int ERIL_420 = 24;

    public static final int ERIL_MAX_DUTY = 25;

    public int toast = 0;

    public boolean connectedState = false;
    public int blueToothState = 0;

    public boolean manualSetEnabled = false;

    private SubscriberIntf secondSubscriber = null;
    private int protocolVersion = 0;

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Replays each cached value as its own one-element report, then the last Bluetooth state, so a
     * newly attached subscriber starts filled in instead of waiting for the next poll.
     */
    public void setSecondSubscriber(SubscriberIntf subscriber) {
        this.secondSubscriber = subscriber;

        if (secondSubscriber != null) {
            int rp[] = new int[1];
            for (int index = 0; index < ERIL_INVALID; index++) {
                if (this.cachedDataValid[index]) {
                    rp[0] = this.cachedData[index];
                    secondSubscriber.reportInfo(index, rp);
                }
            }
            // then report the current Bluetooth state
            secondSubscriber.handleMessageSecond(MyDataObject.MESSAGE_STATE_CHANGE, blueToothState);
        }
    }

    public MyDataObject() {

    }

    /**
     * The timer thread only posts to handlerForTimer, so keepRequesting runs on the thread that
     * created this object, which is also the thread mHandler runs on.
     */
    public void postInit() {
        nextItem = 0;
        task = new TimerTask() {
            @Override
            public void run() {
                handlerForTimer.post(new Runnable() {
                    @Override
                    public void run() {
                        keepRequesting();
                    }
                });
            }
        };
        // The first tick comes after 100 ms, then one every 50 ms. Calling this after
        // releaseResources throws, because a cancelled Timer accepts no new tasks.
        timerAtual.schedule(task, 100, 50);
    }

    public void enableTrend() {
        trendEnabled = true;
    }

    int reqCnt = 0;
    int nextItem = 0;

    /**
     * Ring buffer index the next trend request should start from; trendInfo moves it after each
     * reply.
     */
    int trendNextRequest = 0;
    int trendLastRequest = -1;
    int trendActualSize = 0;
    int trendMaximumSize = 0;
    boolean trendEnabled = false;
    boolean graphTime = false;
    int timeoutTrend = 0;

    public void keepRequesting() {



        if (connectedState) {

            reqCnt++;
            // reqCnt counts ticks and resets when it passes 2, so while connected a full report is
            // requested every third 50 ms tick, about every 150 ms.
            if (reqCnt > (graphTime ? 2 : 2)) {
                reqCnt = 0;
                // Asks for the range from ERIL_VERSION to ERIL_INVALID; the values come back
                // through reportInfo.
                protoCmd.reqReport(ERIL_VERSION, ERIL_INVALID);
            }

        }
    }

    private Timer timerAtual = new Timer();
    private final Handler handlerForTimer = new Handler();
    private TimerTask task;



    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    String mConnectedDeviceName = "unknown";

    /**
     * Sends the new tag and shows a toast, then blocks the calling thread for 500 ms, stops and
     * drops the comm service, and blocks for 2 s more. An interrupt cuts the waits short and the
     * result is still true. mCommService is null afterwards, so a new service must be created
     * before talking to the sensor again.
     */
    public boolean setTag(String tag, MainActivity activity) {
        protoCmd.setTag(tag);
        String msg = "Setting: " + tag;
        Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        try {
            Thread.sleep(500);
            if (mCommService != null) {
                mCommService.stop();
                mCommService = null;
            }
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }

        return true;
    }

    public void reportInfo( int startIndex, int[] values )
    {
        // Negative offsets are ignored. ProtoCmd reads the offset as a signed byte, so offsets
        // above 127 arrive here as negative numbers.
        if (startIndex < 0) return;

        // Stops at ERIL_INVALID or at the end of values, whichever comes first: start 30 with
        // three values caches 30 and 31 and drops the third. The subscriber still gets the full,
        // unclipped array.
        for (int index = startIndex, vCnt = 0; (index < ERIL_INVALID) && ( vCnt < values.length ); index++, vCnt++ ) {
            this.cachedDataValid[index] = true;
            this.cachedData[index] = values[vCnt];
        }

        if (secondSubscriber != null) secondSubscriber.reportInfo(startIndex, values);
    }

    /**
     * Counts the samples between two ring positions, wrapping at trendMaximumSize: with size 100,
     * start 90 and end 10 give 100 - 90 + 10 = 20.
     */
    int getNumberOfSamples(int start, int end) {
        if (start <= end) return end - start;
        return (trendMaximumSize - start + end);
    }

    public int getMaxTrendSize() {
        return trendMaximumSize;
    }

    /**
     * Steps back trendLen slots with wraparound: current 5, length 20 and size 100 give 5 - 20 +
     * 100 = 85. A single addition only covers trendLen up to trendMaximumSize.
     */
    int getPreviousPtr(int current, int trendLen) {
        int result = current - trendLen;
        if (result < 0) result += trendMaximumSize;
        return result;
    }

    private int[] trendData = null;
    public int m_TrendStart = 0;
    public int m_TrendEnd = 0;

    private int trendReadState = 0;


    /**
     * Does something only once trendData exists. The first reply only carries the ring's start and
     * end, and points the next request at most 20 samples before end. Each later reply whose
     * startOffset differs from end is data: it is written into the ring and the next request moves
     * past it. The first such block also fixes m_TrendStart and m_TrendEnd, and the whole buffer
     * goes to the second subscriber. A later reply at end moves the request 50 slots back from
     * m_TrendStart.
     */
    public void trendInfo(int type, int startOffset, int start, int end, int[] values)
    {

        Log.d("trend", String.format("%d %d %d", startOffset, start, end));


        if (trendData != null) {
            if (trendReadState == 0) {
                int trendSize = getNumberOfSamples(start, end);
                // For example, start 0 and end 50 give 50 samples, capped to 20, so the next
                // request starts at 30.
                trendNextRequest = getPreviousPtr(end, (trendSize>20)?20:trendSize );
                trendReadState++;
            } else {
                if (startOffset != end) {
                    for (int i = 0; i < values.length; i++)
                        trendData[(startOffset + i) % trendMaximumSize] = values[i];
                    trendNextRequest = ((startOffset + values.length) % trendMaximumSize);
                    int newEnd = (startOffset + values.length) % trendMaximumSize;

                    if (trendReadState == 1) {
                        this.m_TrendStart = startOffset;
                        this.m_TrendEnd = newEnd;
                        trendReadState++;
                    }


                    if (secondSubscriber != null) secondSubscriber.trendInfo(type, 0, this.m_TrendStart, this.m_TrendEnd, trendData);

                } else if (trendReadState == 2) {
                    trendNextRequest = getPreviousPtr(m_TrendStart, 50);
                }
                // Every reply after the first one resets timeoutTrend.
                timeoutTrend = 0;
            }
        }
    }

    /**
     * index counts from m_TrendStart: with start 95 and size 100, index 10 reads slot 5.
     */
    public int getTrendData(int index) {
        if (trendData == null) return 0;
        return trendData[(index + m_TrendStart) % this.trendMaximumSize];
    }

    public int getTrendCount() {
        if (trendData == null) return 0;
        if (m_TrendStart <= m_TrendEnd)
            return m_TrendEnd - m_TrendStart;
        else
            return (trendMaximumSize - m_TrendStart + m_TrendEnd);
    }

    public void requestTrendCache() {
        if (secondSubscriber != null) secondSubscriber.trendInfo(
                0, 0, m_TrendStart, m_TrendEnd, trendData);
    }

    /**
     * No range check: itemToSend must be 0 to ERIL_INVALID_MAX - 1, and the value means something
     * only when isCachedDataGood returns true for it.
     */
    public int getCachedData(int itemToSend) {
        return cachedData[itemToSend];
    }

    public boolean isCachedDataGood(int itemToSend) {
        return cachedDataValid[itemToSend];
    }

    /**
     * A cancelled Timer cannot be reused, so postInit must not be called again on this object.
     */
    public void releaseResources() {
        // Stop the Bluetooth service
        if (mCommService != null) {
            mCommService.stop();
            mCommService = null;
        }
        if (task!=null)
            task.cancel();
        timerAtual.cancel();
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    /*
     * SubscriberIntf methods
     */

    @Override
    public void handleMessageSecond(int type, int value) {
        // Does nothing; this object handles its own messages in mHandler.
        return;
    }

    /*
     * Handles messages from the Bluetooth service and forwards
     * each one to the second subscriber.
     */

    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {


            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    blueToothState = msg.arg1;
                    // Polling in keepRequesting runs only while the reported state equals
                    // STATE_CONNECTED.
                    connectedState = (msg.arg1 == BluetoothCommService.STATE_CONNECTED);
                    break;
                case MESSAGE_WRITE:
                    break;
                case MESSAGE_READ: {
                    // Only the first arg1 bytes of readBuf are parsed.
                    byte[] readBuf = (byte[]) msg.obj;
                    // feed the received bytes to the protocol parser
                    protoCmd.parseRx(readBuf, msg.arg1);
                }
                break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    break;
                case MESSAGE_TOAST:
                    toast = msg.arg1;
                    break;
            }

            // Every message, including unknown codes, is forwarded after it is handled here, but
            // only with what and arg1; the device name string and byte payloads are not passed on.
            if (secondSubscriber != null) secondSubscriber.handleMessageSecond(msg.what, msg.arg1);

        }
    };

}
