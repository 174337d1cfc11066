/*
 * Checks how MyDataObject caches reported items and passes them to its second subscriber. The
 * anonymous SubscriberIntf writes each call into heard as text, so a single list comparison checks
 * both the order and the contents of what was forwarded.
 */
package br.com.talvenix.emv650config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyDataObjectTest {

	private final List<String> heard = new ArrayList<String>();
	private final SubscriberIntf subscriber = new SubscriberIntf() {
		public void reportInfo(int itemToSend, int[] rp) {
			heard.add("report " + itemToSend + " " + Arrays.toString(rp));
		}
		public void handleMessageSecond(int type, int value) {
			heard.add("message " + type + " " + value);
		}
		public void trendInfo(int type, int startOffset, int start, int end, int[] rp) {
		}
	};

	@Test
	public void reportsAreCachedUpToItem31AndForwardedWhole() {
		MyDataObject data = new MyDataObject();
		data.setSecondSubscriber(subscriber);
		heard.clear();
		// Items 30, 31 and 32 arrive as 1, 2 and 3; only 30 and 31 are cached, yet the whole array
		// is forwarded.
		data.reportInfo(30, new int[] { 1, 2, 3 });
		assertEquals(1, data.getCachedData(30));
		assertEquals(2, data.getCachedData(31));
		assertFalse(data.isCachedDataGood(32));
		// A start of -1 is neither cached nor forwarded, so heard still holds one entry.
		data.reportInfo(-1, new int[] { 5 });
		assertEquals(Arrays.asList("report 30 [1, 2, 3]"), heard);
	}

	@Test
	public void newSubscriberHearsTheCacheThenTheState() {
		MyDataObject data = new MyDataObject();
		data.reportInfo(2, new int[] { 4000 });
		data.reportInfo(20, new int[] { 10 });
		// The state change goes through the handler, so the main looper must be idled before
		// connectedState changes.
		data.mHandler.obtainMessage(MyDataObject.MESSAGE_STATE_CHANGE, 3, -1).sendToTarget();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(data.connectedState);

		data.setSecondSubscriber(subscriber);
		// A subscriber added late first hears each cached item in item order, then a type 1
		// message that carries the state value 3 sent above.
		assertEquals(Arrays.asList("report 2 [4000]", "report 20 [10]", "message 1 3"), heard);
	}
}
