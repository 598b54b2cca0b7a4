/*
 * Robolectric tests of CallbackTask, judged by its effects: app initialisation through a
 * TaskSource, error replies reaching a sink on the main looper, WebViewClient calls sent only for
 * registered proxies, offline results passed to a callback, and GeoJSON data either kept or
 * reported as a source error. The helpers run a task on a new thread and join it, drain the main
 * looper, and read a failed future's cause message.
 */
package app.dispatch

import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import appcore.AppInstance
import callbacks.Callback
import com.mapbox.bindgen.Expected
import com.mapbox.maps.GeoJSONSourceData
import com.mapbox.maps.MapLoadingError
import com.mapbox.maps.MapLoadingErrorType
import com.mapbox.maps.MapboxStyleManager
import com.mapbox.maps.mapbox_maps.offline.OfflineController
import errors.ChannelError
import messaging.MessageSender
import messaging.StreamSink
import proxy.ClientProxy
import proxy.ProxyApi
import proxy.ProxyRegistrar
import reply.MainThreadReply
import sources.GeoSource
import tasks.TaskSource

import java.lang.reflect.Proxy
import java.util.concurrent.Future

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Records what a sink is given. */
class RecordingSink: StreamSink {
    /**
     * A success is stored as a one-element list and an error as code, message and details, so both
     * kinds can be compared in one ordered list.
     */
    val events = mutableListOf<List<Any?>>()
    override fun success(value: Any?) { events.add(listOf(value)) }
    override fun error(code: String, message: String?, details: Any?) { events.add(listOf(code, message, details)) }
}

/**
 * Joining makes the call synchronous: the task has finished, and anything it posted is queued,
 * before the test goes on.
 */
fun runOffMain(task: Runnable) = Thread(task).apply { start() }.join()

/** The message of the exception that a failed task failed with. */
fun Future<*>.failure() = runCatching { get() }.exceptionOrNull()?.cause?.message

/**
 * Runs the tasks now queued on the main looper, so posted work happens at a point the test
 * chooses.
 */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

@RunWith(RobolectricTestRunner::class)
class CallbackTaskTest {
    private fun initialise(name: String, options: AppOptions) = TaskSource().also {
        runOffMain(CallbackTask(CorePlugin(RuntimeEnvironment.getApplication()), name, options, it, 0))
    }.task

    @Test fun initialisesAnAppOrFailsOnMissingKeys() {
        val options = AppOptions("key", "1:2:android:3", "https://db", "42", "proj", "bucket", "UA-1", "proj.example.com")
        val snapshot = initialise("first", options).get() as AppSnapshot
        assertEquals(AppSnapshot("first", AppInstance.lookup("first").config), snapshot)
        // The expected order follows AppConfig's constructor, not AppOptions', so a value copied
        // into the wrong field shows up as a mismatch.
        assertEquals("[1:2:android:3, key, https://db, UA-1, 42, bucket, proj]", snapshot.config.run {
            listOf(appId, apiKey, databaseUrl, trackingId, messagingSenderId, storageBucket, projectId).toString() })
        // The auth domain is kept outside AppConfig, in the companion map keyed by app name.
        assertEquals("proj.example.com", CorePlugin.authDomains["first"])
        // An empty apiKey or appId fails the task with a message naming the missing option.
        assertEquals("ApiKey must be set.", initialise("second", AppOptions("", "id")).failure())
        assertEquals("ApplicationId must be set.", initialise("third", AppOptions("key", "")).failure())
    }

    @Test fun errorReachesTheSinkOnTheMainThread() {
        val sink = RecordingSink()
        // Opcodes 1 and 7 both deliver an error. Posted tasks reach the sink only once idleMain
        // runs them.
        for (opcode in listOf(1, 7)) Handler(Looper.getMainLooper()).post(CallbackTask(MainThreadReply(sink), "code", "text", 3, opcode))
        idleMain()
        assertEquals(List(2) { listOf("code", "text", 3) }, sink.events)
    }

