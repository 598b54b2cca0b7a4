// Stand-in for the Mapbox Maps SDK for Android: only what this project calls.
package com.mapbox.common.movement

import com.mapbox.common.MovementInfo
import com.mapbox.common.MovementModeObserver

class AndroidMovementMonitor {
    companion object {
        fun a(observer: MovementModeObserver, info: MovementInfo) { observer.onMovementModeChanged(info) }
    }
}
