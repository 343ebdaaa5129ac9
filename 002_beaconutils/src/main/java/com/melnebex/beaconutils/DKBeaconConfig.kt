/*
 * Constants for one beacon type: service UUID string, battery-level position, one-meter RSSI.
 */
package com.melnebex.beaconutils

interface DKBeaconConfig {
    fun serviceUuid(): String
    fun batteryLevelPositionInService(): Int
    fun rssiAtOneMeter(): Int
}
