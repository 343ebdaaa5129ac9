/*
 * Describes one beacon to watch: a proximity UUID plus optional major and minor, where -1 means
 * any. Equality ignores the UUID's letter case, and hashCode lowercases it so that equal values
 * hash alike.
 */
package com.melnebex.beaconutils

import java.io.Serializable

data class BeaconData(val proximityUuid: String, val major: Int = -1, val minor: Int = -1):
    Serializable {

    override fun equals(other: Any?): Boolean {
        return other is BeaconData && proximityUuid.equals(other.proximityUuid, true) && major == other.major && minor == other.minor
    }

    override fun hashCode(): Int {
        var result = proximityUuid.lowercase().hashCode()
        result = 31 * result + major
        result = 31 * result + minor
        return result
    }
}
