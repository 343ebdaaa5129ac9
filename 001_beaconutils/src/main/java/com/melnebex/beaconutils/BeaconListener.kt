/*
 * Implementers supply a BeaconData list and scan mode, receive BeaconInfo detections, and may skip
 * scanFailed, which defaults to a no-op.
 */
package com.melnebex.beaconutils

interface BeaconListener {
    fun beaconList(): List<BeaconData>
    fun beaconFound(beacon: BeaconInfo)
    fun scanMode(): BeaconScannerMode
    fun scanFailed(errorType: BeaconScanFailedErrorType) { }
}