    @Test fun webViewClientCallbacksAreSentWhenRegistered() {
        val sent = mutableListOf<Pair<String, Any?>>()
        // The messenger records every send and answers each one with a code, message and details
        // list, so every call also receives an error reply.
        val registrar = ProxyRegistrar(MessageSender { channel, message, reply ->
            sent.add(channel to message)
            reply?.invoke(listOf("channel-error", "failed", null))
        })
        val client = ClientProxy(ProxyApi(registrar))
        val view = WebView(RuntimeEnvironment.getApplication())
        val ids = listOf(registrar.instanceManager.addInstance(client), registrar.instanceManager.addInstance(view))
        // A dynamic proxy implements WebResourceRequest, and every method returns null.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> null }
        val error = object: WebResourceError() {
            override fun getErrorCode() = 0
            override fun getDescription() = "lookup"
        }
        // mapOf keeps insertion order, so index plus 2 gives each call's opcode: 2
        // onFormResubmission, 3 onReceivedSslError, 4 onReceivedRequestError, 5
        // onReceivedHttpError.
        val calls = mapOf(
            "onFormResubmission" to listOf(Message(), Message()),
            "onReceivedSslError" to listOf(SslErrorHandler(), SslError(SslError.SSL_EXPIRED, null as SslCertificate?)),
            "onReceivedRequestError" to listOf(request, error),
            "onReceivedHttpError" to listOf(request, WebResourceResponse("text/plain", "UTF-8", null))
        )
        for ((opcode, args) in calls.values.withIndex()) {
            // A second, unregistered ClientProxy on the same registrar runs first. The expected
            // list has one send per call, so that proxy must send nothing.
            CallbackTask(ClientProxy(ProxyApi(registrar)), view, args[0], args[1], opcode + 2).run()
            CallbackTask(client, view, args[0], args[1], opcode + 2).run()
        }
        val prefix = "dev.flutter.pigeon.webview_flutter_android.WebViewClient."
        // Each message is the client and view identifiers followed by the two arguments, sent on
        // the prefix plus the method name.
        assertEquals(calls.map { prefix + it.key to ids + it.value }, sent)
        // Each of the four error replies must be logged at ERROR with a ChannelError under
        // ResultCallback; any other throwable maps to null and fails the check.
        assertEquals(List(4) { Log.ERROR }, ShadowLog.getLogsForTag("ResultCallback").map {
            if (it.throwable is ChannelError) it.type else null })
    }

    @Test fun offlineResultReachesTheCallback() {
        val results = mutableListOf<Any?>()
        // The error arrives at the same callback as an Exception whose message is the error text.
        CallbackTask(OfflineController(), { results.add(it) }, "region", Expected.value<String, String>("loaded")).run()
        CallbackTask(OfflineController(), { results.add(it) }, "region", Expected.error<String, String>("offline")).run()
        assertEquals(listOf("loaded", "offline"), results.map { (it as? Exception)?.message ?: it })
    }

    @Test fun geoJsonDataIsKeptOrReportedAsSourceError() {
        val errors = mutableListOf<MapLoadingError>()
        val manager = MapboxStyleManager { errors.add(it) }
        val source = GeoSource("points")
        val valid = GeoJSONSourceData("{\"type\":\"FeatureCollection\",\"features\":[]}")
        // Valid data is stored under the source id and reports no error.
        runOffMain(CallbackTask(manager, "d1", source, valid, 8))
        idleMain()
        assertEquals(valid, manager.sourceData["points"])
        assertTrue(errors.isEmpty())

        // Reading the clock around the task bounds the error timestamp. errors stays empty until
        // idleMain, so the error is posted rather than reported at once.
        val before = System.currentTimeMillis()
        runOffMain(CallbackTask(manager, "d2", source, GeoJSONSourceData("{bad"), 8))
        val after = System.currentTimeMillis()
        assertTrue(errors.isEmpty())
        idleMain()
        val error = errors.single()
        // The expected text reuses the JSON parser's own message for the same input.
        val parserMessage = runCatching { JSONObject("{bad") }.exceptionOrNull()?.message
        assertEquals(listOf(MapLoadingErrorType.SOURCE, "points", true), listOf(error.type, error.sourceId, error.timestamp.time in before..after))
        assertEquals(JSONObject(mapOf("dataId" to "d2", "message" to "setStyleGeoJSONSourceData error: $parserMessage")).toString(), error.message)
        // Exactly one WARN entry is logged under GeoJsonSource.
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("GeoJsonSource").single().type)
    }
}
