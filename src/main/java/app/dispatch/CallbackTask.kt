/*
 * Runs one of several deferred actions, chosen by an integer opcode, whenever the task is executed
 * or posted. Each branch casts the four untyped fields target, payload, value and extra to its own
 * types, so the constructor and argument order used must match the branch that will read them. The
 * branches initialize a named app and settle a TaskSource, send error replies to a MainThreadReply
 * sink, and forward WebView client events over named message channels. They also set GeoJSON
 * source data; a failed update posts a new CallbackTask with opcode 9, which reports a map loading
 * error.
 */
package app.dispatch

import bridge.BasicChannel

import proxy.ClientProxy
import proxy.ReplyHandler
import proxy.ResultCallback

import android.net.http.SslError
import android.os.Looper
import android.os.Message
import android.os.Trace
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.None
import com.mapbox.common.MapboxTracing
import com.mapbox.maps.GeoJSONSourceData
import com.mapbox.maps.MapLoadingError
import com.mapbox.maps.MapLoadingErrorType
import com.mapbox.maps.MapboxLogger
import com.mapbox.maps.MapboxStyleManager
import com.mapbox.maps.mapbox_maps.offline.OfflineController

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin

import java.util.Date

import org.json.JSONObject

import checks.Checks

import appcore.AppConfig
import appcore.AppInstance
import callbacks.Callback
import errors.ErrorFactory
import lists.ArgLists
import reply.MainThreadReply
import sources.GeoSource
import tasks.TaskSource
import taskwait.TaskWaiter

/**
 * The primary constructor is private, so callers go through the secondary constructors, which
 * reorder their arguments into these fields. A mismatch between what was stored and what a branch
 * in run() expects shows up only when the task runs, as a ClassCastException.
 */
class CallbackTask private constructor(val opcode: Int, val target: Any?, val payload: Any?, val value: Any?, val extra: Any?): Runnable {

    constructor(
        target: Any?, value: Any?, payload: Any?, extra: Any?, opcode: Int
    ): this(opcode, target, payload, value, extra)

    /**
     * When the second argument is statically a String, this overload is more specific than the one
     * above. For example, branch 8's CallbackTask(manager, jsonText, source, date, 9) lands here,
     * giving payload = jsonText, value = source and extra = date, which are exactly the casts the
     * else branch makes.
     */
    constructor(
        target: Any?, payload: String?, value: Any?, extra: Any?, opcode: Int
    ): this(opcode, target, payload, value, extra)

    /**
     * Builds an opcode-6 task. The arguments are stored as extra = controller, target = callback,
     * payload = str and value = errors, which is the order branch 6 unpacks them in.
     */
    constructor(
        controller: OfflineController?, callback: Callback?, str: String?, errors: Expected<*, *>?
    ): this(6, callback, str, errors, controller)

