/*
 * Reads microphone audio as 16-bit PCM at the sample rate and channel count taken from the
 * encoder's MediaFormat. The AudioRecord's buffer is the platform's minimum size, and each read
 * copies out only the bytes that were filled. release stops an active recording before freeing the
 * recorder.
 */
package audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaFormat
import android.media.MediaRecorder

import recording.RecordingConfig

enum class RecordState(val value: Int) { PAUSE(0), RECORD(1), STOP(2) }

/** 16 bit PCM from the microphone, in the encoder's format. */
class AudioInput(config: RecordingConfig, mediaFormat: MediaFormat) {
    private val sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    private val channelMask =
        if (mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1) AudioFormat.CHANNEL_IN_MONO
        else AudioFormat.CHANNEL_IN_STEREO
    private val buffer = ByteArray(
        AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
    )
    val record = AudioRecord(
        MediaRecorder.AudioSource.MIC, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, buffer.size
    )

    /** The bytes one read gives; empty when there are none. */
    fun read(): ByteArray {
        val count = record.read(buffer, 0, buffer.size)
        // Copying keeps the reused buffer from being handed out; a zero or negative count gives an
        // empty array.
        return if (count > 0) buffer.copyOf(count) else ByteArray(0)
    }

    fun release() {
        if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) record.stop()
        record.release()
    }
}
