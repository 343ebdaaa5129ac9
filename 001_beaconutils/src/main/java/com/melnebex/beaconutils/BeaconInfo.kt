/*
 * Serializable record of one beacon detection: identifiers, signal strength and detection time.
 */
package com.melnebex.beaconutils

import java.io.Serializable
import java.util.Date

class BeaconInfo(val proximityUuid: String, val major: Int, val minor: Int, val rssi: Int, val detectionDate: Date): Serializable
