// Stand-in for the Mapbox Maps SDK for Android: only what this project calls.
package com.mapbox.common

import callbacks.Callback
import com.mapbox.bindgen.Expected

object MapboxTracing {
    @Volatile var platformTracingEnabled = false
}

enum class LoggingLevel { DEBUG, INFO, WARNING, ERROR }

enum class LifecycleState { STARTED, STOPPED }

class LifecycleMonitorAndroid {
    companion object {
        /** Tells the observer held as the entry's key the new state. */
        fun b(entry: Map.Entry<*, *>, state: LifecycleState) { (entry.key as Callback).invoke(state) }
    }
}

class LifecycleUtils {
    companion object {
        fun c(callback: Callback, state: LifecycleState) { callback.invoke(state) }
    }
}

fun interface BatteryMonitorObserver {
    fun onBatteryResult(result: Expected<*, *>)
}

fun interface MovementModeObserver {
    fun onMovementModeChanged(info: MovementInfo)
}

class MovementInfo(val mode: String)
