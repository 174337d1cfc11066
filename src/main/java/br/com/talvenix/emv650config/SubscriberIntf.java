/*
 * Receives cached report values, Bluetooth service message codes and trend ring data.
 */
package br.com.talvenix.emv650config;

public interface SubscriberIntf {

    void reportInfo(int itemToSend, int[] rp);

    void handleMessageSecond(int type, int value);

    void trendInfo(int type, int startOffset, int start, int end, int rp[]);

}
