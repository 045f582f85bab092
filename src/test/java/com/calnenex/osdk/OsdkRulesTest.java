/*
 * Plain JUnit tests, run without the Robolectric runner. The MD5 test writes the three bytes of
 * "abc" to a file so the string and file digests are compared against the same known value. The
 * reconnect tests drive BluetoothReconnect by hand with connect outcomes. Calls records each
 * callback as a string, so the expected list spells out the whole retry sequence.
 */
package com.calnenex.osdk;

import com.calnenex.bluetooth.BluetoothReconnect;
import com.calnenex.osdk.util.MD5Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Rules of the SDK paths that need no Android: MD5 digests and the Bluetooth reconnect loop. */
public class OsdkRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void md5OfStringAndFileMatchTheKnownVector() throws Exception {
        File f = tmp.newFile("abc.txt");
        FileOutputStream out = new FileOutputStream(f);
        out.write("abc".getBytes("UTF-8"));
        out.close();

        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.getMD5("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.getFileMD5String(f));
    }

    /** Records the callback calls as strings. */
    private static class Calls implements BluetoothReconnect.ReconnectCallback {
        final List<String> list = new ArrayList<String>();

        @Override
        public void doConnect(int curTimes, int maxTrys) {
            list.add("try " + curTimes + "/" + maxTrys);
        }

        @Override
        public void connectFinished(boolean ok) {
            list.add("finished " + ok);
        }

        @Override
        public void connectFailed() {
            list.add("failed");
        }
    }

    @Test
    public void firstConnectGivesUpAfterMaxTries() {
        Calls calls = new Calls();
        BluetoothReconnect reconnect = new BluetoothReconnect(calls);
        reconnect.setTryMax(3);
        reconnect.startConnect();
        // Five failures against a limit of 3: failures after the third must produce no further
        // tries, and connectFailed is reported exactly once.
        for (int i = 0; i < 5; i++) {
            reconnect.connectFailed(null);
        }
        assertEquals(Arrays.asList("try 1/3", "try 2/3", "try 3/3", "failed"), calls.list);
    }

    @Test
    public void lostLinkIsRetriedAndReportedLostWhenRetriesRunOut() {
        Calls calls = new Calls();
        BluetoothReconnect reconnect = new BluetoothReconnect(calls);
        reconnect.setTryMax(2);
        reconnect.startConnect();
        // After the first connect succeeds, a lost link restarts counting at 1. Once both retries
        // fail, it ends with connectFinished(false), not connectFailed.
        reconnect.connected(null);
        reconnect.lostConnect();
        reconnect.connectFailed(null);
        reconnect.connectFailed(null);
        // closed: a late loss starts nothing
        reconnect.close();
        reconnect.lostConnect();
        assertEquals(Arrays.asList("try 1/2", "finished true", "try 1/2", "try 2/2", "finished false"), calls.list);
    }
}
