package taskwait

import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

object TaskWaiter {
    /** Blocks for the task's result; a failed task throws its exception. */
    fun await(task: Future<*>): Any? = try { task.get() } catch (e: ExecutionException) {
        throw (e.cause as? Exception ?: e)
    }
}
