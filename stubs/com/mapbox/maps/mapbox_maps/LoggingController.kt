// Stand-in for the Mapbox Maps Flutter plugin's Android code: only what this project calls.
package com.mapbox.maps.mapbox_maps

import android.util.Log

import com.mapbox.common.LoggingLevel

class LoggingController {
    companion object {
        fun a(level: LoggingLevel, message: String) {
            val priority = when (level) {
                LoggingLevel.DEBUG -> Log.DEBUG
                LoggingLevel.INFO -> Log.INFO
                LoggingLevel.WARNING -> Log.WARN
                LoggingLevel.ERROR -> Log.ERROR
            }
            Log.println(priority, "Mapbox", message)
        }
    }
}
