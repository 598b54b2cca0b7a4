/*
 * Robolectric tests of DispatchTask that check each opcode by the state it leaves behind. They
 * cover deleting apps, handing on intents and supplied results, posting successes, sending
 * JavaScript channel messages, copying streams, settling TransformFutures, routing Mapbox
 * callbacks, stepping a JobRunner, finishing a job service, removing listeners, and providing
 * DeferredProvider and ProviderSet values. The same opcode number is reused with different
 * argument types; 0, for example, both deletes an app and settles a transform.
 */
package app.dispatch

import android.app.job.JobParameters
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.util.Log

import appcore.AppConfig
import appcore.AppInstance
import bridge.IntentHandler
import bridge.ResultSupplier
import callbacks.Callback
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.common.util.concurrent.Futures
import com.mapbox.bindgen.Expected
import com.mapbox.common.BatteryMonitorObserver
import com.mapbox.common.LifecycleState
import com.mapbox.common.LoggingLevel
import com.mapbox.common.MovementInfo
import com.mapbox.common.MovementModeObserver
import com.mapbox.maps.renderer.MapboxRenderThread
import com.mapbox.maps.renderer.RenderEvent
import com.mapbox.maps.renderer.RendererError
import com.mapbox.maps.renderer.RendererSetupErrorListener
import futures.TransformFuture
import host.JobRunner
import inject.ValueProvider
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import jobs.JobStep
import jobs.QueuedJob
import jobs.StepHandle
import listeners.Listener
import messaging.MessageSender
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.TotalCounter
import providers.DeferredProvider
import providers.ProviderSet
import proxy.ChannelProxy
import proxy.ProxyApi
import proxy.ProxyRegistrar
import registry.ListenerRegistry
import reply.MainThreadReply
import tasks.TaskSource
import work.WorkResult

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.LinkedList
import java.util.concurrent.CountDownLatch

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    @Test fun deletesAnAppOrFailsOnAnUnknownName() {
        // Registering the app directly lets deletion be tested without running initialisation.
        AppInstance.initialize(RuntimeEnvironment.getApplication(), "gone", AppConfig("id", "key", null, null, null, null, null))
        val deleted = TaskSource().also { DispatchTask("gone", it, 0).run() }
        // A successful delete completes the task with null, and lookup then throws for that name.
        assertNull(deleted.task.get())
        assertThrows(IllegalStateException::class.java) { AppInstance.lookup("gone") }
        // An unknown name fails the task with the lookup's message.
        assertEquals("App unknown doesn't exist.", TaskSource().also { DispatchTask("unknown", it, 0).run() }.task.failure())
    }

    @Test fun handsOnIntentsAndSuppliedResults() {
        val intent = Intent("app.dispatch.MESSAGE")
        var handled: Intent? = null
        // Opcode 1 hands the handler the very same Intent instance.
        DispatchTask(IntentHandler { handled = it }, intent, 1).run()
        assertSame(intent, handled)

        val latch = CountDownLatch(1)
        // Opcode 3 counts the latch down and leaves the intent last in the list that the assertion
        // reads.
        DispatchTask(intent, latch, 3).run()
        assertEquals(0, latch.count)
        assertSame(intent, FlutterFirebaseMessagingBackgroundService.v.handled.last())

        // Opcode 2 completes the task with the supplier's result, or fails it with the exception
        // the supplier throws.
        val supplied = TaskSource().also { DispatchTask(ResultSupplier { 42 }, it, 2).run() }
        assertEquals(42, supplied.task.get())
        val failed = TaskSource().also { DispatchTask(ResultSupplier { throw IOException("unreadable") }, it, 2).run() }
        assertEquals("unreadable", failed.task.failure())
    }

    @Test fun successReachesTheSinkOnTheMainThread() {
        val sink = RecordingSink()
        // Opcodes 4 and 21 both deliver a success; each reaches the sink once idleMain drains the
        // looper.
        for (opcode in listOf(4, 21)) Handler(Looper.getMainLooper()).post(DispatchTask(MainThreadReply(sink), "done", opcode))
        idleMain()
        assertEquals(List(2) { listOf("done") }, sink.events)
    }

    @Test fun javaScriptChannelMessageIsSentWhenRegistered() {
        val sent = mutableListOf<Pair<String, Any?>>()
        val registrar = ProxyRegistrar(MessageSender { channel, message, _ -> sent.add(channel to message) })
        val channel = ChannelProxy(ProxyApi(registrar))
        // Before the channel proxy is registered, opcode 5 sends nothing. After registration it
        // sends the proxy's identifier and the text on the postMessage channel.
        DispatchTask(5, channel, "before").run()
        val id = registrar.instanceManager.addInstance(channel)
        DispatchTask(5, channel, "hello").run()
        assertEquals(listOf("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage" to listOf(id, "hello")), sent)
    }

    @Test fun streamsAreCopied() {
        val output = ByteArrayOutputStream()
        // Opcode 6 copies the whole input stream into the output stream.
        DispatchTask(ByteArrayInputStream("embedded".toByteArray()), output, 6).run()
        assertEquals("embedded", output.toString())

        // cat echoes its standard input, so reading its output shows what opcode 26 wrote into the
        // process. readBytes returns only once cat's input has ended.
        val process = ProcessBuilder("cat").start()
        DispatchTask(process, ByteArrayInputStream("parsed".toByteArray()), 26).run()
        assertEquals("parsed", process.inputStream.readBytes().decodeToString())
    }

    @Test fun transformFollowsItsInput() {
        // With a cancelled input, opcode 0 cancels the transform and clears its input field.
        val cancelledInput = Futures.immediateCancelledFuture<Any?>()
        val cancelled = TransformFuture().apply { input = cancelledInput }
        DispatchTask(cancelled, cancelledInput, 0).run()
        assertTrue(cancelled.isCancelled)
        assertNull(cancelled.input)

        val failed = TransformFuture()
        // Opcode 1 fails the transform with the input's exception; opcode 2 completes it with the
        // input's value.
        DispatchTask(failed, Futures.immediateFailedFuture<Any?>(IOException("lost")), 1).run()
        assertEquals("lost", failed.failure())
        val done = TransformFuture()
        DispatchTask(done, Futures.immediateFuture("value"), 2).run()
        assertEquals("value", done.get())

        val result = WorkResult(mapOf("rows" to 3))
        // Opcode 8 completes the future with the same WorkResult instance.
        assertSame(result, TransformFuture().also { DispatchTask(it, result, 8).run() }.get())
    }

    @Test fun mapboxCallbacksReachTheirTargets() {
        val seen = mutableListOf<Any?>()
        val callback = Callback { seen.add(it) }
        val battery = Expected.value<String, Float>(0.5f)
        val movement = MovementInfo("walking")
        // Opcode 13 invokes the entry's key callback with the state; opcode 14 invokes the
        // callback directly.
        DispatchTask(mapOf(callback to "observer").entries.first(), LifecycleState.STARTED, 13).run()
        DispatchTask(callback, LifecycleState.STOPPED, 14).run()
        // Opcodes 15 and 16 pass the battery result and movement info to their observers
        // unchanged. seen keeps the order of the four calls.
        DispatchTask(BatteryMonitorObserver { seen.add(it) }, battery, 15).run()
        DispatchTask(MovementModeObserver { seen.add(it) }, movement, 16).run()
        assertEquals(listOf(LifecycleState.STARTED, LifecycleState.STOPPED, battery, movement), seen)

        // Opcode 17 logs the text under the Mapbox tag at WARN for LoggingLevel.WARNING.
        DispatchTask("low memory", LoggingLevel.WARNING, 17).run()
        assertEquals(Log.WARN to "low memory", ShadowLog.getLogsForTag("Mapbox").single().let { it.type to it.msg })

        val renderThread = MapboxRenderThread()
        val event = RenderEvent {}
        DispatchTask(renderThread, event, 18).run()
        assertSame(event, renderThread.events.single())

        val listeners = LinkedList<RendererSetupErrorListener>()
        // Opcode 20 adds the listener to the list. Opcode 19 then gives the error to each listener
        // in a set copied from that list.
        DispatchTask(listeners, RendererSetupErrorListener { seen.add(it) }, 20).run()
        DispatchTask(HashSet(listeners), RendererError.SURFACE_LOST, 19).run()
        assertEquals(RendererError.SURFACE_LOST, seen.last())
    }

    @Test fun jobsRunStepByStep() {
        val ran = mutableListOf<String>()
        // Each step records its key when it runs; active is what its session reports.
        fun step(key: String, active: Boolean) = JobStep({ ran.add(key) }, StepHandle { active }, key)
        val runner = JobRunner()
        lateinit var job: QueuedJob
        // The finish hook reads job.current, so it records which step ran last. lateinit lets the
        // lambda refer to the job it belongs to.
        job = QueuedJob(listOf(step("first", false), step("second", true))) { ran.add("after ${job.current?.key()}") }
        val other = QueuedJob(listOf(step("other", true))) {}
        runner.waiting.add(job)
        runner.running.add(other)

        DispatchTask(runner, job, 23).run()
        // The first dispatch moves job from waiting to running, and each running job takes one
        // step: first and its finish hook, then other. first runs even though its session is
        // inactive.
        assertEquals(listOf("first", "after first", "other"), ran)
        assertEquals(setOf(job, other) to mapOf("first" to job, "other" to other), runner.running to runner.byKey)
        assertTrue(runner.waiting.isEmpty())
        DispatchTask(runner, job, 23).run()
        assertEquals(listOf("second", "after second"), ran.drop(3))
        // After the second step, running is empty, while byKey keeps the last key each job ran
        // under.
        assertEquals(emptySet<QueuedJob>() to mapOf("second" to job, "other" to other), runner.running to runner.byKey)
        DispatchTask(runner, job, 23).run()
        // With no steps left, process returns before writing a key, so byKey is unchanged.
        assertEquals(mapOf("second" to job, "other" to other), runner.byKey)
    }

    @Test fun jobServiceJobIsFinished() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        val params = JobParameters.CREATOR.createFromParcel(Parcel.obtain())
        // Opcode 24 tells the service the job has finished, which the Robolectric shadow records.
        DispatchTask(service, params, 24).run()
        assertTrue(shadowOf(service).isJobFinished)
    }

    @Test fun listenerLeavesAndCountStarts() {
        val registry = ListenerRegistry()
        val listener = object: Listener {}
        registry.listeners.add(listener)
        // Opcode 25 removes the listener from the registry's set.
        DispatchTask(registry, listener, 25).run()
        assertTrue(registry.listeners.isEmpty())

        var started = false
        DispatchTask(AsyncProcessor(), object: TotalCounter { override fun startTotalCount() { started = true } }, 27).run()
        assertTrue(started)
    }

    @Test fun deferredProviderIsProvidedOnce() {
        val handed = mutableListOf<Any?>()
        val deferred = DeferredProvider { handed.add(it) }
        val provider = ValueProvider { "value" }
        // Opcode 28 sets the delegate and hands the provider to pending. A second call on the same
        // DeferredProvider throws.
        DispatchTask(deferred, provider, 28).run()
        assertSame(provider, deferred.delegate)
        assertEquals(listOf(provider), handed)
        val again = assertThrows(IllegalStateException::class.java) { DispatchTask(deferred, provider, 28).run() }
        assertEquals("provide() can be called only once.", again.message)

        val unawaited = DeferredProvider(null)
        // With no pending callback, the delegate is still set.
        DispatchTask(unawaited, provider, 28).run()
        assertSame(provider, unawaited.delegate)
    }

    @Test fun providerSetQueuesUntilResolved() {
        val set = ProviderSet()
        // Before the set is resolved, opcode 29 leaves values null, and get() then resolves the
        // provider it holds.
        DispatchTask(set, ValueProvider { "a" }, 29).run()
        assertNull(set.values)
        assertEquals(setOf("a"), set.get())
        // Once values exist, opcode 29 adds the new value straight to them, so providers still
        // holds only one provider.
        DispatchTask(set, ValueProvider { "b" }, 29).run()
        assertEquals(setOf("a", "b"), set.values)
        assertEquals(1, set.providers.size)
    }
}
