/*
 * Sets up the Bluetooth stack before each test and unregisters every listener added through
 * register() after it. Scan helpers assume exactly one active scan. The tests declared here run
 * again in every subclass.
 */
package com.melnebex.beaconutils

import android.Manifest
import android.app.Application
import android.bluetooth.le.ScanSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothLeScanner

/**
 * Base of both parts' BeaconScanner tests: a ready Bluetooth stack, and listeners that are
 * unregistered after each test so that the singleton starts clean.
 */
abstract class ScannerTestBase {

    /**
     * Records every beacon and failure it receives. The mutable mode lets a test change what the
     * listener asks for and register it again.
     */
    class Listener(private val beacons: List<BeaconData>, var mode: BeaconScannerMode) : BeaconListener {
        val found = mutableListOf<BeaconInfo>()
        val failures = mutableListOf<BeaconScanFailedErrorType>()
        override fun beaconList() = beacons
        override fun beaconFound(beacon: BeaconInfo) { found += beacon }
        override fun scanMode() = mode
        override fun scanFailed(errorType: BeaconScanFailedErrorType) { failures += errorType }
    }

    protected val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Set fresh in setUpBluetooth before each test, so it is ready before any test body runs.
     */
    protected lateinit var scanner: ShadowBluetoothLeScanner
    private val registered = mutableListOf<Listener>()

    @Before
    fun setUpBluetooth() {
        scanner = Adverts.bluetoothReady(context)
    }

    @After
    fun unregisterListeners() {
        registered.forEach { BeaconScanner.unregisterListener(it, context) }
    }

    protected fun register(mode: BeaconScannerMode, vararg beacons: BeaconData) =
        Listener(beacons.toList(), mode).also {
            // The listener is recorded before registerListener is called, so cleanup still reaches
            // it if that call throws.
            registered += it
            BeaconScanner.registerListener(it, context)
        }

    /**
     * Fails when no scan or more than one scan is active.
     */
    protected fun activeScan() = scanner.activeScans.single()

    /**
     * The `!!` fails for a scan started without settings.
     */
    protected fun scanMode() = activeScan().scanSettings()!!.scanMode

    @Test
    fun scanIsAuthorizedOnlyWithEveryBluetoothGrant() {
        // setUpBluetooth granted all three permissions; taking away BLUETOOTH_CONNECT alone must
        // be enough to refuse the scan.
        assertTrue(BeaconScanner.isBluetoothScanAuthorized(context))
        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertFalse(BeaconScanner.isBluetoothScanAuthorized(context))
    }

    @Test
    fun restartScanStopsThenStartsWithTheCurrentFiltersAndMode() {
        register(BeaconScannerMode.LOW_LATENCY, BeaconData(Adverts.UUID))
        val before = activeScan()

        BeaconScanner.restartScan(context)

        // A restart replaces the scan object but keeps its filters and its LOW_LATENCY mode.
        assertNotSame(before, activeScan())
        assertEquals(before.scanFilters(), activeScan().scanFilters())
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scanMode())
    }
}
