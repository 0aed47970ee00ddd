/*
 * Keeps timestamped RSSI readings for one device and turns them into a single filtered strength
 * value. The caller appends readings to rssiList, and averageRssi first drops readings older than
 * one second via cleanRssi. It then uses the median, mean and standard deviation of what remains
 * to reject a noisy sample or trim outliers, removing entries from the shared list as it goes.
 */
package melrara.bluestone_sdk;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BlueStone implements Serializable {

    public String beacon;
    /**
     * Assumed to be oldest first, because cleanRssi trims from the front and lastRssiTime reads
     * the last entry.
     */
    public List<TimedRssi> rssiList = new ArrayList<>();
    /**
     * The manager sets this from byte 17 of each scan record, and ingoreCounter takes a copy of it
     * when the device becomes, or stops being, the current device.
     */
    public byte counter;
    public byte ingoreCounter;

    public long lastRssiTime(){
        // Returns 0 when there are no readings.
        if(rssiList.size() != 0){
            return rssiList.get(rssiList.size()-1).timeStamp;
        }
        return 0;
    }

    public int averageRssi(int sampleSize){
        cleanRssi();
        // Returned unchanged unless more than sampleSize fresh readings remain; for example, 25
        // readings with sampleSize 25 still give -150.
        int RSSI_Average = -150;
        if(rssiList.size() > sampleSize){
            List<Integer> sortedRssi = new ArrayList<>();
            for(TimedRssi TR : rssiList){
                sortedRssi.add(TR.RSSI);
            }
            Collections.sort(sortedRssi);

            //Calculate Median
            int median = 0;
            // For an even count the median is the integer mean of the two middle values; for
            // example, sorted -70 and -64 give -67.
            if (sortedRssi.size() % 2 == 0)
                median = (sortedRssi.get(sortedRssi.size()/2) + sortedRssi.get(sortedRssi.size()/2 - 1))/2;
            else
                median = sortedRssi.get(sortedRssi.size()/2);
            Log.e("SMO_Product", "RSSI_Median: "+median);

            //Calculate Average
            int Sum = 0;
            int listCount = 0;
            int Average = 0;
            for(TimedRssi TR : rssiList){
                listCount++;
                Sum = Sum+TR.RSSI;
            }
            Average = Sum/listCount;

            //Calculate Standard Deviation
            double StdDev = 0;
            double squaredDeviations = 0;
            for(TimedRssi TR : rssiList){
                squaredDeviations += (Average - TR.RSSI) * (Average - TR.RSSI);
            }
            StdDev = squaredDeviations/listCount;
            StdDev = Math.sqrt(StdDev);

            //Reset counters for recalculation
            listCount = 0;
            Sum = 0;
            squaredDeviations = 0;

            Log.e("SMO_Product", "RSSI_StdDev1: "+StdDev);

            //Reject the whole sample if it is too noisy
            final double cutOff_StdDev = 20;
            // A spread above 20 clears every reading, so the list must refill past sampleSize
            // before anything other than -150 comes back.
            if(StdDev > cutOff_StdDev){
                Log.e("SMO_Product", "RSSI_StdDev1: Rejecting sample above "+cutOff_StdDev+"StdDevs.");
                rssiList.clear();
                return RSSI_Average;
            }
            //Drop readings outside +/- 2 StdDevs of the median
            for(Iterator<TimedRssi> i = rssiList.iterator(); i.hasNext();){
                TimedRssi TR = i.next();
                // The bounds are centred on the median, not the mean; for example, a median of -60
                // and a StdDev of 5 keep readings from -70 to -50.
                if((TR.RSSI > median + 2*StdDev) || (TR.RSSI < median - 2*StdDev) ){
                    i.remove();
                }
            }

            //Recalculate Average
            for(TimedRssi TR : rssiList){
                listCount++;
                Sum = Sum+TR.RSSI;
            }
            Average = Sum/listCount;

            //Recalculate Standard Deviation
            for(TimedRssi TR : rssiList){
                squaredDeviations += (Average - TR.RSSI) * (Average - TR.RSSI);
            }
            StdDev = squaredDeviations/listCount;
            StdDev = Math.sqrt(StdDev);
            Log.e("SMO_Product", "RSSI_Average: "+Average);
            // Fewer than five readings left after trimming yields -160, which differs from the
            // -150 returned for too few or too noisy samples.
            if(listCount<5){
                RSSI_Average = -160;
            }
            else{
                RSSI_Average = Average;
            }
        }
        return RSSI_Average;
    }

    public void cleanRssi(){
        long currentTime = System.currentTimeMillis();
        // Removes readings older than 1000 ms from the front and stops at the first recent one.
        while(rssiList.size()>0 && currentTime - rssiList.get(0).timeStamp > 1000){
            rssiList.remove(0);
        }
    }


}
