// Stand-in for the Mapbox Maps SDK for Android: only what this project calls.
package com.mapbox.maps.renderer

import java.util.concurrent.LinkedBlockingQueue

/** The render thread's queue of events. */
class MapboxRenderThread {
    val events = LinkedBlockingQueue<RenderEvent>()

    companion object {
        fun c(thread: MapboxRenderThread, event: RenderEvent) { thread.events.add(event) }
    }
}

class RenderEvent(val runnable: Runnable?)

enum class RendererError { EGL_SETUP_FAILED, SURFACE_LOST }

fun interface RendererSetupErrorListener {
    fun onError(error: RendererError)
}
