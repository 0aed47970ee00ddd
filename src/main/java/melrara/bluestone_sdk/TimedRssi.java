/*
 * Plain serializable record of one beacon reading, holding the beacon identifier, its signal
 * strength and its arrival time in public mutable fields.
 */
package melrara.bluestone_sdk;

import java.io.Serializable;

/**
 * One RSSI reading of a beacon, stamped with the time in ms at which it arrived.
 */
public class TimedRssi implements Serializable {

    public String beacon;
    public int RSSI;
    public long timeStamp;

    public TimedRssi(String beacon, int RSSI, long timeStamp){
        this.beacon = beacon;
        this.RSSI = RSSI;
        this.timeStamp = timeStamp;
    }
}
