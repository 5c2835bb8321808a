/*
 * Registers the background form sync job with JobScheduler. If a job with this id is already
 * pending, schedule returns without changing it. Otherwise it books a persisted periodic job that
 * needs any network, and throws IllegalStateException if scheduling fails.
 */
package br.com.brarimex.vehicle.infrastructure.sync

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object FormSyncScheduler {
    private const val JOB_ID = 5107
    /**
     * 15 × 60 × 1000 = 900,000 ms, fifteen minutes, the shortest period JobScheduler allows.
     */
    private const val PERIOD_MILLIS = 15L * 60L * 1000L

    fun schedule(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        if (scheduler.allPendingJobs.any { pendingJob -> pendingJob.id == JOB_ID }) {
            return
        }
        val job = JobInfo.Builder(
            JOB_ID,
            ComponentName(context, FormSyncJobService::class.java),
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setPeriodic(PERIOD_MILLIS)
            .build()
        val result = scheduler.schedule(job)
        check(result == JobScheduler.RESULT_SUCCESS) { "Could not schedule background form synchronization." }
    }
}
