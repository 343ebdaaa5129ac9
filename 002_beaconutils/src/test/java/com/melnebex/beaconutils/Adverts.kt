package com.melnebex.beaconutils

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothLeScanner

/** Test helper of both parts: advertisements as a beacon sends them, and a ready Bluetooth stack. */
object Adverts {
    const val UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0"
    const val OTHER_UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e"
    private val FLAGS = bytes(0x02, 0x01, 0x06)

    fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** Flags (unless left out), then 1A FF 4C 00 02 15, UUID, major, minor and tx power. */
    fun iBeacon(uuid: String, major: Int, minor: Int, flags: Boolean = true): ByteArray {
        val hex = uuid.replace("-", "")
        val uuidBytes = ByteArray(16) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        return (if (flags) FLAGS else ByteArray(0)) + bytes(0x1A, 0xFF, 0x4C, 0x00, 0x02, 0x15) +
            uuidBytes + bytes(major shr 8, major, minor shr 8, minor, 0xC5)
    }

    /** A record with flags and manufacturer data of another layout. */
    fun notIBeacon() = FLAGS + bytes(0x07, 0xFF, 0x59, 0x00, 0x01, 0x02, 0x03, 0x04)

    fun result(record: ByteArray, rssi: Int = -60, timestampNanos: Long = SystemClock.elapsedRealtimeNanos()) =
        ScanResult(null, ScanRecord.parseFromBytes(record), rssi, timestampNanos)

    /** Grants the Bluetooth permissions, turns the adapter on and gives the LE scanner's shadow. */
    fun bluetoothReady(context: Application): ShadowBluetoothLeScanner {
        shadowOf(context).grantPermissions(
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        )
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        return shadowOf(adapter.bluetoothLeScanner)
    }
}
