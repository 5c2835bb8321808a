/*
 * Runs as an Android job that, on a background IO coroutine, first finishes a pending device
 * registration and then uploads every form record the local SQLite repository still reports as
 * pending. onStartJob starts the work and keeps the job alive until jobFinished is called, and
 * onStopJob cancels it. Registration and each upload follow the same path: on HTTP 401 the session
 * is renewed once with the refresh token and the call is retried. A second 401, or a refused
 * renewal, clears the stored session and ends the run without error. Other exceptions reach
 * onStartJob, which asks for a reschedule.
 */
package br.com.brarimex.vehicle.infrastructure.sync

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.util.Log

import br.com.brarimex.vehicle.application.port.AuthFailure
import br.com.brarimex.vehicle.application.port.AuthServiceException
import br.com.brarimex.vehicle.application.port.AuthSession
import br.com.brarimex.vehicle.application.port.DeviceRegistrationException
import br.com.brarimex.vehicle.application.service.AuthService
import br.com.brarimex.vehicle.application.service.RegisterDeviceUseCase
import br.com.brarimex.vehicle.infrastructure.device.AndroidDeviceInfoProvider
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.network.DeviceRegistrationApi
import br.com.brarimex.vehicle.infrastructure.network.FormSyncApi
import br.com.brarimex.vehicle.infrastructure.network.RegistrationApi
import br.com.brarimex.vehicle.infrastructure.network.SyncRequestException
import br.com.brarimex.vehicle.infrastructure.persistence.SQLiteVehicleRepository
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Conclui envios armazenados offline e, quando necessário, o registro do aparelho pendente.
 */
class FormSyncJobService : JobService() {
    /**
     * Created on each job start and cancelled and set to null in onStopJob, so a stopped job's
     * coroutine cannot keep running.
     */
    private var serviceScope: CoroutineScope? = null

    override fun onStartJob(params: JobParameters?): Boolean {
        // Without parameters jobFinished cannot be called, so returning false reports that no work
        // is running.
        if (params == null) return false
        serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        serviceScope?.launch {
            try {
                VehicleLogger.sync(TAG, "Background form synchronization started.")
                Log.i(TAG, "Background form synchronization started.")
                synchronizePendingForms(applicationContext)
                VehicleLogger.sync(TAG, "Background form synchronization completed.")
                Log.i(TAG, "Background form synchronization completed.")
                // False tells the scheduler the run succeeded and needs no retry. Early returns,
                // such as a missing token or an ended session, also end here.
                jobFinished(params, false)
            } catch (cancellation: CancellationException) {
                // Rethrown so that a cancellation from onStopJob is not logged as a failure and
                // does not call jobFinished after the system has stopped the job.
                throw cancellation
            } catch (throwable: Exception) {
                VehicleLogger.sync(
                    tag = TAG,
                    message = "Background form synchronization failed.",
                    throwable = throwable,
                )
                Log.e(TAG, "Background form synchronization failed.", throwable)
                // True asks the scheduler to run the job again later under its backoff policy.
                jobFinished(params, true)
            }
        }
        // True means the work goes on in the coroutine after this method returns.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        serviceScope?.cancel()
        serviceScope = null
        // True asks the system to reschedule the interrupted job.
        return true
    }

    private suspend fun synchronizePendingForms(context: Context) {
        val preferences = VehiclePreferences(context)
        // With no stored access or refresh token nothing can be sent, so the run ends as a
        // success.
        var accessToken = preferences.getAccessToken() ?: return
        var refreshToken = preferences.getRefreshToken() ?: return
        // Opened before the try so the finally block closes it on every exit, including the early
        // returns.
        val repository = SQLiteVehicleRepository(context)
        try {
            val formSyncApi = FormSyncApi()
            val registerDeviceUseCase = RegisterDeviceUseCase(
                deviceInfoProvider = AndroidDeviceInfoProvider(context),
                deviceRegistrationRepository = DeviceRegistrationApi(),
                stateStore = preferences,
            )
            val authService = AuthService(
                authGateway = RegistrationApi(),
                sessionStore = preferences,
            )

            if (preferences.isDeviceSyncPending()) {
                try {
                    registerDeviceUseCase.register(accessToken)
                } catch (exception: DeviceRegistrationException) {
                    if (exception.statusCode != HTTP_UNAUTHORIZED) throw exception
                    val renewedSession = authService.renewSessionOrEnd(
                        refreshToken = refreshToken,
                        preferences = preferences,
                    ) ?: return
                    // Kept in local variables so the registration retry and every later upload use
                    // the renewed tokens.
                    accessToken = renewedSession.accessToken
                    refreshToken = renewedSession.refreshToken
                    try {
                        registerDeviceUseCase.register(accessToken)
                    } catch (retryException: DeviceRegistrationException) {
                        if (retryException.statusCode != HTTP_UNAUTHORIZED) throw retryException
                        preferences.clearSession()
                        return
                    }
                }
            }

            // The list is queried again after each pass, and the loop stops only when the query
            // returns no records. It therefore relies on synchronize taking each uploaded record
            // out of the pending list.
            do {
                val pendingRecords = repository.pendingSyncRecords()
                pendingRecords.forEach { pendingRecord ->
                    try {
                        formSyncApi.synchronize(repository, pendingRecord, accessToken)
                    } catch (exception: SyncRequestException) {
                        if (exception.status != HTTP_UNAUTHORIZED) throw exception
                        val renewedSession = authService.renewSessionOrEnd(
                            refreshToken = refreshToken,
                            preferences = preferences,
                        ) ?: return
                        accessToken = renewedSession.accessToken
                        refreshToken = renewedSession.refreshToken
                        try {
                            formSyncApi.synchronize(repository, pendingRecord, accessToken)
                        } catch (retryException: SyncRequestException) {
                            if (retryException.status != HTTP_UNAUTHORIZED) throw retryException
                            preferences.clearSession()
                            return
                        }
                    }
                }
            } while (pendingRecords.isNotEmpty())
        } finally {
            repository.close()
        }
    }

    /**
     * Only an UNAUTHORIZED renewal failure clears the session and gives null, which callers treat
     * as a reason to stop. Any other failure is rethrown so the job is retried.
     */
    private suspend fun AuthService.renewSessionOrEnd(
        refreshToken: String,
        preferences: VehiclePreferences,
    ): AuthSession? {
        return try {
            renewSession(refreshToken)
        } catch (authException: AuthServiceException) {
            if (authException.failure != AuthFailure.UNAUTHORIZED) throw authException
            preferences.clearSession()
            null
        }
    }

    private companion object {
        const val TAG = "VehicleFormSync"
        const val HTTP_UNAUTHORIZED = 401
    }
}
