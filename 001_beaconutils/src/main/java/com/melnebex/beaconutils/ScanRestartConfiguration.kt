/*
 * Closed set of scan-restart options, so a when over it can be exhaustive; both delayed variants
 * carry delaySeconds.
 */
package com.melnebex.beaconutils

sealed class ScanRestartConfiguration {
    object NoRestart : ScanRestartConfiguration()
    object Immediate : ScanRestartConfiguration()
    data class DowngradeDelayed(val scanModeBeforeDelay: BeaconScannerMode, val delaySeconds: Long) : ScanRestartConfiguration()
    data class NewUuidDelayed(val delaySeconds: Long) : ScanRestartConfiguration()
}
