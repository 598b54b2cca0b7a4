/*
 * Drives a RecordingSession through DispatchTask opcode 9 on its own thread. The test collects the
 * states and errors that StateStreamHandler posts to a RecordingSink, idling the main looper until
 * each expected event appears. A separate test checks opcodes 10, 11 and 12 with and without a
 * sink.
 */
package app.dispatch

import audio.RecordState
import recording.RecordingConfig
import recording.RecordingListener
import recording.RecordingSession
import status.StateStreamHandler
import streams.DataStreamHandler

import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val states = RecordingSink()
    private val stateHandler = StateStreamHandler().apply { sink = states }

    private fun record(path: String): Pair<RecordingSession, Thread> {
        val session = RecordingSession(RecordingConfig(path), RecordingListener(stateHandler))
        val latch = CountDownLatch(1)
        // Opcode 9 runs the recording on a new thread and counts the latch down once setup is
        // over, whether it succeeded or failed.
        val thread = Thread(DispatchTask(session, latch, 9)).apply { start() }
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        return session to thread
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // Idling on each pass lets states posted from the recording thread reach the sink.
            idleMain()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    /**
     * A state is found as the one-element list holding its value.
     */
    private fun awaitState(state: RecordState) = await { listOf(state.value) in states.events }

    @Test fun recordsPausesResumesAndStops() {
        val file = File.createTempFile("recording", ".pcm").apply { deleteOnExit() }
        val (session, thread) = record(file.path)
        await { file.length() > 0 }
        // Setting paused makes the loop report PAUSE and block on resumeSignal, which shows as the
        // thread WAITING.
        session.paused.set(true)
        awaitState(RecordState.PAUSE)
        await { thread.state == Thread.State.WAITING }
        // The length is read only once the thread waits, so any later growth comes from resuming.
        val pausedLength = file.length()
        session.paused.set(false)
        // Resuming needs the flag cleared and a permit released, because the blocked thread waits
        // for that permit.
        session.resumeSignal.release()
        await { file.length() > pausedLength }
        session.stop()
        thread.join(5000)
        awaitState(RecordState.STOP)
        assertEquals(listOf(RecordState.RECORD, RecordState.PAUSE, RecordState.STOP).map { listOf(it.value) }, states.events)
    }

    @Test fun failedSetupIsReportedAndReleasesTheLatch() {
        // A path in a missing directory makes setup fail, which is reported as an error and then
        // as STOP.
        val (_, thread) = record("/nonexistent/recording.pcm")
        thread.join(5000)
        awaitState(RecordState.STOP)
        // The error arrives as code "-1", then the message, then the IOException as details.
        assertEquals("-1", states.events.first()[0])
        assertTrue(states.events.first()[2] is IOException)
        assertEquals(listOf(RecordState.STOP.value), states.events.last())
    }

    @Test fun streamHandlersReachTheirSinks() {
        val bytes = byteArrayOf(1, 2)
        val error = IOException("microphone busy")
        val data = DataStreamHandler()
        DispatchTask(data, bytes, 10).run()
        // Neither of these calls reaches a sink: the data handler has none yet, and the new
        // StateStreamHandler has none.
        DispatchTask(StateStreamHandler(), RecordState.PAUSE, 11).run()
        data.sink = states
        DispatchTask(data, bytes, 10).run()
        DispatchTask(stateHandler, RecordState.RECORD, 11).run()
        // Run directly, opcodes 10, 11 and 12 deliver the bytes, a state value and an error
        // triple, in call order.
        DispatchTask(stateHandler, error, 12).run()
        assertEquals(listOf(listOf(bytes), listOf(RecordState.RECORD.value), listOf("-1", "microphone busy", error)), states.events)
    }
}
