package com.melnebex.beaconutils

import com.melnebex.drivekit.core.beacon.BeaconData

interface BeaconListener {
    fun beaconList(): List<BeaconData>
    fun beaconFound(beacon: BeaconInfo)
    fun scanMode(): BeaconScannerMode
    /**
     * The empty default body lets implementers ignore scan failures.
     */
    fun scanFailed(errorType: BeaconScanFailedErrorType) { }
}
