/*
 * Checks for and downloads an app update as a JobScheduler job, off the main thread. onStartJob
 * launches the work in a new IO coroutine scope and keeps that scope so onStopJob can cancel it.
 * It returns true so the job stays active until jobFinished is called. A failure is logged and
 * reported with a retry request.
 */
package br.com.brarimex.vehicle.infrastructure.sync

import android.app.job.JobParameters
import android.app.job.JobService
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.network.AppUpdateApi
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AppUpdateJobService : JobService() {
    private var serviceScope: CoroutineScope? = null

    override fun onStartJob(params: JobParameters?): Boolean {
        if (params == null) {
            return false
        }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        serviceScope = scope
        scope.launch {
            try {
                AppUpdateApi().checkAndDownload(applicationContext, VehiclePreferences(applicationContext))
                jobFinished(params, false)
            } catch (cancellation: CancellationException) {
                // Rethrown so that a job stopped by onStopJob is neither logged as a failure nor
                // finished a second time.
                throw cancellation
            } catch (exception: Exception) {
                VehicleLogger.e(TAG, "Daily app update check/download failed.", exception)
                jobFinished(params, true)
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        serviceScope?.cancel()
        serviceScope = null
        // Returning true asks the system to reschedule the interrupted job.
        return true
    }

    private companion object {
        const val TAG = "VehicleAppUpdate"
    }
}
