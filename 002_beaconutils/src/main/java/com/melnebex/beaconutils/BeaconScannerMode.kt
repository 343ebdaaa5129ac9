/*
 * Scan level a listener asks for, declared from off to fastest.
 */
package com.melnebex.beaconutils

enum class BeaconScannerMode {
    OFF,
    LOW_ENERGY,
    LOW_LATENCY
}
