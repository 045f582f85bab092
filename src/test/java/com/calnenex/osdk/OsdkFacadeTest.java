/*
 * Exercises the EcgOpenApiHelper facade under Robolectric in three ways. Classic Bluetooth
 * discovery is driven by broadcast intents. BLE discovery is driven through the shadow adapter's
 * scan callback and main-looper time. A record and its items make a round trip through the DBApi
 * singleton. Each test initialises the SDK through OsdkTestEnv, records callbacks into a local
 * list in the order they arrive, and asserts that exact order. State created by an earlier test in
 * the same JVM can reach a later one, which is why the BLE test clears the static classic
 * discovery before starting.
 */
package com.calnenex.osdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.beans.RecordItem;
import com.calnenex.osdk.db.DBApi;
import com.calnenex.osdk.sdkUtils.EcgSdkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OsdkFacadeTest {

    /**
     * The test plays Android's part, sending the found and finished broadcasts through the
     * helper's app context. The list must then hold start, the one device and finished, in that
     * order and nothing else.
     */
    @Test
    public void discoveryReportsTheDeviceAndroidAnnouncesThenFinishes() {
        EcgOpenApiHelper helper = OsdkTestEnv.initOsdk();
        final List<String> events = new ArrayList<String>();
        helper.createBluetoothDiscovery(new EcgOpenApiCallback.BluetoothCallback() {
            @Override
            public void start() {
                events.add("start");
            }

            @Override
            public void finished() {
                events.add("finished");
            }

            @Override
            public void foundNewDevice(BluetoothDevice device, int rssi) {
                events.add("found " + device.getAddress() + " " + rssi);
            }
        });
        helper.startDiscovery();

        Context context = helper.getAppContext();
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB"));
        // EXTRA_RSSI is put as a short, the type Android uses for this extra; the callback
        // receives it as the int -60.
        found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60);
        context.sendBroadcast(found);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Broadcasts are delivered on the main looper, so nothing reaches the callback until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("start", events.get(0));
        assertEquals("found 00:11:22:33:AA:BB -60", events.get(1));
        assertEquals("finished", events.get(2));
        assertEquals(3, events.size());
    }

    /** The BLE scan reports each device once and finishes when its scan period is over. */
    @Test
    public void bleDiscoveryReportsEachDeviceOnceThenFinishes() {
        EcgOpenApiHelper helper = OsdkTestEnv.initOsdk();
        // startDiscovery prefers a classic discovery, and one made by an earlier test lives on in this JVM
        ReflectionHelpers.setStaticField(EcgSdkHelper.class, "mBluetoothDiscovery", null);
        final List<String> events = new ArrayList<String>();
        helper.createBleBluetoothDiscovery(new EcgOpenApiCallback.BluetoothCallback() {
            @Override
            public void start() {
                events.add("start");
            }

            @Override
            public void finished() {
                events.add("finished");
            }

            @Override
            public void foundNewDevice(BluetoothDevice device, int rssi) {
                events.add("found " + device.getAddress() + " " + rssi);
            }
        });
        helper.startDiscovery();

        // getSingleLeScanCallback returns the one LE scan callback registered with the shadow
        // adapter, which lets the test feed scan results by hand.
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:CC");
        // The same device is seen twice with different RSSI; only the first sighting (-70) may be
        // reported.
        scan.onLeScan(device, -70, new byte[0]);
        scan.onLeScan(device, -68, new byte[0]);
        // Advancing the main looper 10 s relies on the scan period ending within that time. After
        // that, finished is expected and the adapter's LE callback list must be empty.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        assertEquals(Arrays.asList("start", "found 00:11:22:33:AA:CC -70", "finished"), events);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    /**
     * A record and its items survive the database: a partial update keeps fields left at "",
     * isFromServer (stored inverted) reads back as set, and items come back ordered by fileNum.
     */
    @Test
    public void recordRoundTripThroughDbApi() {
        OsdkTestEnv.initOsdk();
        DBApi db = DBApi.getInstance();

        // The record starts with status 12 and no md5. The id that insertRecord leaves in
        // record.id is then used by the items, the update and the read-back check.
        Record record = new Record();
        record.uid = "u1";
        record.deviceId = "B09180600001";
        record.createRecordTime = "20240102030405";
        record.fileUniqueId = "round-trip-1";
        record.duration = "30";
        record.size = "12";
        record.dataFileStatus = 12;
        assertNotNull(db.insertRecord(record, false));

        // Items are inserted out of order (fileNum 1 before 0), so the read-back order proves
        // sorting by fileNum rather than by insertion.
        RecordItem second = new RecordItem();
        second.recordId = record.id;
        second.fileName = "b";
        second.fileNum = 1;
        db.insertRecordItem(second);
        RecordItem first = new RecordItem();
        first.recordId = record.id;
        first.fileName = "a";
        first.fileTime = "2024-01-02 03:04:05";
        first.fileNum = 0;
        db.insertRecordItem(first);

        // Only id, md5, status and isFromServer are set. The deviceId and duration assertions
        // below check that the other stored fields survive.
        Record update = new Record();
        update.id = record.id;
        update.md5 = "0123456789abcdef0123456789abcdef";
        update.dataFileStatus = 41;
        update.isFromServer = true;
        db.updateRecord(update);

        Record read = db.getRecord("round-trip-1");
        assertEquals(record.id, read.id);
        assertEquals("B09180600001", read.deviceId);
        assertEquals("30", read.duration);
        assertEquals("0123456789abcdef0123456789abcdef", read.md5);
        assertEquals(41, read.dataFileStatus);
        assertTrue(read.isFromServer);
        assertEquals(2, read.recordItems.size());
        assertEquals("a", read.recordItems.get(0).fileName);
        assertEquals("2024-01-02 03:04:05", read.recordItems.get(0).fileTime);
        assertEquals("b", read.recordItems.get(1).fileName);

        // After removal the items are gone, and a lookup by fileUniqueId still returns a Record
        // object, but not one with this id.
        db.removeRecord(record.id);
        assertTrue(db.getRecordItem(record.id).isEmpty());
        assertFalse(record.id.equals(db.getRecord("round-trip-1").id));
    }
}
