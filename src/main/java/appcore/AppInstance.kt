/*
 * Keeps one process-wide registry of initialised apps keyed by name. initialize stores a new
 * instance, replacing any app of that name, and lookup reads it back or throws.
 */
package appcore

import android.content.Context

import java.util.concurrent.ConcurrentHashMap

data class AppConfig(
    val appId: String?, val apiKey: String?, val databaseUrl: String?, val trackingId: String?,
    val messagingSenderId: String?, val storageBucket: String?, val projectId: String?
)

/** An initialised app, registered under its name until it is deleted. */
class AppInstance private constructor(val name: String, val config: AppConfig) {

    /**
     * The two-argument remove drops the entry only while it still maps to this instance, so a
     * newer app with the same name stays registered.
     */
    fun delete() { instances.remove(name, this) }

    companion object {
        private val instances = ConcurrentHashMap<String, AppInstance>()

        fun initialize(context: Context, name: String, config: AppConfig): AppInstance {
            val app = AppInstance(name, config)
            instances[name] = app
            return app
        }

        fun lookup(name: String): AppInstance =
            instances[name] ?: throw IllegalStateException("App $name doesn't exist.")
    }
}
