/*
 * Keeps one shared Bluetooth LE beacon scan running for all registered listeners and passes
 * matching beacon sightings back to them. Registering or unregistering a listener updates the set
 * of proximity UUIDs and the combined scan mode, then starts, stops or restarts the
 * PendingIntent-based scan, sometimes after a coroutine delay. State lives in the singleton and is
 * guarded by one lock; listener callbacks always get a copied snapshot of the listener set. Raw
 * scan records reach manageScanResult and errors reach manageScanError, both of which fan out to
 * every listener whose beacon config matches.
 */
package com.melnebex.beaconutils

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.melnebex.beaconutils.receiver.BeaconScanReceiver
import com.melnebex.drivekit.core.DriveKitLog
import java.time.Duration
import java.util.Arrays
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.time.delay

object BeaconScanner {

    /**
     * Tag passed to every DriveKitLog call in this object.
     */
    internal const val TAG = "DriveKit Beacon Utils"

    /**
     * Wait before restarting when a listener adds UUIDs while others are already scanned, so quick
     * successive registrations lead to one delayed restart each instead of immediate churn.
     */
    private const val NEW_UUID_SCAN_DELAY_SECONDS = 2L
    /**
     * Wait before dropping from low latency to low energy; the scan restarts only if the lower
     * mode still holds after this delay.
     */
    private const val DOWNGRADE_SCAN_DELAY_SECONDS = 15L


    /**
     * Mode the running scan was started with; compared with getScanMode() to decide whether a
     * restart is needed.
     */
    var currentMode = BeaconScannerMode.OFF
        private set

    /**
     * Union of proximity UUIDs across listeners and the source of the scan filters. It grows in
     * hasNewUuid and is rebuilt from scratch in updateUuidSet.
     */
    private val uuidSet = mutableSetOf<String>()

    private val beaconListener = mutableSetOf<BeaconListener>()

    var beaconTypes: List<DKBeaconConfig> = listOf(DKBeaconType.KONTAKT, DKBeaconType.FEASYCOM)

    /**
     * Single lock for uuidSet, currentMode and the listener set. JVM monitors are reentrant, so
     * nested synchronized calls from the same thread do not deadlock.
     */
    private val mutex = Any()


