/*
 * Serializable holder of one detected beacon's UUID, major and minor; it has no equals override,
 * so instances compare by identity.
 */
package com.melnebex.beaconutils

import java.io.Serializable

class BeaconInfo(val proximityUuid: String, val major: Int, val minor: Int): Serializable
