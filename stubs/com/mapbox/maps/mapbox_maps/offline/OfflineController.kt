// Stand-in for the Mapbox Maps Flutter plugin's Android code: only what this project calls.
package com.mapbox.maps.mapbox_maps.offline

import callbacks.Callback
import com.mapbox.bindgen.Expected

class OfflineController {
    companion object {
        /** Hands the callback the result's value, or an exception with its error. */
        fun g(controller: OfflineController, callback: Callback, id: String, result: Expected<*, *>) {
            callback.invoke(if (result.isError()) RuntimeException(result.getError().toString()) else result.getValue())
        }
    }
}