    /**
     * Any opcode outside 0 to 8 falls through to the else branch, which expects the
     * map-loading-error arguments that branch 8 builds.
     */
    override fun run() { when (opcode) {0 -> {
        // Branch 0 validates the options, builds an AppConfig and initializes an app under the
        // name held in payload. It then completes taskSource with the snapshot produced by a
        // PluginTask.
        val options = value as AppOptions
        val taskSource = extra as TaskSource
        val plugin = this.target as CorePlugin
        val config: AppConfig
        val authDomain: String?
        try {
            val apiKey = options.apiKey
            // If either required-field check throws, the catch below fails taskSource and returns
            // before anything is written to authDomains or any app is initialized.
            Checks.requireNotEmpty(apiKey, "ApiKey must be set.")

            val appId = options.appId
            Checks.requireNotEmpty(appId, "ApplicationId must be set.")

            val databaseUrl = options.databaseUrl
            val messagingSenderId = options.messagingSenderId
            val projectId = options.projectId
            val storageBucket = options.storageBucket
            val trackingId = options.trackingId

            // The constructor takes appId before apiKey and trackingId before messagingSenderId,
            // which differs from the order the options were read. Keep this argument order if
            // either side changes.
            config = AppConfig(appId, apiKey, databaseUrl, trackingId, messagingSenderId, storageBucket, projectId)
            // Looper.prepare throws on a thread that already has a Looper. Swallowing that
            // exception lets this code run on threads with or without one.
            try { Looper.prepare() } catch (e2: Exception) {}

            authDomain = options.authDomain
        } catch (e: Exception) { taskSource.fail(e)
            return }
        val appName = this.payload as String
        try {
            // The auth domain goes into the shared CorePlugin.authDomains map, keyed by app name,
            // before initialization. This happens only when the options carry an auth domain.
            if (authDomain != null) CorePlugin.authDomains.put(appName, authDomain)
            val app = AppInstance.initialize(plugin.context, appName, config)

            // A fresh TaskSource is handed to a PluginTask with opcode 0 on the Firebase cached
            // thread pool. The result of TaskWaiter.await on that task, cast to AppSnapshot,
            // completes the outer taskSource. An exception from initialize, execute, the wait or
            // the cast fails it instead.
            val appTask = TaskSource()
            val pluginTask = PluginTask(plugin, app, appTask, 0)
            FlutterFirebasePlugin.cachedThreadPool.execute(pluginTask)
            taskSource.complete(TaskWaiter.await(appTask.task) as AppSnapshot)
        } catch (e: Exception) { taskSource.fail(e) }
    } 1 -> {
        // Reports an error through the reply's sink, using payload as the error code, value as the
        // message and extra as the details. Branch 7 does the same.
        val sink = (target as MainThreadReply).sink
        val message = value as String
        sink.error(payload as String, message, extra)
    } 2 -> {
        // Branches 2 to 5 share one pattern. If the client proxy is still registered in the
        // instance manager, the branch sends the client, the view and two event arguments on a
        // channel named after the WebViewClient callback. Otherwise it only creates a
        // missing-instance error and sends nothing.
        val callback = ResultCallback(2)
        val client = target as ClientProxy
        val api = client.api
        val view = value as WebView
        val dontResend = payload as Message
        val resend = extra as Message
        val registrar = api.registrar
        val instanceManager = registrar.instanceManager
        if (!instanceManager.containsInstance(client)) { ErrorFactory.create(
            "missing-instance-error",
            "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.",
            ""
        ) } else { val codec = registrar.codec()
            val channel = BasicChannel(
                registrar.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission", codec, null
            )
            channel.send(ArgLists.of(client, view, dontResend, resend), ReplyHandler(callback, 15))
        }
    } 3 -> {
        // This is the SSL-error variant of branch 2: payload is the SslErrorHandler and extra is
        // the SslError.
        val callback = ResultCallback(2)
        val client = target as ClientProxy
        val api = client.api
        val view = value as WebView
        val sslHandler = payload as SslErrorHandler
        val sslError = extra as SslError
        val registrar = api.registrar
        val instanceManager = registrar.instanceManager
        if (!instanceManager.containsInstance(client)) { ErrorFactory.create(
            "missing-instance-error",
            "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.",
            ""
        ) } else { val codec = registrar.codec()
            val channel = BasicChannel(
                registrar.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError", codec, null
            )
            channel.send(ArgLists.of(client, view, sslHandler, sslError), ReplyHandler(callback, 16))
        }
    } 4 -> {
        // This is the request-error variant: payload is the WebResourceRequest and extra is the
        // WebResourceError.
        val callback = ResultCallback(2)
        val client = target as ClientProxy
        val api = client.api
        val view = value as WebView
        val request = payload as WebResourceRequest
        val error = extra as WebResourceError
        val registrar = api.registrar
        val instanceManager = registrar.instanceManager
        if (!instanceManager.containsInstance(client)) { ErrorFactory.create(
            "missing-instance-error",
            "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.",
            ""
        ) } else { val codec = registrar.codec()
            val channel = BasicChannel(
                registrar.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError", codec, null
            )
            channel.send(ArgLists.of(client, view, request, error), ReplyHandler(callback, 12))
        }
    } 5 -> {
        // This is the HTTP-error variant: extra is the WebResourceResponse rather than an error
        // object.
        val callback = ResultCallback(2)
        val client = target as ClientProxy
        val api = client.api
        val view = value as WebView
        val request = payload as WebResourceRequest
        val response = extra as WebResourceResponse
        val registrar = api.registrar
        val instanceManager = registrar.instanceManager
        if (!instanceManager.containsInstance(client)) { ErrorFactory.create(
            "missing-instance-error",
            "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.",
            ""
        ) } else { val codec = registrar.codec()
            val channel = BasicChannel(
                registrar.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError", codec, null
            )
            channel.send(ArgLists.of(client, view, request, response), ReplyHandler(callback, 5))
        }
    } 6 -> { OfflineController.g(
        this.extra as OfflineController,
        this.target as Callback,
        this.payload as String,
        this.value as Expected<*, *>
    ) } 7 -> {
        val sink = (target as MainThreadReply).sink
        val message = value as String
        sink.error(payload as String, message, extra)
    } 8 -> {
        // Branch 8 replaces a GeoJSON source's data through the style manager. On failure it logs
        // a warning and posts an opcode-9 task to the source's main handler.
        val manager = target as MapboxStyleManager
        val source = value as GeoSource
        val dataId = payload as String
        val data = extra as GeoJSONSourceData

        // The tracing flag is read once, so beginSection and endSection stay paired even if the
        // flag changes during the call.
        val platformTracingEnabled = MapboxTracing.platformTracingEnabled
        if (platformTracingEnabled) { Trace.beginSection("mbx: GeoJSONSource#setSourceData") }
        var errors: Expected<String, None>? = null
        var e: Throwable? = null
        // Catching Throwable turns a failure thrown by the style call into the same error report
        // as an error-valued Expected, instead of letting it escape run().
        try { errors = manager.setStyleGeoJSONSourceData(source.sourceId, dataId, data) } 
        catch (th: Throwable) { e = th } finally {
            if (platformTracingEnabled) { Trace.endSection() }
        }
        // Returns when nothing was thrown and the result is either null or not an error. Only an
        // error-valued result or a caught throwable reaches the reporting code.
        if (!(errors != null && errors.isError() || e != null)) return
        val jsonObject = JSONObject()
        jsonObject.put("dataId", dataId)
        val stringBuilder = StringBuilder("setStyleGeoJSONSourceData error: ")
        // Prefers the Expected's error text and falls back to the throwable's message. If that
        // message is null, append writes the text "null".
        var reason: String?
        if (errors != null) {
            val error = errors.getError()
            if (error != null) { reason = error } else { reason = e?.message }
        } else { reason = e?.message }; stringBuilder.append(reason)
        // For dataId "d1" and error "bad geometry", jsonText becomes
        // {"dataId":"d1","message":"setStyleGeoJSONSourceData error: bad geometry"}.
        jsonObject.put("message", stringBuilder.toString())
        val jsonText = jsonObject.toString()
        // The timestamp is taken at failure time and travels to the opcode-9 task, where it stamps
        // the MapLoadingError.
        val date = Date()
        MapboxLogger.logW("GeoJsonSource", "set GeoJSON data error: $jsonText")
        // Posting to the source's main handler means the loading-error delegate is called on that
        // handler's thread, not on the thread that set the data.
        val handler = source.mainHandler.get()
        handler.post(CallbackTask(manager, jsonText, source, date, 9))
    } else -> {
        // Handles opcode 9 and any unmatched opcode. It wraps the message and the source id in a
        // SOURCE-type MapLoadingError, stamped with the Date from branch 8, and passes it to the
        // manager's loading-error delegate.
        val manager = target as MapboxStyleManager
        val message = payload as String
        val source = value as GeoSource
        val date = extra as Date
        val sourceLoadingErrorDelegate = manager.mapLoadingErrorDelegate
        val loadingError = MapLoadingError(MapLoadingErrorType.SOURCE, message, source.sourceId, null, date)
        sourceLoadingErrorDelegate.sendMapLoadingError(loadingError)
    }}}
}
