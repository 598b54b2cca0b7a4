package tasks

import java.util.concurrent.CompletableFuture

/** The writing side of a task: complete or fail it once. */
class TaskSource {
    val task = CompletableFuture<Any?>()

    fun complete(value: Any?) { task.complete(value) }

    fun fail(e: Exception) { task.completeExceptionally(e) }
}
