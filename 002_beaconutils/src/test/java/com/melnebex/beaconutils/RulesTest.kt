/*
 * Plain JUnit checks, without Robolectric, of the scan error-code mapping and of BeaconData
 * equality.
 */
package com.melnebex.beaconutils

import com.melnebex.beaconutils.Adverts.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class RulesTest {

    @Test
    fun errorCodesMapInOrderAndOthersAreUnknown() {
        // Codes 1 to 6 map to the constants in declaration order; the last constant, the unknown
        // error, is left out.
        assertEquals(
            BeaconScanFailedErrorType.values().toList().dropLast(1),
            (1..6).map { BeaconScanFailedErrorType.getEnum(it) }
        )
        // Codes outside 1 to 6 all fall back to the unknown error.
        listOf(0, 7, -1).forEach {
            assertEquals(BeaconScanFailedErrorType.SCAN_FAILED_UNKNOWN_ERROR, BeaconScanFailedErrorType.getEnum(it))
        }
    }

    @Test
    fun beaconDataEqualityIgnoresUuidCaseOnly() {
        val upper = BeaconData(UUID.uppercase(), 1, 2)
        assertEquals(BeaconData(UUID, 1, 2), upper)
        // Equal objects must also hash alike, or they could be missed in hash-based collections.
        assertEquals(BeaconData(UUID, 1, 2).hashCode(), upper.hashCode())
        assertNotEquals(BeaconData(UUID, 1, 3), upper)
        assertNotEquals(BeaconData(UUID, 2, 2), upper)
    }
}
