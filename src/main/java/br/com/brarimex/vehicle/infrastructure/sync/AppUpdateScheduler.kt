/*
 * Registers the daily app update job with JobScheduler. If a job with this id is already pending,
 * schedule leaves it unchanged and returns. Otherwise it books a persisted periodic job that needs
 * any network, and throws IllegalStateException if the system rejects it.
 */
package br.com.brarimex.vehicle.infrastructure.sync

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object AppUpdateScheduler {
    private const val JOB_ID = 5108
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private const val PERIOD_MILLIS = 24L * 60L * 60L * 1000L

    fun schedule(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        if (scheduler.allPendingJobs.any { pendingJob -> pendingJob.id == JOB_ID }) {
            return
        }
        val job = JobInfo.Builder(
            JOB_ID,
            ComponentName(context, AppUpdateJobService::class.java),
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setPeriodic(PERIOD_MILLIS)
            .build()
        val result = scheduler.schedule(job)
        check(result == JobScheduler.RESULT_SUCCESS) { "Could not schedule daily app update check." }
    }
}
