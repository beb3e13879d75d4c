/*
 * Starts and stops BLE scans for the whole app, with one pair of methods on the Lollipop
 * BluetoothLeScanner and one pair on the older BluetoothAdapter.startLeScan. Each call looks up
 * the default adapter at that moment and does nothing to the radio when the adapter is missing or
 * off. The public flag records whether a scan was started, and every stop method clears it. A stop
 * must get the same callback object its start got, because the platform identifies the scan by
 * that callback.
 */
package jp.co.melsalor.salonapps.application;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.os.Build;
import android.support.annotation.RequiresApi;

/** Runs the BLE scan for stamp beacons; with no Bluetooth adapter, or the adapter off, there is no scan. */
public class MisepuriApplication extends Application {

    /** True while a beacon scan runs. */
    public volatile boolean isBeaconServiceConnected;

    private BluetoothAdapter getEnabledAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth, and a disabled adapter is
        // treated the same way, so callers get null in both cases.
        return adapter != null && adapter.isEnabled() ? adapter : null;
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public void startScanBLE(ScanCallback callback) {
        BluetoothAdapter adapter = getEnabledAdapter();
        if (adapter != null) {
            adapter.getBluetoothLeScanner().startScan(callback);
            // startScan returns nothing, so the flag is set as soon as the call returns without
            // throwing.
            isBeaconServiceConnected = true;
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopScanBLE(ScanCallback callback) {
        BluetoothAdapter adapter = getEnabledAdapter();
        if (adapter != null) {
            adapter.getBluetoothLeScanner().stopScan(callback);
        }
        // The flag is cleared even when no adapter was found, so it still falls if Bluetooth was
        // switched off during a scan.
        isBeaconServiceConnected = false;
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startLegacyScanBLE(BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter adapter = getEnabledAdapter();
        if (adapter != null) {
            // The legacy call reports whether the scan began, and the flag takes that result.
            // Without an adapter, the flag keeps its old value.
            isBeaconServiceConnected = adapter.startLeScan(callback);
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stopLegacyScanBLE(BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter adapter = getEnabledAdapter();
        if (adapter != null) {
            adapter.stopLeScan(callback);
        }
        isBeaconServiceConnected = false;
    }
}
