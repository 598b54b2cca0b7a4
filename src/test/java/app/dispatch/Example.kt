/*
 * Runs both tasks on the plugin's shared thread pool and blocks on each TaskSource's future, so
 * deletion starts only after initialisation ends. The last print shows the message lookup fails
 * with once the app is gone.
 */
package app.dispatch

import appcore.AppInstance
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import tasks.TaskSource

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** An app's part: initialise an app with CallbackTask opcode 0, then delete it with DispatchTask opcode 0. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test fun initialiseAndDelete() {
        val plugin = CorePlugin(RuntimeEnvironment.getApplication())
        val options = AppOptions("example-api-key", "1:100:android:example", projectId = "example-project")
        val initialised = TaskSource()
        FlutterFirebasePlugin.cachedThreadPool.execute(CallbackTask(plugin, "example", options, initialised, 0))
        // get() blocks until the pool task completes or fails the source.
        println("initialised: ${initialised.task.get()}")

        val deleted = TaskSource()
        FlutterFirebasePlugin.cachedThreadPool.execute(DispatchTask("example", deleted, 0))
        // Waiting here keeps the lookup from running before the delete.
        deleted.task.get()
        println("deleted: ${runCatching { AppInstance.lookup("example") }.exceptionOrNull()?.message}")
    }
}
