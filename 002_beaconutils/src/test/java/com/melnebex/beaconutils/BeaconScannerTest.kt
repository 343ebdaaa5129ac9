/*
 * Tests BeaconScanner when it is its own ScanCallback, so results and failures come through
 * onScanResult and onScanFailed. Restarts for a new UUID or mode are expected at once, with no
 * looper time needed. Filters are built one per UUID in the Apple manufacturer-data layout.
 */
package com.melnebex.beaconutils

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings
import com.melnebex.beaconutils.Adverts.UUID
import com.melnebex.beaconutils.Adverts.OTHER_UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeaconScannerTest : ScannerTestBase() {

    @Test
    fun registerStartsCallbackScanWithOneFilterPerUuidAndRestartsOnNewUuidOrMode() {
        register(BeaconScannerMode.LOW_ENERGY, BeaconData(UUID))
        val first = activeScan()
        // The BeaconScanner object itself is the callback of the active scan.
        assertSame(BeaconScanner, first.scanCallback())
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scanMode())
        val filter = first.scanFilters().single()
        assertEquals(0x004C, filter.manufacturerId)
        // With flags the advert's UUID sits at bytes 9..24, and in the filter's manufacturer data
        // it sits at bytes 2..17.
        assertArrayEquals(Adverts.iBeacon(UUID, 0, 0).copyOfRange(9, 25), filter.manufacturerData!!.copyOfRange(2, 18))

        register(BeaconScannerMode.LOW_ENERGY, BeaconData(UUID, 1))
        // Same UUID with major 1: no new filter, so the scan is not restarted.
        assertSame(first, activeScan())

        register(BeaconScannerMode.LOW_ENERGY, BeaconData(OTHER_UUID))
        // A second UUID restarts the scan right away with two filters.
        assertEquals(2, activeScan().scanFilters().size)

        register(BeaconScannerMode.LOW_LATENCY, BeaconData(UUID))
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scanMode())
        // The mode change keeps both filters.
        assertEquals(2, activeScan().scanFilters().size)
    }

    @Test
    fun unregisterRestartsOnModeChangeAndStopsWhenNoUuidLeft() {
        val lowEnergy = register(BeaconScannerMode.LOW_ENERGY, BeaconData(UUID))
        val lowLatency = register(BeaconScannerMode.LOW_LATENCY, BeaconData(UUID))
        // While both listeners are registered, the higher mode wins.
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scanMode())

        BeaconScanner.unregisterListener(lowLatency, context)
        // Dropping to LOW_ENERGY here happens at once, without advancing the looper.
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scanMode())

        BeaconScanner.unregisterListener(lowEnergy, context)
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun scanResultReportsTheDecodedBeaconToMatchingListeners() {
        val anyBeacon = register(BeaconScannerMode.LOW_ENERGY, BeaconData(UUID))
        val exact = register(BeaconScannerMode.LOW_ENERGY, BeaconData(UUID.uppercase(), 258, 65535))
        val otherMinor = register(BeaconScannerMode.LOW_ENERGY, BeaconData(UUID, 258, 1))
        // Calling the callback directly skips the Bluetooth-side filter, so decoding alone must
        // reject the non-iBeacon record.
        val callback = activeScan().scanCallback()!!

        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Adverts.result(Adverts.iBeacon(UUID, 258, 65535)))
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Adverts.result(Adverts.notIBeacon()))

        val beacon = exact.found.single()
        // The reported UUID is lower case, as in the advert, although that listener registered it
        // in upper case.
        assertEquals(UUID, beacon.proximityUuid)
        assertEquals(258, beacon.major)
        assertEquals(65535, beacon.minor)
        // The non-iBeacon record added nothing to the wildcard listener.
        assertEquals(1, anyBeacon.found.size)
        assertTrue(otherMinor.found.isEmpty())
    }

    @Test
    fun scanFailureReachesEveryListener() {
        val first = register(BeaconScannerMode.LOW_ENERGY, BeaconData(UUID))
        val second = register(BeaconScannerMode.LOW_ENERGY, BeaconData(OTHER_UUID))

        // The raw error code should reach both listeners as the matching enum value.
        activeScan().scanCallback()!!.onScanFailed(ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY)

        assertEquals(listOf(BeaconScanFailedErrorType.SCAN_FAILED_SCANNING_TOO_FREQUENTLY), first.failures)
        assertEquals(first.failures, second.failures)
    }
}
