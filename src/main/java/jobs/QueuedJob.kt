package jobs

import java.util.ArrayDeque

fun interface JobSession {
    fun isActive(): Boolean
}

class StepHandle(val session: JobSession)

class JobStep(val action: Runnable, val handle: StepHandle?, private val key: Any?) {
    fun key() = key
}

/** A job: the steps still to run, the one that ran last, and what runs after each. */
class QueuedJob(steps: List<JobStep>, val onFinished: Runnable) {
    @Volatile var current: JobStep? = null
    val steps = ArrayDeque(steps)
}
