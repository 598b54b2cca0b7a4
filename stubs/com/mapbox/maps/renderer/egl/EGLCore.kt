// Stand-in for the Mapbox Maps SDK for Android: only what this project calls.
package com.mapbox.maps.renderer.egl

import java.util.LinkedList

import com.mapbox.maps.renderer.RendererError
import com.mapbox.maps.renderer.RendererSetupErrorListener

class EGLCore {
    companion object {
        /** Tells each listener the error. */
        fun a(listeners: Collection<*>, error: RendererError) {
            for (listener in listeners) (listener as RendererSetupErrorListener).onError(error)
        }

        @Suppress("UNCHECKED_CAST")
        fun b(list: LinkedList<*>, listener: RendererSetupErrorListener) { (list as LinkedList<Any?>).add(listener) }
    }
}
