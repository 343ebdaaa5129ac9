/*
 * Tests BeaconScanner under Robolectric when scan results and errors come as broadcasts to the
 * scan's own PendingIntent. Listeners are registered through ScannerTestBase, and the main
 * looper's clock is moved forward to check restarts that run later. The tests cover a new UUID,
 * which restarts the scan after two seconds, and a drop to a lower mode, which waits fifteen
 * seconds and is checked again when it runs. They also check that results are matched to each
 * listener's beacon list.
 */
package com.melnebex.beaconutils

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.melnebex.beaconutils.Adverts.OTHER_UUID
import com.melnebex.beaconutils.Adverts.UUID
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BeaconScannerTest : ScannerTestBase() {

    /**
     * Moves the main looper's clock forward and runs every task posted for that span, which is how
     * the delayed restarts get a chance to fire.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Sends what the Bluetooth stack adds to the scan's own PendingIntent. */
    private fun broadcast(fillIn: Intent) {
        // activeScan() needs exactly one active scan. The `!!` fails if that scan was started with
        // a callback instead of a PendingIntent. The fill-in intent's extras are merged into the
        // scan's intent before it is sent.
        activeScan().pendingIntent()!!.send(context, 0, fillIn)
        // Runs the queued delivery so that the receiver has handed results to the listeners before
        // the test asserts on them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun registerStartsAtOnceForTheFirstUuidAfterTwoSecondsForAnotherAndNotForNothingNew() {
        register(BeaconScannerMode.LOW_ENERGY, BeaconData(UUID))
        val first = activeScan()
        // One UUID gives one filter, whatever the major and minor.
        assertEquals(1, first.scanFilters().size)
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scanMode())
        assertEquals(BeaconScannerMode.LOW_ENERGY, BeaconScanner.currentMode)

        register(BeaconScannerMode.LOW_ENERGY, BeaconData(OTHER_UUID))
        idleFor(1)
        // One second after the new UUID, the old scan object is still running, so the restart is
        // delayed rather than immediate.
        assertSame(first, activeScan())
        idleFor(1)
        val second = activeScan()
        // The restarted scan has one filter per UUID: UUID and OTHER_UUID.
        assertEquals(2, second.scanFilters().size)

        // The UUID is already covered, so major 3 adds no filter, and even twenty seconds later
        // the scan is not replaced.
        register(BeaconScannerMode.LOW_ENERGY, BeaconData(UUID, 3))
        idleFor(20)
        assertSame(second, activeScan())
    }

    @Test
    fun lowLatencyFallsToLowEnergyOnlyAfter15SecondsAndOnlyIfStillLower() {
        val listener = register(BeaconScannerMode.LOW_LATENCY, BeaconData(UUID))
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scanMode())

        listener.mode = BeaconScannerMode.LOW_ENERGY
        BeaconScanner.registerListener(listener, context)
        // At 14 seconds the drop has not happened yet; the second idleFor(1) reaches the 15-second
        // mark.
        idleFor(14)
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scanMode())
        idleFor(1)
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scanMode())
        assertEquals(BeaconScannerMode.LOW_ENERGY, BeaconScanner.currentMode)

        // Going up restarts at once; going down again is dropped when LOW_LATENCY is back in time.
        listener.mode = BeaconScannerMode.LOW_LATENCY
        BeaconScanner.registerListener(listener, context)
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scanMode())
        listener.mode = BeaconScannerMode.LOW_ENERGY
        BeaconScanner.registerListener(listener, context)
        // Only the field changes here, with no re-register, so the pending drop must read
        // LOW_LATENCY when it runs and keep the scan as it is.
        listener.mode = BeaconScannerMode.LOW_LATENCY
        idleFor(15)
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scanMode())
    }

    @Test
    fun noScanWithoutPermissionOrWithTheAdapterOff() {
        // Without BLUETOOTH_SCAN, registering keeps the listener but starts no scan.
        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        register(BeaconScannerMode.LOW_ENERGY, BeaconData(UUID))
        assertTrue(scanner.activeScans.isEmpty())

        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // Permission is back but the adapter is off, so an explicit restart still starts nothing.
        shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        BeaconScanner.restartScan(context)
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun unregisterRestartsInTheRemainingModeAndStopsWithTheLastListener() {
        val lowLatency = register(BeaconScannerMode.LOW_LATENCY, BeaconData(UUID))
        val lowEnergy = register(BeaconScannerMode.LOW_ENERGY, BeaconData(UUID))

        BeaconScanner.unregisterListener(lowLatency, context)
        // With the low-latency listener gone, the scan restarts at once in the remaining
        // listener's LOW_ENERGY mode.
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scanMode())

        BeaconScanner.unregisterListener(lowEnergy, context)
        assertTrue(scanner.activeScans.isEmpty())
        assertEquals(BeaconScannerMode.OFF, BeaconScanner.currentMode)
    }

    @Test
    fun scanResultBroadcastReachesTheMatchingListenersThroughTheReceiver() {
        // 258 is 0x0102 and 65535 is 0xFFFF, so the two bytes must decode as unsigned values; a
        // signed reading would give -1 and fail to match.
        val exact = register(BeaconScannerMode.LOW_ENERGY, BeaconData(UUID, 258, 65535))
        val otherMinor = register(BeaconScannerMode.LOW_ENERGY, BeaconData(UUID, 258, 1))
        // Elapsed-realtime timestamp in nanoseconds: 5_000_000_000 ns is five seconds before now.
        val beaconResult = Adverts.result(
            Adverts.iBeacon(UUID, 258, 65535), rssi = -70,
            timestampNanos = SystemClock.elapsedRealtimeNanos() - 5_000_000_000
        )

        // The second result is not an iBeacon and must be skipped without affecting the first.
        broadcast(
            Intent().putParcelableArrayListExtra(
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(beaconResult, Adverts.result(Adverts.notIBeacon()))
            )
        )

        val beacon = exact.found.single()
        assertEquals(listOf<Any>(UUID, 258, 65535, -70), listOf(beacon.proximityUuid, beacon.major, beacon.minor, beacon.rssi))
        // Seen five seconds before it was reported.
        assertEquals(System.currentTimeMillis() - 5000.0, beacon.detectionDate.time.toDouble(), 1000.0)
        // Minor 1 differs from the advert's 65535, so this listener gets nothing.
        assertTrue(otherMinor.found.isEmpty())
    }

    @Test
    fun beaconListsMatchByUuidIgnoringCaseWithMinusOneAsWildcard() {
        // An upper-case UUID with no major or minor given should match every lower-case advert of
        // that UUID.
        val anyBeacon = register(BeaconScannerMode.LOW_ENERGY, BeaconData(UUID.uppercase()))
        val sameMajor = register(BeaconScannerMode.LOW_ENERGY, BeaconData(UUID, 258))
        val otherMajor = register(BeaconScannerMode.LOW_ENERGY, BeaconData(UUID, 259))
        val otherUuid = register(BeaconScannerMode.LOW_ENERGY, BeaconData(OTHER_UUID))

        // The iBeacon prefix at offset 4 (no flags) and at offset 7 (after flags); a record cut short.
        BeaconScanner.manageScanResult(Adverts.result(Adverts.iBeacon(UUID, 258, 4, flags = false)))
        BeaconScanner.manageScanResult(Adverts.result(Adverts.iBeacon(UUID, 258, 5)))
        // A full advert with flags is 30 bytes: minor at 27..28 and tx power at 29. Cutting it to
        // 28 drops the low byte of the minor, so minor 6 is never reported.
        BeaconScanner.manageScanResult(Adverts.result(Adverts.iBeacon(UUID, 258, 6).copyOf(28)))

        // Only the two complete records are reported, in arrival order.
        assertEquals(listOf(4, 5), anyBeacon.found.map { it.minor })
        assertEquals(listOf(4, 5), sameMajor.found.map { it.minor })
        assertTrue(otherMajor.found.isEmpty())
        assertTrue(otherUuid.found.isEmpty())
    }

    @Test
    fun errorBroadcastGivesEveryListenerTheMappedFailureAndNoBeacon() {
        val first = register(BeaconScannerMode.LOW_ENERGY, BeaconData(UUID))
        val second = register(BeaconScannerMode.LOW_ENERGY, BeaconData(UUID, 1))

        broadcast(
            Intent().putExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
                .putParcelableArrayListExtra(
                    BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(Adverts.result(Adverts.iBeacon(UUID, 1, 2)))
                )
        )

        assertEquals(listOf(BeaconScanFailedErrorType.SCAN_FAILED_INTERNAL_ERROR), first.failures)
        // Both listeners receive the same single failure.
        assertEquals(first.failures, second.failures)
        assertTrue(first.found.isEmpty())
    }

    @Test
    fun callbackScanRunsWithTheCallersCallbackAndFiltersOnlyWhenAuthorized() {
        val callback = object : ScanCallback() {}
        val filters = listOf(ScanFilter.Builder().setDeviceName("beacon").build())
        val settings = ScanSettings.Builder().build()

        BeaconScanner.startScanWithCallback(context, settings, callback) { filters }
        assertSame(callback, activeScan().scanCallback())
        assertEquals(filters, activeScan().scanFilters())
        BeaconScanner.stopScanWithCallback(context, callback)
        assertTrue(scanner.activeScans.isEmpty())

        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // Without BLUETOOTH_SCAN the callback scan is not started.
        BeaconScanner.startScanWithCallback(context, settings, callback) { filters }
        assertTrue(scanner.activeScans.isEmpty())
    }
}
