/*
 * Runs one Bluetooth LE scan shared by every registered BeaconListener and routes matching
 * iBeacon-style advertisements back to them. Registering a listener restarts the scan when the
 * combined mode changes or new UUIDs appear; unregistering stops it once no UUIDs remain, or
 * restarts it on a mode change. The scan carries one manufacturer-data filter per UUID in uuidSet.
 * The object is itself the ScanCallback, so onScanResult parses each record's UUID, major and
 * minor and calls beaconFound on every listener whose BeaconData entries match.
 */
package com.melnebex.beaconutils

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Arrays
import java.util.UUID

object BeaconScanner: ScanCallback() {

    const val TAG = "DriveKit Beacon Utils"

    /**
     * Insertion-ordered, so getScanMode and the filter list follow registration order; a listener
     * added twice is kept once. Changed only under mutex, and onScanResult copies it under mutex
     * before iterating.
     */
    private val beaconListener = LinkedHashSet<BeaconListener>()
    /**
     * Union of the proximity UUIDs of all registered listeners; one scan filter is built per entry
     * when the scan starts. Strings are stored as given, so UUIDs differing only in letter case
     * become separate entries.
     */
    internal val uuidSet = LinkedHashSet<String>()
    /**
     * Mode the scan was last configured with; compared against getScanMode() to decide on a
     * restart, and read by getScanSettings.
     */
    private var currentMode = BeaconScannerMode.OFF
    var beaconTypes: List<DKBeaconConfig> = listOf(DKBeaconType.KONTAKT, DKBeaconType.FEASYCOM)
    private val mutex = Any()

