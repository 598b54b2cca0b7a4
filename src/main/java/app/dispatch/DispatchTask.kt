/*
 * Runs one action, chosen by an integer opcode, each time the task is executed as a Runnable. Each
 * branch reads the two untyped fields target and payload as the types it expects. Most branches
 * just forward these values to a sink, callback or static helper. A few carry their own logic:
 * deleting a named app, settling TaskSources and TransformFutures, and running an audio recording
 * loop until its session stops. Others move a queued job into a runner's running set, or hand a
 * ValueProvider to a deferred holder or a provider set.
 */
package app.dispatch

import bridge.BasicChannel
import bridge.IntentHandler
import bridge.ResultSupplier

import proxy.ChannelProxy
import proxy.ResultCallback

import futures.FutureUtil
import futures.TransformFuture

import android.app.job.JobParameters
import android.content.Intent

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.common.util.concurrent.ListenableFuture
import com.mapbox.bindgen.Expected
import com.mapbox.common.BatteryMonitorObserver
import com.mapbox.common.LifecycleMonitorAndroid
import com.mapbox.common.LifecycleState
import com.mapbox.common.LifecycleUtils
import com.mapbox.common.LoggingLevel
import com.mapbox.common.MovementInfo
import com.mapbox.common.MovementModeObserver
import com.mapbox.common.battery.AndroidBatteryMonitor
import com.mapbox.common.movement.AndroidMovementMonitor
import com.mapbox.maps.k_2
import com.mapbox.maps.mapbox_maps.LoggingController
import com.mapbox.maps.renderer.MapboxRenderThread
import com.mapbox.maps.renderer.RenderEvent
import com.mapbox.maps.renderer.RendererError
import com.mapbox.maps.renderer.RendererSetupErrorListener
import com.mapbox.maps.renderer.egl.EGLCore

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService

import java.io.InputStream
import java.io.OutputStream
import java.util.HashSet
import java.util.LinkedList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

import registry.ListenerRegistry

import org.apache.tika.embedder.ExternalEmbedder
import org.apache.tika.parser.external.ExternalParser
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.TotalCounter

import appcore.AppInstance
import audio.AudioInput
import audio.RecordState
import callbacks.Callback
import errors.ErrorFactory
import events.ListenerHost
import host.JobRunner
import inject.ValueProvider
import jobs.JobStep
import jobs.QueuedJob
import listeners.Listener
import lists.ArgLists
import providers.DeferredProvider
import providers.ProviderSet
import recording.RecordingSession
import relay.ReplyRelay
import reply.MainThreadReply
import status.StateStreamHandler
import streams.DataStreamHandler
import tasks.TaskSource
import work.WorkResult

class DispatchTask private constructor(val opcode: Int, val target: Any?, val payload: Any?): Runnable {

    constructor(opcode: Int, target: Any?, payload: String?): this(opcode, target, payload as Any?)

    /**
     * Always builds an opcode-7 task. target is the future to watch and payload is the
     * TransformFuture to settle.
     */
    constructor(payload: TransformFuture?, target: ListenableFuture<*>?, index: Int): this(
        7, target, payload
    )

    /**
     * Takes payload before target, the reverse of the primary constructor's order. Swapping them
     * at a call site makes the branch casts fail at run time.
     */
    constructor(
        payload: Any?, target: Any?, opcode: Int
    ): this(opcode, target, payload)

