/*
 * Holds one recording's config, listener and runtime state: slots for the audio input and encoder,
 * a pause flag, a semaphore a paused loop can wait on, and a running flag. markStarted reports
 * RECORD, and stop clears running and wakes any waiter. release does the same, frees the input and
 * encoder, and then reports STOP.
 */
package recording

import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

import audio.AudioInput
import audio.RecordState
import encoder.AudioEncoder
import status.StateStreamHandler

class RecordingConfig(val path: String, val sampleRate: Int = 44100, val numChannels: Int = 1)

class RecordingListener(val stateListener: StateStreamHandler) {
    fun onError(e: Exception) = stateListener.onError(e)
}

/** One recording: its input, encoder and state, driven by DispatchTask opcode 9. */
class RecordingSession(val config: RecordingConfig, val listener: RecordingListener) {
    @Volatile var input: AudioInput? = null
    @Volatile var encoder: AudioEncoder? = null
    val paused = AtomicBoolean(false)
    val resumeSignal = Semaphore(0)
    private val running = AtomicBoolean(false)

    fun createEncoderFactory() = AudioEncoder

    fun markStarted() {
        running.set(true)
        listener.stateListener.onStateChanged(RecordState.RECORD)
    }

    fun isRunning() = running.get()

    fun stop() {
        running.set(false)
        // The permit lets a thread blocked on resumeSignal wake up and find running false.
        resumeSignal.release()
    }

    fun release() {
        stop()
        input?.release()
        input = null
        encoder?.stop()
        encoder = null
        listener.stateListener.onStateChanged(RecordState.STOP)
    }
}
