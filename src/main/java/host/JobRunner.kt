package host

import app.dispatch.DispatchTask
import jobs.QueuedJob

/** Runs queued jobs step by step. */
class JobRunner {
    val running = HashSet<QueuedJob>()
    val waiting = HashSet<QueuedJob>()
    val byKey = HashMap<Any?, QueuedJob>()

    /** Runs the job's next step under the step's key; with no step left the job leaves running. */
    @Synchronized fun process(job: QueuedJob) {
        val step = job.steps.poll()
        if (step == null) {
            running.remove(job)
            return
        }
        byKey[step.key()] = job
        DispatchTask(job, step, 22).run()
    }
}
