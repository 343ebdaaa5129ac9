/*
 * Callbacks the scanner polls for watched beacons and scan mode; scanFailed defaults to doing
 * nothing.
 */
package com.melnebex.beaconutils

interface BeaconListener {
    fun beaconList(): List<BeaconData>
    fun beaconFound(beacon: BeaconInfo)
    fun scanMode(): BeaconScannerMode
    fun scanFailed(errorType: BeaconScanFailedErrorType) {}
}
