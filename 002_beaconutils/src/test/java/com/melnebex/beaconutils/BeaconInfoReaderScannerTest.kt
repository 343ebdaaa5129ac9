/*
 * Tests BeaconInfoReaderScanner with a listener that names one beacon. Registering is expected to
 * start a low-latency scan filtered to that exact UUID, major and minor. Service data that follows
 * the iBeacon advert is turned into battery level, distance, RSSI and RSSI at one meter, and
 * unregistering stops the scan.
 */
package com.melnebex.beaconutils

import android.app.Application
import android.bluetooth.le.ScanSettings
import com.melnebex.beaconutils.Adverts.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BeaconInfoReaderScannerTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Runs once per test, because JUnit builds a new instance for each test, so every test starts
     * with permissions granted and the adapter on.
     */
    private val scanner = Adverts.bluetoothReady(context)
    private val certifiedBeacon = BeaconData(UUID, 7, 9)
    /**
     * Each report is stored as one list of four numbers, in the callback's parameter order.
     */
    private val retrieved = mutableListOf<List<Number>>()
    private val listener = object : BeaconInfoReaderListener {
        override fun onBeaconInfoRetrieved(batteryLevel: Int, estimatedDistance: Double, rssi: Int, rssiAtOneMeter: Int) {
            retrieved += listOf(batteryLevel, estimatedDistance, rssi, rssiAtOneMeter)
        }
        override fun getBeacon(): BeaconData = certifiedBeacon
    }

    /** The beacon's iBeacon advert followed by an AD structure of service data (type 0x16). */
    private fun certified(minor: Int, vararg serviceData: Int) =
        Adverts.iBeacon(UUID, 7, minor) + Adverts.bytes(serviceData.size + 1, 0x16, *serviceData)

    @Test
    fun reportsBatteryAndDistanceOfTheCertifiedBeaconUntilUnregistered() {
        // Both results are queued on the shadow scanner before registering; the scan started by
        // registerListener gets only those its filter matches.
        val kontakt = Adverts.result(certified(9, 0x0D, 0xD0, 0, 0, 0, 0, 0, 0, 0xC8), rssi = -101)
        val otherMinor = Adverts.result(certified(10, 0x0D, 0xD0, 0, 0, 0, 0, 0, 0, 0x10), rssi = -101)
        scanner.addScanResult(kontakt)
        scanner.addScanResult(otherMinor)
        val reader = BeaconInfoReaderScanner()

        reader.registerListener(listener, context)

        val scan = scanner.activeScans.single()
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings()!!.scanMode)
        val filter = scan.scanFilters().single()
        // The reader's filter masks UUID, major 7 and minor 9, the same as getScanFilter with
        // matchMajorMinor set.
        assertEquals(ScanFilterUtils.getScanFilter(certifiedBeacon, true), filter)
        assertTrue(filter.matches(kontakt))
        // The advert with minor 10 fails the mask on manufacturer-data bytes 20..21.
        assertFalse(filter.matches(otherMinor))
        // Only the minor-9 advert is reported: its last service-data byte, 0xC8, gives battery
        // level 200, alongside RSSI -101.
        assertEquals(listOf(listOf(200, 10.0, -101, -81)), retrieved)

        reader.unregisterListener(context)
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun serviceDataTooShortForTheBatteryPositionReportsNothing() {
        val reader = BeaconInfoReaderScanner()
        reader.registerListener(listener, context)

        // FEASYCOM keeps its battery level at position 12: ten bytes of service data are too few.
        val feasycom = Adverts.result(certified(9, 0xF0, 0xFF, 0, 0, 0, 0, 0, 0, 0, 0x50))
        // Calls the scan's callback directly, bypassing the filter, to feed this one result.
        scanner.activeScans.single().scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, feasycom)

        assertTrue(retrieved.isEmpty())
        reader.unregisterListener(context)
    }
}