    override fun run() { when (opcode) {0 -> {
        // Deletes the app registered under this name and completes taskSource with null. An
        // IllegalStateException from delete() is swallowed and still counts as success. A failure
        // in lookup fails the task instead.
        val appName = payload as String
        val taskSource = target as TaskSource
        try {
            val app = AppInstance.lookup(appName)
            try { app.delete() } catch (e2: IllegalStateException) {}
            taskSource.complete(null)
        } catch (e: Exception) {
            taskSource.fail(e)
        }
    } 1 -> {
        val intentHandler = payload as IntentHandler
        intentHandler.handle(target as Intent)
    } 2 -> {
        val taskSource = target as TaskSource
        // Completes taskSource with the supplier's result, or fails it with whatever compute()
        // throws.
        val supplier = payload as ResultSupplier
        try { taskSource.complete(supplier.compute()) } catch (e: Exception) { taskSource.fail(e) }
    } 3 -> {
        val firebaseMessaging = FlutterFirebaseMessagingBackgroundService.v
        val intent = payload as Intent
        val countDownLatch = target as CountDownLatch
        firebaseMessaging.F(intent, countDownLatch)
    } 4 -> {
        // Sends target to the reply's sink as a success value. Branch 21 does the same.
        val sink = (payload as MainThreadReply).sink
        sink.success(target)
    } 5 -> {
        // Uses the same registration check and channel pattern as the WebViewClient callbacks,
        // here to forward a JavaScript channel message. If the proxy is no longer tracked, only an
        // error object is created and nothing is sent.
        val callback = ResultCallback(0)
        val channelProxy = target as ChannelProxy
        val api = channelProxy.api
        val message = payload as String
        val registrar = api.registrar
        val instanceManager = registrar.instanceManager
        if (instanceManager.containsInstance(channelProxy)) {
            val codec = registrar.codec()
            val channel = BasicChannel(
                registrar.messenger,
                "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                codec,
                null
            )
            channel.send(ArgLists.of(channelProxy, message), ReplyRelay(callback, 19))
        } else { ErrorFactory.create(
            "missing-instance-error",
            "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
            ""
        ) }
    } 6 -> { ExternalEmbedder.a(payload as InputStream, target as OutputStream) } 7 -> {
        // Copies the outcome of an already finished future into transform. A cancelled source
        // clears transform.input and cancels transform without interrupting it. Otherwise the
        // source's value completes transform, and an ExecutionException is unwrapped so that
        // transform fails with the underlying cause.
        val future = target as ListenableFuture<*>
        val transform = payload as TransformFuture
        try {
            if (future.isCancelled()) { transform.input = null
                transform.cancel(false) }
            else { try { transform.complete(FutureUtil.getDone(future)) } 
            catch (e: ExecutionException) { transform.fail(e.cause)
            } catch (th: Throwable) { transform.fail(th) } }
        } finally { transform.complete(null) }
    } 8 -> { 
        val transform = payload as TransformFuture
        val result = target as WorkResult
        transform.complete(result) } 9 -> {
        // Branch 9 runs a whole recording session on the current thread. It creates the encoder
        // and AudioInput, starts recording and encoding, releases startLatch, then reads and
        // encodes buffers until the session stops running.
        val session = payload as RecordingSession
        val listener = session.listener
        val startLatch = target as CountDownLatch
        try {
            try {
                val encoderFactory = session.createEncoderFactory()
                val config = session.config
                val created = encoderFactory.create(config, session)
                val audioEncoder = created.first
                val mediaFormat = created.second
                val input = AudioInput(config, mediaFormat)
                session.input = input
                input.record.startRecording()
                session.encoder = audioEncoder
                audioEncoder.start()
                session.markStarted()
                // Counting down here lets whoever waits on startLatch continue once recording has
                // started. The countDown in finally also releases that waiter when setup throws
                // before reaching this line.
                startLatch.countDown()
                // While paused, report the state and block until recording resumes
                while (session.isRunning()) {
                    if (session.encoder != null && session.paused.get()) {
                        listener.stateListener.onStateChanged(RecordState.PAUSE)
                        // acquire blocks until resumeSignal has a permit. The continue then
                        // re-checks isRunning and paused, so a stop issued while paused ends the
                        // loop.
                        session.resumeSignal.acquire()
                        continue
                    }
                    val buffer = session.input!!.read()
                    // Empty reads are skipped rather than passed to the encoder.
                    if (buffer.size == 0) { continue }
                    session.encoder!!.encode(buffer)
                }
            } catch (e: Exception) { listener.onError(e) }
        } finally {
            startLatch.countDown()
            // Setup and loop errors both go to listener.onError first. In every case the session
            // is then released here.
            session.release()
        }
    } 10 -> {
        val streamHandler = payload as DataStreamHandler
        val sink = streamHandler.sink
        // The safe call drops the event while the handler's sink is null. Branches 11 and 12 do
        // the same.
        sink?.success(target as ByteArray)
    } 11 -> {
        val stateHandler = payload as StateStreamHandler
        val sink = stateHandler.sink
        // Sends the state's value field rather than the RecordState itself.
        sink?.success((target as RecordState).value)
    } 12 -> {
        val stateHandler = payload as StateStreamHandler
        val sink = stateHandler.sink
        // Errors are sent with code "-1", the exception's message and the exception itself as
        // details.
        sink?.error("-1", (target as Exception).message, target)
    } 13 -> {
        val entry = payload as Map.Entry<*, *>
        val lifecycleState = target as LifecycleState
        LifecycleMonitorAndroid.b(entry, lifecycleState)
    } 14 -> { LifecycleUtils.c(
        payload as Callback, target as LifecycleState) } 15 -> {
        val batteryMonitorObserver = payload as BatteryMonitorObserver
        val result = target as Expected<*, *>
        AndroidBatteryMonitor.a(batteryMonitorObserver, result)
    } 16 -> { AndroidMovementMonitor.a(
        payload as MovementModeObserver, target as MovementInfo) } 17 -> {
        LoggingController.a(target as LoggingLevel, payload as String)
    } 18 -> { MapboxRenderThread.c(
        payload as MapboxRenderThread, target as RenderEvent) } 19 -> {
        EGLCore.a(payload as HashSet<*>, target as RendererError)
    } 20 -> { EGLCore.b(
        payload as LinkedList<*>, target as RendererSetupErrorListener) } 21 -> {
        val sink = (payload as MainThreadReply).sink
        sink.success(target)
    } 22 -> {
        // Runs the step's action, records that step as the job's current one, then runs the job's
        // completion callback. If the action throws, current is not updated and onFinished does
        // not run.
        val job = payload as QueuedJob
        val step = target as JobStep
        step.action.run()
        job.current = step
        job.onFinished.run()
    } 23 -> {
        // Under the runner's lock, this moves the job from waiting to running and drops its key
        // mapping when it has no active session. It then processes the job, followed by every job
        // that was already running.
        val runner = payload as JobRunner
        val job = target as QueuedJob
        synchronized(runner) {
            // The snapshot is copied before the job is added, so the loop at the end reprocesses
            // only jobs that were already running. Changes that process() makes to running do not
            // disturb that iteration.
            val snapshot = HashSet(runner.running)
            runner.waiting.remove(job)
            runner.running.add(job)
            val step = job.current
            val handle = step?.handle
            // Drop the key mapping unless the job's session is still active
            if (step == null || handle == null || !handle.session.isActive()) {
                if (job.current?.key() != null) {
                    // The key is read again from job.current. Only a non-null key is removed from
                    // byKey.
                    runner.byKey.remove(job.current?.key())
                }
            }
            runner.process(job)
            for (queued in snapshot) { runner.process(queued) }
        }
    } 24 -> {
        (payload as JobInfoSchedulerService).jobFinished(target as JobParameters, false)
    } 25 -> {
        val listenerHost = payload as ListenerHost
        (listenerHost as ListenerRegistry).listeners.remove(target as Listener)
    } 26 -> {
        val process = payload as Process
        val inputStream = target as InputStream
        ExternalParser.b(process, inputStream)
    } 27 -> {
        val asyncProcessor = payload as AsyncProcessor
        val totalCounter = target as TotalCounter
        AsyncProcessor.a(asyncProcessor, totalCounter)
    } 28 -> {
        // Installs provider as the deferred's delegate once only; a later call finds delegate
        // already set and throws. The pending handler is taken and cleared under the lock but
        // invoked outside it, so handle() runs without holding the deferred's monitor.
        val deferred = payload as DeferredProvider
        val provider = target as ValueProvider
        if (deferred.delegate !== DeferredProvider.NOT_SET) { throw IllegalStateException("provide() can be called only once.") }
        val pending: k_2?
        synchronized(deferred) { pending = deferred.pending
            deferred.pending = null
            deferred.delegate = provider }
        pending?.handle(provider)
    } else -> {
        // While providerSet.values is null, the provider is queued in providers. Once values
        // exists, the provider is resolved immediately with get() and its value is added. Both the
        // null check and the add happen under the set's lock.
        val providerSet = payload as ProviderSet
        val provider = target as ValueProvider
        synchronized(providerSet) {
            val values = providerSet.values
            if (values == null) { providerSet.providers.add(provider)
            } else { values.add(provider.get()) } }
    }}}
}
