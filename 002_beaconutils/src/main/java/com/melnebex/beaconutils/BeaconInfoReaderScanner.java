/*
 * Receives BLE scan results and reports a beacon's battery level, estimated distance and RSSI to
 * one registered listener. registerListener stores the listener, then starts a low-latency scan
 * through the BeaconScanner singleton, passing a lambda that builds the scan filter from
 * listener.getBeacon(). onScanResult walks each advertisement's data structures, matches
 * service-data UUIDs against the configured beacon types, and calls the listener for each match.
 * The mutex serializes register, start and stop, but onScanResult reads the listener without it,
 * and unregisterListener does not clear it.
 */
package com.melnebex.beaconutils;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BeaconInfoReaderScanner extends ScanCallback {

    private final Object mutex = new Object();

    private static final String HEXES = "0123456789ABCDEF";
    private static final int TYPE_SERVICE_DATA = 0x16;

    private BeaconInfoReaderListener listener;

    public void registerListener(BeaconInfoReaderListener listener, Context context) {
        synchronized (mutex) {
            this.listener = listener;
            startScan(context);
        }
    }

    public void unregisterListener(Context context) {
        synchronized (mutex) {
            stopScan(context);
        }
    }

    @SuppressLint("MissingPermission")
    private void startScan(Context context) {
        synchronized (this.mutex) {
            BeaconScanner.INSTANCE.internal_startScan(context, getScanSettings(), this, () -> {
                List<ScanFilter> scanFilters = new ArrayList<>();
                scanFilters.add(ScanFilterUtils.getScanFilter(listener.getBeacon(), true));
                return scanFilters;
            });
        }
    }

    private void stopScan(Context context) {
        synchronized (mutex) {
            BeaconScanner.INSTANCE.internal_stopScan(context, this);
        }
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        byte[] scanRecord = result.getScanRecord().getBytes();
        int rssi = result.getRssi();
        // Walk the advertising data structures (length, type, data...)
        int i = 0;
        while (i < scanRecord.length) {
            // The length byte is read unsigned and counts the type byte plus the data, but not
            // itself.
            int length = getIntFromByte(scanRecord[i++]);
            if (length == 0) break;
            // Stops when a structure claims more bytes than remain, so the copy below cannot read
            // past the record.
            if (length > scanRecord.length - i) break;
            int type = getIntFromByte(scanRecord[i]);
            if (type == 0) break;
            if (type == TYPE_SERVICE_DATA) {
                // Skips the type byte; the first two bytes are the 16-bit service UUID, so bytes
                // 0x12, 0xAB become "12AB" in record order.
                byte[] serviceData = Arrays.copyOfRange(scanRecord, i + 1, i + length);
                if (serviceData.length >= 9) {
                    String serviceUUID = getHexFromByte(serviceData[0]) + getHexFromByte(serviceData[1]);
                    for (DKBeaconConfig config : BeaconScanner.INSTANCE.getBeaconTypes()) {
                        if (config.serviceUuid().equalsIgnoreCase(serviceUUID)) {
                            try {
                                int batteryLevel = getIntFromByte(serviceData[config.batteryLevelPositionInService()]);
                                // With rssiAtOneMeter -59 and a current RSSI of -79, the distance
                                // is 10^(20/20) = 10 meters.
                                double distance = calculateDistance(config.rssiAtOneMeter(), result.getRssi());
                                listener.onBeaconInfoRetrieved(batteryLevel, distance, rssi, config.rssiAtOneMeter());
                            } catch (ArrayIndexOutOfBoundsException e) {
                                Log.e(BeaconScanner.TAG, "Cannot retrieve battery level from service, invalid position in batteryLevelPositionInService()");
                            }
                        }
                    }
                }
            }
            // i already points at the type byte, so adding length lands on the next structure's
            // length byte.
            i += length;
        }
    }

    private ScanSettings getScanSettings() {
        ScanSettings.Builder scanSettings = new ScanSettings.Builder();
        // A delay of 0 delivers each result as it arrives rather than in batches.
        scanSettings.setReportDelay(0);
        scanSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        return  scanSettings.build();
    }

    private int getIntFromByte(byte b) {
        // Masks to the unsigned value, so (byte) 0xC8 gives 200 rather than -56.
        return b & 0xff;
    }

    private String getHexFromByte(byte b) {
        return String.valueOf(HEXES.charAt((b & 0xF0) >> 4))
                + HEXES.charAt((b & 0x0F));
    }

    private double calculateDistance(double referenceRssi, double currentRssi) {
        // Log-distance path loss with exponent 2: every 20 dB below the one-meter reference
        // multiplies the distance by ten.
        return Math.pow(10.0d, ((referenceRssi - currentRssi) / (10 * 2)));
    }
}
