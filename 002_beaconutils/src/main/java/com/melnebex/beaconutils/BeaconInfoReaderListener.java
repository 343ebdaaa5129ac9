package com.melnebex.beaconutils;

/**
 * The listener of the retrieved data from your DriveKit certified beacon
 */
public interface BeaconInfoReaderListener {
    /**
     * Called when the method registerListener is called
     * @param batteryLevel Your certified beacon battery level
     * @param estimatedDistance The estimated distance between your certified beacon and the phone in meters
     * @param rssi The rssi of your certified beacon
     * @param rssiAtOneMeter The rssi that your certified beacon should have from 1 meter
     */
    void onBeaconInfoRetrieved(int batteryLevel, double estimatedDistance, int rssi, int rssiAtOneMeter);

    /**
     * Provide the beacon that you wish to read informations from
     * @return a DriveKit certified beacon
     */
    BeaconData getBeacon();
}
