/*
 * Converts UUIDs and unsigned integers to and from raw bytes.
 */
package com.melnebex.beaconutils

import java.nio.ByteBuffer
import java.util.UUID

/**
 * Big-endian conversions between advertisement bytes, UUIDs and unsigned integers.
 */
object ConversionUtils {

    fun bytesToUuid(bytes: ByteArray): UUID {
        val buffer = ByteBuffer.wrap(bytes)
        // Reads the first 16 bytes. Extra bytes are ignored; fewer throw BufferUnderflowException.
        return UUID(buffer.long, buffer.long)
    }

    fun byteArrayToInteger(bytes: ByteArray): Int {
        // Masking keeps each byte unsigned: FF FF folds to 255 and then 65535, not -1.
        return bytes.fold(0) { value, byte -> (value shl 8) or (byte.toInt() and 0xff) }
    }

    fun uuidToByteArray(uuid: UUID): ByteArray {
        return ByteBuffer.allocate(16)
            .putLong(uuid.mostSignificantBits)
            .putLong(uuid.leastSignificantBits)
            .array()
    }
}
