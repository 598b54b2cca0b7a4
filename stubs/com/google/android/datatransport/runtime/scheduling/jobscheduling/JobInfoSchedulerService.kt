// Stand-in for the Google data transport runtime: only what this project calls.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService

/** Takes scheduled jobs; each is finished later through jobFinished. */
class JobInfoSchedulerService: JobService() {
    override fun onStartJob(params: JobParameters?) = true

    override fun onStopJob(params: JobParameters?) = false
}
