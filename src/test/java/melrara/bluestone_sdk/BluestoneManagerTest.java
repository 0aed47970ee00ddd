/*
 * Robolectric tests for BluestoneManager that drive the shadow Bluetooth adapter, the LE scanner
 * and the main looper. Each test builds a manager on a real activity and records every listener
 * event as a string in heard. It then feeds fake advertisements straight into the scan callbacks
 * the manager registered, and advances the looper clock to fire the scan timeout. The assertions
 * compare the recorded event order, the started activity requests, the toasts and the scanner's
 * registered callbacks.
 */
package melrara.bluestone_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluestoneManagerTest {

    /**
     * Event log in arrival order, holding "start", "stop", or the target, "in" or "out" and the
     * reported rssi joined by spaces, for example "AA:BB:CC:DD:EE:01 in -50".
     */
    private final List<String> heard = new ArrayList<>();
    private final BluestoneManager.BlueStoneListener listener = new BluestoneManager.BlueStoneListener() {
        @Override
        public void onBlueStoneCallBack(String target, boolean inRange, byte[] scanRecord, int rssi) {
            heard.add(target + (inRange ? " in " : " out ") + rssi);
        }
        @Override
        public void onScanStop() { heard.add("stop"); }
        @Override
        public void onScanStart() { heard.add("start"); }
    };
    private Activity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * The adapter is enabled before construction because the tests expect a scan already running,
     * with "start" recorded, when this helper returns. The scan timeout is fixed at 10000 ms.
     */
    private BluestoneManager scanning(int rssiIgnore, int sampleSize) {
        shadowOf(adapter).setEnabled(true);
        BluestoneManager manager = new BluestoneManager(activity, rssiIgnore, sampleSize, 10000);
        manager.setListener(listener);
        return manager;
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /** Hands an advertisement to the callback that the manager registered with the LE scanner. */
    private void advertiseWithMarker(String address, int rssi, byte marker) {
        // The bytes never change except the marker at index 12. advertise always passes 79, and 80
        // is expected to produce no listener event.
        byte[] bytes = {2, 1, 6, 15, -1, 0, 0, 0, 0, 0, 83, 77, marker, 0, 0, 0, 0, 7};
        // Callbacks are invoked directly, and tests read heard right afterwards without idling the
        // looper.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), rssi, 0);
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void advertise(String address, int rssi, int times) {
        for (int i = 0; i < times; i++) {
            advertiseWithMarker(address, rssi, (byte) 79);
        }
    }

    private String last() {
        return heard.get(heard.size() - 1);
    }

    @Test
    public void setUpWithoutAdapterToastsAndAsksNothing() {
        // Bluetooth support is switched off before construction, and the test expects toasts and
        // no request to enable Bluetooth.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        new BluestoneManager(activity, 55, 5, 10000);
        assertTrue(ShadowToast.showedToast("BLE Not Supported"));
        assertEquals(activity.getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void adapterOffAsksToTurnBluetoothOnAndStartsNoScan() {
        // Unlike in scanning(), the adapter is left disabled here.
        BluestoneManager manager = new BluestoneManager(activity, 55, 5, 10000);
        manager.setListener(listener);
        manager.startScan();
        // Three enable requests, each with request code 1, are expected after construction,
        // setListener and startScan.
        for (int i = 0; i < 3; i++) {
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
            assertEquals(1, request.requestCode);
        }
        // Twenty seconds is past the 10000 ms timeout, yet neither start nor stop may reach the
        // listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(heard.isEmpty());
    }

    @Test
    public void scanStartsStopsByItselfAndOnRequest() {
        BluestoneManager manager = scanning(55, 5);
        assertEquals(List.of("start"), heard);
        assertEquals(1, scanner().getActiveScans().size());
        // A single low-latency scan is expected to be active.
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scanner().getActiveScans().get(0).scanSettings().getScanMode());
        // Advancing by exactly the 10000 ms timeout stops the scan and unregisters its callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(List.of("start", "stop"), heard);
        assertTrue(scanner().getScanCallbacks().isEmpty());

        manager.startScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // This stop must cancel the pending timeout. That timer would otherwise fire 10000 ms
        // after the earlier start, stop the newer scan and leave no callback registered.
        manager.stopScan();
        manager.startScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, scanner().getScanCallbacks().size());
        manager.stopScan();
        // Only one more stop is expected, so the stopped scan's timeout must not add a second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20000));
        assertEquals(List.of("start", "stop", "start", "stop", "start", "stop"), heard);
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void beaconsAreReportedInAndOutOfRange() {
        scanning(55, 5);
        // An advertisement with marker 80 is ignored entirely.
        advertiseWithMarker("AA:BB:CC:DD:EE:01", -90, (byte) 80);
        assertEquals(List.of("start"), heard);

        // With sample size 5, each of the first five readings is reported out of range at -150,
        // because the average needs more than five readings.
        advertise("AA:BB:CC:DD:EE:01", -50, 5);
        assertEquals("AA:BB:CC:DD:EE:01 out -150", last());
        // The sixth reading averages -50, within the ignore level of 55, so it is reported in
        // range.
        advertise("AA:BB:CC:DD:EE:01", -50, 1);
        assertEquals("AA:BB:CC:DD:EE:01 in -50", last());
        // -70 lies beyond the ignore level of 55, so this beacon's sixth reading is reported out
        // at -70. heard now holds 1 + 5 + 1 + 6 = 13 events.
        advertise("AA:BB:CC:DD:EE:02", -70, 6);
        assertEquals("AA:BB:CC:DD:EE:02 out -70", last());
        assertEquals(13, heard.size());

        // Another in-range reading for a beacon already reported in range adds no event.
        advertise("AA:BB:CC:DD:EE:01", -50, 1);
        assertEquals(13, heard.size());
    }

    @Test
    public void tuningTakesEffectAtTheNextResultAndScan() {
        BluestoneManager manager = scanning(55, 5);
        advertise("AA:BB:CC:DD:EE:02", -70, 6);
        assertEquals("AA:BB:CC:DD:EE:02 out -70", last());
        // The larger sample size applies to the very next result, where seven readings no longer
        // exceed ten, so the result is -150.
        manager.updateSampleSize(10);
        advertise("AA:BB:CC:DD:EE:02", -70, 1);
        assertEquals("AA:BB:CC:DD:EE:02 out -150", last());
        manager.updateSampleSize(5);
        // With ignore level 80, the same -70 average, now taken over eight readings, counts as in
        // range.
        manager.updateRssiIgnore(80);
        advertise("AA:BB:CC:DD:EE:02", -70, 1);
        assertEquals("AA:BB:CC:DD:EE:02 in -70", last());

        manager.stopScan();
        // The new timeout applies from the next startScan and ends that scan after 1000 ms.
        manager.updateScanTimeout(1000);
        manager.startScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("stop", last());
    }

    @Test
    public void byteArrayToStringWritesSignedDecimals() {
        // Each byte is written as a signed decimal followed by a space, including after the last
        // byte.
        assertEquals("1 -2 ", scanning(55, 5).ByteArrayToString(new byte[] {1, -2}));
    }
}