    /**
     * Below Android 12 this returns true with no check. From Android 12, apps targeting Android 11
     * or lower also need the legacy BLUETOOTH permission, and all apps need both BLUETOOTH_SCAN
     * and BLUETOOTH_CONNECT.
     */
    fun isBluetoothScanAuthorized(context: Context): Boolean {
        var isAuthorized = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.applicationInfo.targetSdkVersion <= Build.VERSION_CODES.R) {
                val bluetoothPermissionStatus =
                    context.checkSelfPermission(Manifest.permission.BLUETOOTH)
                if (bluetoothPermissionStatus != PackageManager.PERMISSION_GRANTED) {
                    isAuthorized = false
                    return isAuthorized
                }
            }
            val bluetoothScanStatus = ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_SCAN
            )
            val bluetoothConnectStatus = ContextCompat.checkSelfPermission(
                context.applicationContext, Manifest.permission.BLUETOOTH_CONNECT
            )
            isAuthorized = bluetoothScanStatus == PackageManager.PERMISSION_GRANTED
                    && bluetoothConnectStatus == PackageManager.PERMISSION_GRANTED
        }
        return isAuthorized
    }


    fun registerListener(listener: BeaconListener, context: Context) {
        synchronized(mutex) {
            beaconListener.add(listener)
            // checkRestart both decides the action and mutates uuidSet (and sometimes
            // currentMode), so it must run after the add and inside the lock.
            val scanRestartConfiguration: ScanRestartConfiguration = checkRestart(listener)
            when (scanRestartConfiguration) {
                is ScanRestartConfiguration.DowngradeDelayed -> {
                    // The lock is released before the delay runs, so the mode is re-read
                    // afterwards and compared with the mode saved at decision time. Example: it
                    // was LOW_LATENCY and is LOW_ENERGY after 15 s, so the scan restarts in low
                    // power. If a low-latency listener reappeared in the meantime, nothing
                    // happens.
                    CoroutineScope(Dispatchers.Main).launch {
                        delay(Duration.ofSeconds(scanRestartConfiguration.delaySeconds))

                        val scanMode = getScanMode()
                        if (scanRestartConfiguration.scanModeBeforeDelay != scanMode) {
                            synchronized(mutex) { this@BeaconScanner.currentMode = getScanMode() }
                            restartScan(context)
                            DriveKitLog.i(TAG, "Scan mode changed after delay, scan is restarted.")
                        } else {
                            DriveKitLog.i(TAG, "Same scan mode, scan is not restarted.")
                        }
                    }
                }
                is ScanRestartConfiguration.NewUuidDelayed -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        // currentMode is set before the delay so getScanSettings in the later
                        // restart uses the combined mode.
                        synchronized(mutex) { currentMode = getScanMode() }
                        delay(Duration.ofSeconds(scanRestartConfiguration.delaySeconds))
                        restartScan(context)
                    }
                }
                ScanRestartConfiguration.Immediate -> restartScan(context)
                ScanRestartConfiguration.NoRestart -> {}
            }
        }
    }

    /**
     * Rebuilds uuidSet from the remaining listeners, because a UUID may still be needed by another
     * listener. If no UUIDs remain, the scan stops and currentMode takes the combined mode, which
     * is OFF when no listeners remain. Otherwise only a mode change triggers a restart.
     */
    fun unregisterListener(listener: BeaconListener, context: Context) {
        synchronized(mutex) {
            beaconListener.remove(listener)
            updateUuidSet()
            val fallbackScanMode = getScanMode()
            if (uuidSet.size == 0) {
                stopScan(context)
                currentMode = fallbackScanMode
            } else {
                if (fallbackScanMode != currentMode) {
                    currentMode = fallbackScanMode
                    restartScan(context)
                }
            }
        }
    }

    /**
     * Decision table. If the listener brings a UUID that was not yet in the set, it starts
     * immediately when that is the only UUID (nothing was scanning before) and otherwise restarts
     * after 2 s. If no new UUID arrives and the mode changes, LOW_LATENCY to LOW_ENERGY is delayed
     * 15 s and any other change restarts immediately. If nothing changed, there is no restart.
     */
    private fun checkRestart(beaconListener: BeaconListener): ScanRestartConfiguration {
        val scanMode = getScanMode()
        return if (hasNewUuid(beaconListener)) {
            if (uuidSet.size == 1) {
                currentMode = scanMode
                ScanRestartConfiguration.Immediate
            } else {
                ScanRestartConfiguration.NewUuidDelayed(NEW_UUID_SCAN_DELAY_SECONDS)
            }
        } else {
            if (scanMode != currentMode) {
                val downgradeScanMode = currentMode == BeaconScannerMode.LOW_LATENCY &&
                        scanMode == BeaconScannerMode.LOW_ENERGY
                if (downgradeScanMode) {
                    ScanRestartConfiguration.DowngradeDelayed(
                        currentMode,
                        DOWNGRADE_SCAN_DELAY_SECONDS
                    )
                } else {
                    currentMode = scanMode
                    ScanRestartConfiguration.Immediate
                }
            } else {
                ScanRestartConfiguration.NoRestart
            }
        }
    }

    /**
     * LOW_LATENCY wins as soon as any listener asks for it. Otherwise LOW_ENERGY if any listener
     * asks for it, else OFF. An empty listener set gives OFF.
     */
    private fun getScanMode(): BeaconScannerMode {
        var scanMode = BeaconScannerMode.OFF
        for (listener in getBeaconListenersSnapshot()) {
            if (listener.scanMode() == BeaconScannerMode.LOW_LATENCY) {
                scanMode = BeaconScannerMode.LOW_LATENCY
                break
            } else if (listener.scanMode() == BeaconScannerMode.LOW_ENERGY) {
                scanMode = BeaconScannerMode.LOW_ENERGY
            }
        }
        return scanMode
    }

    private fun hasNewUuid(beaconListener: BeaconListener): Boolean {
        var newUuid = false
        beaconListener.beaconList().forEach {
            // add() is evaluated before the ||, so every UUID is inserted even after one has
            // already been found new. Duplicates return false and leave the flag unchanged.
            newUuid = uuidSet.add(it.proximityUuid) || newUuid
        }
        return newUuid
    }

    private fun updateUuidSet() {
        uuidSet.clear()
        getBeaconListenersSnapshot().forEach { beaconListener ->
            beaconListener.beaconList().forEach {
                uuidSet.add(it.proximityUuid)
            }
        }
    }

    // The following methods use getter functions for filters allowing filters to be generated only when required

    @SuppressLint("MissingPermission")
    internal fun startScan(
        context: Context,
        scanSettings: ScanSettings,
        filters: () -> List<ScanFilter>
    ) {
        // Does nothing when permissions are missing, there is no adapter, Bluetooth is off or the
        // LE scanner is null. IllegalStateException from the platform call is logged, not
        // rethrown.
        if (isBluetoothScanAuthorized(context)) {
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.let { bluetoothAdapter ->
                if (bluetoothAdapter.isEnabled) {
                    val bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner
                    if (bluetoothLeScanner != null) {
                        try {
                            bluetoothLeScanner.startScan(
                                filters(),
                                scanSettings,
                                getPendingIntent(context)
                            )
                        } catch (ex: IllegalStateException) {
                            DriveKitLog.i(TAG, "An error occurred while starting beacon scan: $ex")
                        }
                    }
                }
            }
        }
    }

    /**
     * Same guard chain as startScan, but results go to the given ScanCallback instead of the
     * shared PendingIntent, so this scan is separate from the listener-driven one.
     */
    @SuppressLint("MissingPermission")
    @JvmName("internal_startScanWithCallback")
    internal inline fun startScanWithCallback(
        context: Context,
        scanSettings: ScanSettings,
        scanCallback: ScanCallback,
        filters: () -> List<ScanFilter>
    ) {
        if (isBluetoothScanAuthorized(context)) {
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.let { bluetoothAdapter ->
                if (bluetoothAdapter.isEnabled) {
                    val bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner
                    if (bluetoothLeScanner != null) {
                        try {
                            bluetoothLeScanner.startScan(filters(), scanSettings, scanCallback)
                        } catch (ex: IllegalStateException) {
                            DriveKitLog.i(
                                TAG,
                                "An error occurred while starting beacon scan (with callback): $ex"
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops only the PendingIntent scan. getPendingIntent rebuilds an equal PendingIntent, which
     * is what lets the system match the scan started earlier.
     */
    @SuppressLint("MissingPermission")
    internal fun stopScan(context: Context) {
        if (isBluetoothScanAuthorized(context)) {
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.let { bluetoothAdapter ->
                if (bluetoothAdapter.isEnabled) {
                    val bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner
                    if (bluetoothLeScanner != null) {
                        try {
                            bluetoothLeScanner.stopScan(getPendingIntent(context))
                        } catch (ex: IllegalStateException) {
                            DriveKitLog.i(TAG, "An error occurred while stopping beacon scan: $ex")
                        }
                    }
                }
            }
        }
    }

    /**
     * Counterpart of startScanWithCallback. The same ScanCallback instance that started the scan
     * must be passed here.
     */
    @SuppressLint("MissingPermission")
    @JvmName("internal_stopScanWithCallback")
    internal fun stopScanWithCallback(context: Context, scanCallback: ScanCallback) {
        if (isBluetoothScanAuthorized(context)) {
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.let { bluetoothAdapter ->
                if (bluetoothAdapter.isEnabled) {
                    val bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner
                    if (bluetoothLeScanner != null) {
                        try {
                            bluetoothLeScanner.stopScan(scanCallback)
                        } catch (ex: IllegalStateException) {
                            DriveKitLog.i(
                                TAG,
                                "An error occurred while stopping beacon scan (with callback): $ex"
                            )
                        }
                    }
                }
            }
        }
    }

    fun restartScan(context: Context) {
        // Under the lock, because the delayed restarts call this while another thread may change
        // uuidSet or currentMode. The scan is stopped first because the new scan reuses the same
        // PendingIntent with new settings and filters.
        synchronized(mutex) {
            stopScan(context)
            startScan(context, getScanSettings()) { uuidSet.map { getScanFilter(it) } }
        }
    }


    /**
     * Converts the platform error code once per listener through BeaconScanFailedErrorType.getEnum
     * and reports it to each listener in a snapshot taken outside the lock.
     */
    internal fun manageScanError(errorCode: Int) {
        getBeaconListenersSnapshot().forEach { beaconListener: BeaconListener ->
            beaconListener.scanFailed(BeaconScanFailedErrorType.getEnum(errorCode))
        }
    }

    /**
     * Looks for the two marker bytes at offsets index+2 and index+3 for index 2 to 5, because the
     * payload start can shift within the record. The size check makes sure the last minor byte at
     * index+23 exists.
     */
    internal fun manageScanResult(result: ScanResult) {
        val scanRecord = result.scanRecord?.bytes
        scanRecord?.let {
            var beaconIndex = -1
            for (index in 2..5) {
                if (it.size >= index + 24) {
                    if ((it[index + 2].toInt() and 0xff) == 0x02 && (it[index + 3].toInt() and 0xff) == 0x15) {
                        beaconIndex = index
                        break
                    }
                }
            }
            // Layout relative to beaconIndex: the 16-byte UUID starts at +4, major is at +20..+21
            // and minor at +22..+23. With beaconIndex 2, the UUID is bytes 6–21, major is bytes
            // 22–23 and minor is bytes 24–25.
            if (beaconIndex != -1) {
                val uuidBytes = ByteArray(16)
                System.arraycopy(it, beaconIndex + 4, uuidBytes, 0, 16)
                val uuid = ConversionUtils.bytesToUuid(uuidBytes)

                val major = ConversionUtils.byteArrayToInteger(
                    Arrays.copyOfRange(
                        it, beaconIndex + 20, beaconIndex + 22
                    )
                )
                val minor = ConversionUtils.byteArrayToInteger(
                    Arrays.copyOfRange(
                        it, beaconIndex + 22, beaconIndex + 24
                    )
                )

                // A config value of -1 acts as a wildcard. Both -1 matches any major and minor,
                // major 5 with minor -1 matches 5/any, and otherwise both must be equal. UUIDs are
                // compared case-insensitively, and a listener gets one beaconFound per matching
                // config.
                getBeaconListenersSnapshot().forEach { beaconListener ->
                    beaconListener.beaconList().forEach { beaconConfig ->
                        if (beaconConfig.proximityUuid.equals(uuid.toString(), ignoreCase = true) &&
                            (beaconConfig.major == -1 && beaconConfig.minor == -1 ||
                                    major == beaconConfig.major && beaconConfig.minor == -1 ||
                                    minor == beaconConfig.minor && major == beaconConfig.major)
                        ) {
                            val beaconInfo = BeaconInfo(
                                uuid.toString(), major, minor, result.rssi, getDetectionDate(result)
                            )
                            beaconListener.beaconFound(beaconInfo)
                        }
                    }
                }
            }
        }
    }


    /**
     * A fixed request code of 0 and the same explicit intent give the same PendingIntent on every
     * call, and FLAG_UPDATE_CURRENT reuses it. FLAG_MUTABLE on Android 12+ lets the system add
     * scan results to the broadcast.
     */
    private fun getPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, BeaconScanReceiver::class.java)

        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        return PendingIntent.getBroadcast(context, 0, intent, flags)
    }

    /**
     * OFF and LOW_ENERGY both map to low-power scanning. A report delay of 0 delivers each result
     * as it arrives instead of batching.
     */
    private fun getScanSettings(): ScanSettings {
        val scanMode = if (currentMode == BeaconScannerMode.LOW_LATENCY) {
            ScanSettings.SCAN_MODE_LOW_LATENCY
        } else {
            ScanSettings.SCAN_MODE_LOW_POWER
        }


        return ScanSettings.Builder()
            .setReportDelay(0)
            .setScanMode(scanMode)
            .build()
    }

    /**
     * The UUID bytes are copied into positions 2–17 of the manufacturer data, which are exactly
     * the mask positions set to nonzero. Positions 0–1 and 18–22 stay zero in both arrays.
     */
    private fun getScanFilter(uuid: String): ScanFilter {
        val filterBuilder = ScanFilter.Builder()

        val dataManufacturer = ByteArray(23) { 0x00 }
        val mask = ByteArray(23) { 0x00 }
        mask[0] = 0x00
        mask[1] = 0x00
        mask[2] = 0x01
        mask[3] = 0x01
        mask[4] = 0x01
        mask[5] = 0x01
        mask[6] = 0x01
        mask[7] = 0x01
        mask[8] = 0x01
        mask[9] = 0x01
        mask[10] = 0x01
        mask[11] = 0x01
        mask[12] = 0x01
        mask[13] = 0x01
        mask[14] = 0x01
        mask[15] = 0x01
        mask[16] = 0x01
        mask[17] = 0x01
        mask[18] = 0x00
        mask[19] = 0x00
        mask[20] = 0x00
        mask[21] = 0x00
        mask[22] = 0x00

        // UUID.fromString throws IllegalArgumentException for a malformed string, and that
        // exception propagates out of restartScan.
        val uuidObject = UUID.fromString(uuid)


        val uuidBytes = ConversionUtils.uuidToByteArray(uuidObject)
        System.arraycopy(uuidBytes, 0, dataManufacturer, 2, 16)

        filterBuilder.setManufacturerData(0x004C, dataManufacturer, mask)

        return filterBuilder.build()
    }

    /**
     * Converts the result's elapsed-realtime timestamp to wall-clock time using the age of the
     * result. Example: now is 10,000,000,000 ns since boot and the timestamp is 7,500,000,000 ns,
     * giving 2,500 ms, so the date is the current time minus 2.5 s.
     */
    private fun getDetectionDate(result: ScanResult): Date {
        val timestampNanos = result.timestampNanos
        val differenceNanos = SystemClock.elapsedRealtimeNanos() - timestampNanos
        val differenceMillis = TimeUnit.NANOSECONDS.toMillis(differenceNanos)

        val currentTimeMillis = System.currentTimeMillis()

        return Date(currentTimeMillis - differenceMillis)
    }

    /**
     * Any scan mode other than low power or low latency maps to null.
     */
    private fun getBeaconScannerMode(scanSettings: ScanSettings): BeaconScannerMode? {
        return when (scanSettings.scanMode) {
            ScanSettings.SCAN_MODE_LOW_POWER -> BeaconScannerMode.LOW_ENERGY
            ScanSettings.SCAN_MODE_LOW_LATENCY -> BeaconScannerMode.LOW_LATENCY
            else -> null
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate and call listeners while another
     * thread registers or unregisters.
     */
    fun getBeaconListenersSnapshot(): Set<BeaconListener> {
        synchronized(mutex) {
            return beaconListener.toSet()
        }
    }
}
