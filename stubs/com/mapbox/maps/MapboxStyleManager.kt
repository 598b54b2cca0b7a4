// Stand-in for the Mapbox Maps SDK for Android: only what this project calls.
package com.mapbox.maps

import android.util.Log

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.None

import java.util.Date
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONException
import org.json.JSONObject

/** Keeps each GeoJSON source's data, once it parses. */
class MapboxStyleManager(val mapLoadingErrorDelegate: MapLoadingErrorDelegate) {
    val sourceData = ConcurrentHashMap<String, GeoJSONSourceData>()

    fun setStyleGeoJSONSourceData(sourceId: String, dataId: String, data: GeoJSONSourceData): Expected<String, None> =
        try {
            JSONObject(data.json)
            sourceData[sourceId] = data
            Expected.value(None)
        } catch (e: JSONException) { Expected.error(e.message ?: "invalid GeoJSON") }
}

fun interface MapLoadingErrorDelegate {
    fun sendMapLoadingError(error: MapLoadingError)
}

class GeoJSONSourceData(val json: String)

enum class MapLoadingErrorType { STYLE, SOURCE, TILE }

class MapLoadingError(
    val type: MapLoadingErrorType, val message: String, val sourceId: String?, val tileId: Any?, val timestamp: Date
)

object MapboxLogger {
    fun logW(tag: String, message: String) { Log.w(tag, message) }
}

/** Handed the provider once it is set. */
fun interface k_2 {
    fun handle(provider: Any?)
}
