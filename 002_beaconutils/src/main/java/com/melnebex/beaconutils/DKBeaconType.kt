/*
 * Two preset DKBeaconConfig implementations, each returning fixed constants;
 * BeaconScanner.beaconTypes lists both by default.
 */
package com.melnebex.beaconutils

enum class DKBeaconType: DKBeaconConfig {
    KONTAKT {
        override fun serviceUuid(): String = "0DD0"
        override fun batteryLevelPositionInService(): Int = 8
        override fun rssiAtOneMeter(): Int = -81
    },
    FEASYCOM {
        override fun serviceUuid(): String = "F0FF"
        override fun batteryLevelPositionInService(): Int = 12
        override fun rssiAtOneMeter(): Int = -65
    }
}
