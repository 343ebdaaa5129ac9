/*
 * Handles scan-result broadcasts and passes them to BeaconScanner: an error code goes to
 * manageScanError, otherwise each ScanResult goes to manageScanResult.
 */
package com.melnebex.beaconutils.receiver

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import com.melnebex.beaconutils.BeaconScanner

/**
 * getIntExtra returns this when the intent has no error code.
 */
private const val BLE_DEFAULT_ERROR_CODE = -1

class BeaconScanReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        // An error code stops the handler here, so any results in that intent are skipped.
        intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, BLE_DEFAULT_ERROR_CODE).let {
            if (it != BLE_DEFAULT_ERROR_CODE) {
                BeaconScanner.manageScanError(it)
                return
            }
        }

        // The typed overload exists from Android 13; a missing list gives null, so nothing is
        // forwarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ScanResult::class.java)
        }
        else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
        }?.forEach { scanResult ->
            BeaconScanner.manageScanResult(scanResult)
        }
    }
}
