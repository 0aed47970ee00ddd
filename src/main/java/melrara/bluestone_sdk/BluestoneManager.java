/*
 * Scans for Bluetooth LE advertisers, keeps a BlueStone per device address and reports each
 * filtered signal strength to a listener as in or out of range. The constructor picks a scan
 * callback by API level and asks for Bluetooth to be enabled, but it does not start scanning.
 * setListener must be called first, because it both sets the listener that scanLeDevice and
 * parseScanRecord call and starts the first scan. Each matching advertisement goes through
 * parseScanRecord, which appends a reading, throttles repeats for the current device and compares
 * averageRssi with -rssiIgnore. A scan ends after SCAN_PERIOD ms through a Handler post, or
 * earlier on stopScan.
 */
package melrara.bluestone_sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BluestoneManager {

    private static final String TAG = BluestoneManager.class.getSimpleName();

    /**
     * Request code sent with the enable intent, so the result arrives in the Activity's
     * onActivityResult.
     */
    private int REQUEST_ENABLE_BT = 1;

    private Handler mHandler;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    private String bindTargetId;
    private BlueStoneListener mBlueStoneListener;
    /**
     * Milliseconds before a started scan is stopped automatically; the default of 600000 is ten
     * minutes.
     */
    private long SCAN_PERIOD = 600000;
    /**
     * A positive magnitude: an averaged RSSI below its negation counts as out of range.
     */
    private int rssiIgnore = 55;
    /**
     * averageRssi computes a value only when more than this many readings fall within the last
     * second.
     */
    private int sampleSize = 25;
    /**
     * The device last reported in range; together with lastProductUpdate it throttles repeat
     * reports.
     */
    private BlueStone currentBlueStone;
    private long lastProductUpdate;
    private final Context context;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private ScanCallback mScanCallback;
    /**
     * Keyed by device address; an entry is created on the first matching advertisement and nothing
     * here removes it.
     */
    private HashMap<String,BlueStone> products = new HashMap<>();


    /**
     * context must be an Activity, because the callbacks, enable requests and menu refreshes cast
     * it.
     */
    public BluestoneManager(Context context, int rssiIgnore, int sampleSize, long SCAN_PERIOD) {
        this.context = context;
        this.SCAN_PERIOD = SCAN_PERIOD;
        this.rssiIgnore = rssiIgnore;
        this.sampleSize = sampleSize;

        mHandler = new Handler();

        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Only shows a warning; construction continues.
            Toast.makeText(context, "BLE Not Supported",
                    Toast.LENGTH_SHORT).show();
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(context, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            // Returns without setting either scan callback.
            return;
        }
        else {

            // Device scan callback.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and above results come through BluetoothLeScanner; batch results and
                // scan failures are ignored.
                mScanCallback = new ScanCallback() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        parseScanRecord(result.getScanRecord().getBytes(), result.getRssi(), result.getDevice());
                    }
                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                    }
                    @Override
                    public void onScanFailed(int errorCode) {
                    }
                };
            }
            else {
                // On older APIs each result is posted to the UI thread, so parseScanRecord and the
                // product map are touched from that one thread.
                mLeScanCallback =
                        new BluetoothAdapter.LeScanCallback() {
                            @Override
                            public void onLeScan(final BluetoothDevice device, final int rssi,
                                                 final byte[] scanRecord) {
                                ((Activity)context).runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        parseScanRecord(scanRecord, rssi, device);
                                    }
                                });
                            }
                        };
            }

            // Does not wait for the user's answer; scanning begins only when setListener or
            // startScan is called.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ((Activity) context).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
    }



    /**
     * With enable true, this schedules a stop after SCAN_PERIOD ms and then starts scanning.
     * With the adapter off or missing, it only asks the user to turn Bluetooth on.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ((Activity)context).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                return;
            }
            else{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    // The scanner, low-latency settings and an empty filter list are rebuilt on
                    // every start.
                    mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    filters = new ArrayList<ScanFilter>();

                }
            }
            // Stops scanning after a pre-defined scan period, in place of any stop still pending.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The timeout path mirrors the disable branch: it clears mScanning, notifies
                    // the listener and stops whichever scanner API is in use.
                    mScanning = false;
                    mBlueStoneListener.onScanStop();
                    ((Activity)context).invalidateOptionsMenu();
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                    else {
                        mLEScanner.stopScan(mScanCallback);
                    }
                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBlueStoneListener.onScanStart();
            ((Activity)context).invalidateOptionsMenu();
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
            else{
                mLEScanner.startScan(filters, settings, mScanCallback);
            }
        } else {
            // Cancels the pending timeout, so it cannot fire a second onScanStop later.
            mHandler.removeCallbacksAndMessages(null);
            mScanning = false;
            mBlueStoneListener.onScanStop();
            ((Activity)context).invalidateOptionsMenu();
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            else if(mLEScanner != null){
                mLEScanner.stopScan(mScanCallback);
            }
        }
    }



    public void parseScanRecord(byte[] scanRecord, int rssi, BluetoothDevice device){
        // Bytes 10 to 12 of the raw advertisement are written as signed decimals joined by spaces
        // and compared with a fixed marker.
        String ByteString = ByteArrayToString(Arrays.copyOfRange(scanRecord, 10, 13));
        if(!ByteString.equals("83 77 79 ")){
            //Ignore devices without the expected marker bytes
            return;
        }
        if (mScanning) {

            // On older APIs the scan is restarted after each match, while newer APIs leave the
            // scan running.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
        // The device address keys the product map and is what the listener receives as the target.
        bindTargetId = device.getAddress();

        BlueStone product;
        if(!products.containsKey(bindTargetId)){
            product = new BlueStone();
            product.beacon = bindTargetId;
            products.put(product.beacon,product);
        }
        product = products.get(bindTargetId);

        // Byte 17 is stored raw, so the record needs at least 18 bytes or the indexing throws.
        product.counter = scanRecord[17];
        product.rssiList.add(new TimedRssi(bindTargetId,rssi,System.currentTimeMillis()));
        // While the current device was reported in range within the last 3000 ms, its readings are
        // stored but neither averaged nor reported; other devices are still evaluated.
        if(currentBlueStone == product &&  System.currentTimeMillis() - lastProductUpdate < 3000){
            return; //Throttle repeated reports for the current product
        }
        // The raw reading is replaced by the filtered value, which can be -150 or -160 when clean
        // data is short; either falls below -rssiIgnore for any rssiIgnore under 150.
        rssi = product.averageRssi(sampleSize);

        // For example, with rssiIgnore 55 an average of -60 is reported out of range and -50 in
        // range.
        if(rssi < -rssiIgnore){
            mBlueStoneListener.onBlueStoneCallBack(bindTargetId,false,scanRecord, rssi);
        }
        else{
            // When the current device changes, both the old and the new device have ingoreCounter
            // set to their latest counter.
            if(currentBlueStone != null){
                currentBlueStone.ingoreCounter = currentBlueStone.counter;
            }
            currentBlueStone = product;
            currentBlueStone.ingoreCounter = currentBlueStone.counter;
            lastProductUpdate = System.currentTimeMillis();
            mBlueStoneListener.onBlueStoneCallBack(bindTargetId, true, scanRecord, rssi);
        }
    }

    public String ByteArrayToString(byte[] ba)
    {
        // Each byte is written as a signed decimal followed by a space; for example, {1, -2} gives
        // "1 -2 ".
        StringBuilder decimals = new StringBuilder(ba.length * 2);
        for (byte b : ba)
            decimals.append(b + " ");
        return decimals.toString();
    }

    public interface BlueStoneListener {
        public void onBlueStoneCallBack(String target, boolean inRange, byte[] scanRecord, int rssi);
        public void onScanStop();
        public void onScanStart();
    }

    /**
     * Starts a scan immediately, so a listener is in place before any scan callback or report.
     */
    public void setListener(BlueStoneListener listener) {
        mBlueStoneListener = listener;
        scanLeDevice(true);
    }

    public void stopScan(){
        mScanning = false;
        // Runs the disable branch of scanLeDevice, which cancels the timeout and notifies the
        // listener.
        scanLeDevice(mScanning);
    }

    public void startScan(){
        mScanning = true;
        // Calling this during a scan cancels the old timeout and restarts the SCAN_PERIOD
        // countdown.
        scanLeDevice(mScanning);
    }

    public void updateRssiIgnore(int rssiIgnore){
        // Applies from the next report that reaches the range check.
        this.rssiIgnore = rssiIgnore;
    }

    public void updateSampleSize(int sampleSize){
        // Applies on the next averageRssi call.
        this.sampleSize = sampleSize;
    }

    public void updateScanTimeout(long SCAN_PERIOD){
        // Applies only to scans started after this call; a pending timeout keeps its old delay.
        this.SCAN_PERIOD = SCAN_PERIOD;
    }



}
