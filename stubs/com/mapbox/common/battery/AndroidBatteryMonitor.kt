// Stand-in for the Mapbox Maps SDK for Android: only what this project calls.
package com.mapbox.common.battery

import com.mapbox.bindgen.Expected
import com.mapbox.common.BatteryMonitorObserver

class AndroidBatteryMonitor {
    companion object {
        fun a(observer: BatteryMonitorObserver, result: Expected<*, *>) { observer.onBatteryResult(result) }
    }
}
