/*
 * Failure reasons handed to BeaconListener.scanFailed, converted from the integer code Android
 * passes to ScanCallback.onScanFailed.
 */
package com.melnebex.beaconutils

enum class BeaconScanFailedErrorType {
    SCAN_FAILED_ALREADY_STARTED,
    SCAN_FAILED_APPLICATION_REGISTRATION_FAILED,
    SCAN_FAILED_INTERNAL_ERROR,
    SCAN_FAILED_FEATURE_UNSUPPORTED,
    SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES,
    SCAN_FAILED_SCANNING_TOO_FREQUENTLY,
    SCAN_FAILED_UNKNOWN_ERROR;

    companion object {
        /**
         * Codes 1 to 6 map in declaration order, mirroring ScanCallback's SCAN_FAILED_* values;
         * any other integer, including 0 or a negative one, becomes SCAN_FAILED_UNKNOWN_ERROR.
         */
        fun getEnum(value: Int): BeaconScanFailedErrorType{
            return when (value) {
                1 -> SCAN_FAILED_ALREADY_STARTED
                2 -> SCAN_FAILED_APPLICATION_REGISTRATION_FAILED
                3 -> SCAN_FAILED_INTERNAL_ERROR
                4 -> SCAN_FAILED_FEATURE_UNSUPPORTED
                5 -> SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES
                6 -> SCAN_FAILED_SCANNING_TOO_FREQUENTLY
                else -> SCAN_FAILED_UNKNOWN_ERROR
            }
        }
    }
}
