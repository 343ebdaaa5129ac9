package com.melnebex.beaconutils

import android.bluetooth.le.ScanFilter
import java.util.UUID

/**
 * iBeacon filters in the layout of BeaconScanner.getScanFilter: Apple company id, 23 bytes of
 * manufacturer data, UUID at bytes 2..17, major at 18..19 and minor at 20..21.
 */
object ScanFilterUtils {

    private const val FULL_MASK = 0xFF.toByte()

    @JvmStatic
    fun getScanFilter(beacon: BeaconData, matchMajorMinor: Boolean): ScanFilter {
        val data = ByteArray(23)
        val mask = ByteArray(23)
        System.arraycopy(ConversionUtils.uuidToByteArray(UUID.fromString(beacon.proximityUuid)), 0, data, 2, 16)
        mask.fill(FULL_MASK, 2, 18)
        if (matchMajorMinor) {
            setMatched(data, mask, 18, beacon.major)
            setMatched(data, mask, 20, beacon.minor)
        }
        return ScanFilter.Builder().setManufacturerData(0x004C, data, mask).build()
    }

    // A value of -1 is a wildcard and stays unmasked.
    private fun setMatched(data: ByteArray, mask: ByteArray, offset: Int, value: Int) {
        if (value != -1) {
            data[offset] = (value shr 8).toByte()
            data[offset + 1] = value.toByte()
            mask.fill(FULL_MASK, offset, offset + 2)
        }
    }
}
