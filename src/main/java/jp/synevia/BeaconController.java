/*
 * Starts and stops a Bluetooth LE scan whose callback only logs each result. Both calls look up
 * the scanner again each time and do nothing except log when it is unavailable.
 */
package jp.synevia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

/**
 * Beacon（Bluetooth LE）検知の開始・停止を行うクラス
 */
public class BeaconController {
    private static final String TAG = BeaconController.class.getSimpleName();

    /**
     * One static callback is shared by start and stop, because stopScan identifies the scan to end
     * by the same callback object that was passed to startScan.
     */
    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d(TAG, "onScanResult: " + result);
        }
    };

    /**
     * Beacon検知を開始する
     */
    public static void startMonitoring() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    /**
     * Beacon検知を停止する
     */
    public static void stopMonitoring() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    private static BluetoothLeScanner getScanner() {
        BluetoothManager manager = (BluetoothManager) MyApplication.getInstance()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        // Each step yields null when the step before it did; getBluetoothLeScanner itself returns
        // null while Bluetooth is turned off.
        BluetoothAdapter adapter = (manager != null) ? manager.getAdapter() : null;
        BluetoothLeScanner scanner = (adapter != null) ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            Log.d(TAG, "Bluetooth LEが利用できません");
        }
        return scanner;
    }
}
