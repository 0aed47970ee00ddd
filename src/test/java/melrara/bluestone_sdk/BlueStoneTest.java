/*
 * Robolectric unit tests for BlueStone's averaging and its reading list. Each test fills rssiList
 * directly through withReadings, skipping any scan, then calls averageRssi with a sample size and
 * checks both the returned value and what is left in the list. The expected values fix the
 * sentinels: -150 when there are not more readings than the sample size or the sample is rejected,
 * and -160 when too few readings survive filtering. A last test round-trips a BlueStone through
 * Java serialization.
 */
package melrara.bluestone_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BlueStoneTest {

    /**
     * All readings share one address and one time stamp, so age filtering drops all of them or
     * none.
     */
    private static BlueStone withReadings(long timeStamp, int... rssis) {
        BlueStone stone = new BlueStone();
        for (int rssi : rssis) {
            stone.rssiList.add(new TimedRssi("AA:BB:CC:DD:EE:01", rssi, timeStamp));
        }
        return stone;
    }

    private static BlueStone withReadings(int... rssis) {
        return withReadings(System.currentTimeMillis(), rssis);
    }

    @Test
    public void averageNeedsMoreThanSampleSizeReadings() {
        // Exactly five readings with sample size five is not enough, so the test expects -150
        // rather than -60.
        assertEquals(-150, withReadings(-60, -60, -60, -60, -60).averageRssi(5));
    }

    @Test
    public void averageDropsOutliersAroundTheMedian() {
        BlueStone stone = withReadings(-60, -60, -60, -60, -60, -60, -100);
        // The -100 outlier is removed from the list itself, leaving six readings that average -60.
        assertEquals(-60, stone.averageRssi(5));
        assertEquals(6, stone.rssiList.size());
    }

    @Test
    public void noisySampleIsRejectedAndCleared() {
        // An even split between -40 and -100 is expected to be rejected as a whole and to empty
        // the list.
        BlueStone stone = withReadings(-40, -40, -40, -100, -100, -100);
        assertEquals(-150, stone.averageRssi(5));
        assertTrue(stone.rssiList.isEmpty());
    }

    @Test
    public void fewerThanFiveSurvivorsGiveMinus160() {
        // Four readings exceed sample size 2, but fewer than five survive filtering, which gives
        // -160.
        assertEquals(-160, withReadings(-60, -60, -60, -100).averageRssi(2));
    }

    @Test
    public void readingsOlderThanOneSecondAreDropped() {
        long old = System.currentTimeMillis() - 2000;
        BlueStone stone = withReadings(old, -60, -60, -60, -60, -60, -60);
        assertEquals(old, stone.lastRssiTime());
        // Readings two seconds old are discarded before averaging, so none remain and the result
        // is -150.
        assertEquals(-150, stone.averageRssi(5));
        assertEquals(0, stone.lastRssiTime());
    }

    @Test
    public void blueStoneWithReadingsSerializes() throws Exception {
        BlueStone stone = withReadings(-60, -70);
        stone.beacon = "AA:BB:CC:DD:EE:01";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(stone);
        BlueStone copy = (BlueStone) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(stone.beacon, copy.beacon);
        // The list keeps its order through serialization, so the second reading is still -70.
        assertEquals(-70, copy.rssiList.get(1).RSSI);
    }
}
