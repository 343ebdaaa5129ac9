// Stand-in for the logger of the DriveKit core SDK, which is not available here: it only
// writes to android.util.Log.
package com.melnebex.drivekit.core

import android.util.Log

object DriveKitLog {
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }
}