    /**
     * Always true below Android 12 (API 31). From Android 12 on, BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT must both be granted, and apps targeting Android 11 or lower must also
     * hold the legacy BLUETOOTH permission.
     */
    fun isBluetoothScanAuthorized(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.applicationInfo.targetSdkVersion <= Build.VERSION_CODES.R) {
                if (context.checkSelfPermission(Manifest.permission.BLUETOOTH)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                context.applicationContext,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    fun registerListener(listener: BeaconListener, context: Context) {
        synchronized(mutex) {
            // The listener is added first so that getScanMode sees it; the whole update, including
            // any restart, runs under mutex, so scanMode() and beaconList() are called while the
            // lock is held.
            beaconListener.add(listener)
            if (hasToRestart(listener)) {
                restartScan(context)
            }
        }
    }

    fun unregisterListener(listener: BeaconListener, context: Context) {
        synchronized(mutex) {
            beaconListener.remove(listener)
            // Rebuilt from the remaining listeners rather than shrunk, since another listener may
            // still watch the same UUID.
            updateUuidSet()
            // With no UUIDs left the scan stops; currentMode keeps its old value.
            if (uuidSet.size == 0) {
                internal_stopScan(context, this)
            } else {
                // If the mode is unchanged nothing restarts, so the running scan keeps the filters
                // it was started with.
                val newMode = getScanMode()
                if (newMode != currentMode) {
                    currentMode = newMode
                    restartScan(context)
                }
            }
        }
    }

    /**
     * Both checks always run, and each has a side effect: a mode change is stored in currentMode,
     * and hasNewUuid adds the listener's UUIDs to uuidSet. Example: with currentMode LOW_ENERGY, a
     * LOW_LATENCY listener whose UUIDs are all known already triggers a restart through the mode
     * alone.
     */
    private fun hasToRestart(listener: BeaconListener): Boolean {
        var toRestart = false
        val newMode = getScanMode()
        if (newMode != currentMode) {
            toRestart = true
            currentMode = newMode
        }
        if (hasNewUuid(listener)) {
            toRestart = true
        }
        return toRestart
    }

    /**
     * OFF when there are no listeners or all of them report OFF; LOW_ENERGY when at least one asks
     * for it and none asks for LOW_LATENCY.
     */
    private fun getScanMode(): BeaconScannerMode {
        var newMode = BeaconScannerMode.OFF
        // LOW_LATENCY wins as soon as any listener asks for it, whatever the registration order.
        beaconListener.forEach {
            if (it.scanMode() == BeaconScannerMode.LOW_LATENCY) {
                return BeaconScannerMode.LOW_LATENCY
            } else if (it.scanMode() == BeaconScannerMode.LOW_ENERGY) {
                newMode = BeaconScannerMode.LOW_ENERGY
            }
        }
        return newMode
    }

    /**
     * Adds every UUID of the listener to uuidSet and reports whether at least one was not there
     * before; an empty beaconList returns false.
     */
    private fun hasNewUuid(listener: BeaconListener): Boolean {
        var hasNewUuid = false
        listener.beaconList().forEach { beaconData ->
            if (uuidSet.add(beaconData.proximityUuid)) {
                hasNewUuid = true
            }
        }
        return hasNewUuid
    }

    private fun updateUuidSet() {
        uuidSet.clear()
        beaconListener.forEach {
            it.beaconList().forEach { beaconData ->
                uuidSet.add(beaconData.proximityUuid)
            }
        }
    }

    /**
     * Returns without any report when permissions are missing, the adapter is absent or disabled,
     * or no LE scanner exists. filters is invoked only after every check passes, so the filter
     * list reflects uuidSet at the moment of starting. Only IllegalStateException from startScan
     * is caught and logged.
     */
    @SuppressLint("MissingPermission")
    @JvmName("internal_startScan")
    fun internal_startScan(
        context: Context,
        scanSettings: ScanSettings,
        scanCallback: ScanCallback,
        filters: () -> List<ScanFilter>
    ) {
        if (isBluetoothScanAuthorized(context)) {
            val manager: BluetoothManager =
                context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val btAdapter: BluetoothAdapter? = manager.adapter
            if (btAdapter != null && btAdapter.isEnabled) {
                val bluetoothLeScanner = btAdapter.bluetoothLeScanner
                if (bluetoothLeScanner != null) {
                    try {
                        bluetoothLeScanner.startScan(filters.invoke(), scanSettings, scanCallback)
                    } catch (ise: IllegalStateException) {
                        Log.i(TAG, "An error occurred while starting beacon scan: $ise")
                    }
                }
            }
        }
    }

    /**
     * Behind the same checks as internal_startScan, so with Bluetooth off or permissions revoked
     * the stop call is skipped.
     */
    @SuppressLint("MissingPermission")
    @JvmName("internal_stopScan")
    fun internal_stopScan(
        context: Context,
        scanCallback: ScanCallback
    ) {
        if (isBluetoothScanAuthorized(context)) {
            val manager: BluetoothManager =
                context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val btAdapter: BluetoothAdapter? = manager.adapter
            if (btAdapter != null && btAdapter.isEnabled) {
                val bluetoothLeScanner = btAdapter.bluetoothLeScanner
                if (bluetoothLeScanner != null) {
                    try {
                        bluetoothLeScanner.stopScan(scanCallback)
                    } catch (ise: IllegalStateException) {
                        Log.i(TAG, "An error occurred while stopping beacon scan: $ise")
                    }
                }
            }
        }
    }

    fun restartScan(context: Context) {
        // Every start passes this object as the callback, so stopping first clears any scan it
        // already runs before starting again.
        internal_stopScan(context, this)
        // Settings come from currentMode, so callers must update currentMode before restarting.
        internal_startScan(context, getScanSettings(), this) {
            uuidSet.map { uuid -> getScanFilter(uuid) }
        }
    }

    private fun getScanSettings(): ScanSettings {
        // Only LOW_LATENCY gets the low-latency scan mode; LOW_ENERGY and OFF both use low power.
        val scanMode = if (currentMode == BeaconScannerMode.LOW_LATENCY) {
            ScanSettings.SCAN_MODE_LOW_LATENCY
        } else {
            ScanSettings.SCAN_MODE_LOW_POWER
        }

        val builder = ScanSettings.Builder()
        // A delay of 0 delivers each result at once through onScanResult instead of in batches.
        builder.setReportDelay(0)

        builder.setScanMode(scanMode)
        return builder.build()
    }

    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)
        // Here listener callbacks run while mutex is held, unlike in onScanResult.
        synchronized(mutex) {
            beaconListener.forEach {
                it.scanFailed(BeaconScanFailedErrorType.getEnum(errorCode))
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        super.onScanResult(callbackType, result)
        // Results without a scan record are ignored.
        val scanRecord = result.scanRecord ?: return
        val advertisementData = scanRecord.bytes
        var beaconFound = false
        // beaconIndex is tried from 2 through 5, and the loop stops early once index+3 would run
        // past the record. Example: if the prefix bytes sit at offsets 5 and 6, the match happens
        // at beaconIndex 3.
        var beaconIndex = 2
        // Look for the iBeacon prefix (type 0x02, length 0x15) near the start of the record
        while (beaconIndex <= 5 && beaconIndex + 3 < advertisementData.size) {
            val type = advertisementData[beaconIndex + 2].toInt() and 0xff
            val length = advertisementData[beaconIndex + 3].toInt() and 0xff
            if (type == 0x02 && length == 0x15) {
                beaconFound = true
                break
            }
            beaconIndex++
        }

        // The payload needs 24 bytes from beaconIndex: UUID at +4..+19, major at +20..+21, minor
        // at +22..+23. Example: with beaconIndex 2 the record must hold at least 26 bytes; shorter
        // ones are dropped.
        if (beaconFound && beaconIndex + 24 <= advertisementData.size) {
            val uuidBytes = ByteArray(16)
            System.arraycopy(
                advertisementData,
                beaconIndex + 4,
                uuidBytes,
                0,
                16
            )
            val uuid = ConversionUtils.bytesToUuid(uuidBytes)
            val major = ConversionUtils.byteArrayToInteger(
                Arrays.copyOfRange(
                    advertisementData,
                    beaconIndex + 20,
                    beaconIndex + 22
                )
            )
            val minor = ConversionUtils.byteArrayToInteger(
                Arrays.copyOfRange(
                    advertisementData,
                    beaconIndex + 22,
                    beaconIndex + 24
                )
            )
            // Only the copy is taken under the lock; beaconList and beaconFound are then called
            // without holding mutex.
            val copyBeaconListener = synchronized(mutex) {
                beaconListener.toList()
            }

            // An entry matches when the UUIDs agree ignoring case and either major and minor are
            // both -1, or major matches with minor -1, or both match. Example: entry (U, 5, -1)
            // matches advertisement (U, 5, 9), while entry (U, -1, 9) matches only if the
            // advertised major equals -1. A listener listing the same entry twice gets beaconFound
            // twice.
            copyBeaconListener.forEach { listener ->
                listener.beaconList().forEach { beaconData ->
                    if (beaconData.proximityUuid.equals(uuid.toString(), true) &&
                        ((beaconData.major == -1 && beaconData.minor == -1) ||
                                (major == beaconData.major && beaconData.minor == -1) ||
                                (minor == beaconData.minor && major == beaconData.major))
                    ) {
                        listener.beaconFound(BeaconInfo(uuid.toString(), major, minor))
                    }
                }
            }
        }
    }

    /**
     * The UUID's 16 bytes are copied into a zero-filled 23-byte pattern at offset 2, aligned with
     * the mask's set bytes. uuid must be a standard UUID string; otherwise UUID.fromString throws
     * IllegalArgumentException, which propagates out of restartScan because only
     * IllegalStateException is caught there.
     */
    internal fun getScanFilter(uuid: String): ScanFilter {
        val builder = ScanFilter.Builder()

        // Only the 16 proximity UUID bytes are matched
        val uidDataMask = byteArrayOf(
            0x00,
            0x00,
            0x01,
            0x01,
            0x01,
            0x01,
            0x01,
            0x01,
            0x01,
            0x01,
            0x01,
            0x01,
            0x01,
            0x01,
            0x01,
            0x01,
            0x01,
            0x01,
            0x00,
            0x00,

            0x00,
            0x00,
            0x00
        )
        val uidData = byteArrayOf(
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,

            0x00,
            0x00,
            0x00
        )
        val uuidData = UUID.fromString(uuid)
        val uuidDataInBytes = ConversionUtils.uuidToByteArray(uuidData)
        System.arraycopy(uuidDataInBytes, 0, uidData, 2, 16)

        builder.setManufacturerData(
            0x4C,
            uidData,
            uidDataMask
        )

        return builder.build()
    }

}
