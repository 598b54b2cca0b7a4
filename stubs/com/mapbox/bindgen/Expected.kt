// Stand-in for the Mapbox Maps SDK for Android: only what this project calls.
package com.mapbox.bindgen

/** Either an error or a value. */
class Expected<E, V> private constructor(private val error: E?, private val value: V?) {
    fun isError() = error != null

    fun getError(): E? = error

    fun getValue(): V? = value

    companion object {
        fun <E, V> error(error: E) = Expected<E, V>(error, null)

        fun <E, V> value(value: V) = Expected<E, V>(null, value)
    }
}

/** The value of an Expected that carries none. */
object None
