package app.dispatch

import android.content.Context

import appcore.AppConfig
import appcore.AppInstance
import tasks.TaskSource

/** The options an app is initialised from. */
class AppOptions(
    val apiKey: String?, val appId: String?, val databaseUrl: String? = null, val messagingSenderId: String? = null,
    val projectId: String? = null, val storageBucket: String? = null, val trackingId: String? = null,
    val authDomain: String? = null
)

class CorePlugin(val context: Context) {
    companion object {
        /** App name -> auth domain, filled as apps are initialised. */
        val authDomains: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()
    }
}

/** What initialisation returns: the app's name and its config. */
data class AppSnapshot(val name: String, val config: AppConfig)

/**
 * Runnable for the plugin's own steps; opcode 0 settles appTask with the app's snapshot.
 */
class PluginTask(val plugin: CorePlugin, val app: AppInstance, val appTask: TaskSource, val opcode: Int): Runnable {
    override fun run() { if (opcode == 0) {
        try { appTask.complete(AppSnapshot(app.name, app.config)) } catch (e: Exception) { appTask.fail(e) }
    }}
}
