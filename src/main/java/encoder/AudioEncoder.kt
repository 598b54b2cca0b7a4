package encoder

import android.media.MediaFormat

import java.io.FileOutputStream
import java.io.OutputStream

import recording.RecordingConfig
import recording.RecordingSession

/** Writes 16 bit PCM to the config's file. */
class AudioEncoder(val path: String) {
    @Volatile private var output: OutputStream? = null

    fun start() { output = FileOutputStream(path) }

    fun encode(bytes: ByteArray) { output!!.write(bytes) }

    fun stop() {
        output?.close()
        output = null
    }

    companion object {
        /** The encoder for a session's config and the raw audio format that it takes. */
        fun create(config: RecordingConfig, session: RecordingSession) = Pair(
            AudioEncoder(config.path),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, config.sampleRate, config.numChannels)
        )
    }
}
