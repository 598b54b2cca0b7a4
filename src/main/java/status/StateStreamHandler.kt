package status

import android.os.Handler
import android.os.Looper

import app.dispatch.DispatchTask
import audio.RecordState
import messaging.StreamSink

/** Hands recording states and errors to its sink on the main thread. */
class StateStreamHandler {
    @Volatile var sink: StreamSink? = null
    private val handler = Handler(Looper.getMainLooper())

    fun onStateChanged(state: RecordState) { handler.post(DispatchTask(this, state, 11)) }

    fun onError(e: Exception) { handler.post(DispatchTask(this, e, 12)) }
}
