/*
 * Runs a foreground Android service that follows the active trip by location, passes each fix to
 * the trip tracking use case and writes a trip log about every two minutes with position, speed
 * and a looked-up speed limit. onStartCommand checks the stop action and the TripActive
 * shared-preference flag, promotes the service to the foreground and launches trackActiveTrip
 * once. Fixes from a FusedLocationTracker callback are queued in an unbounded channel and handled
 * one at a time by a coroutine. A parallel monitor job polls every five seconds and closes that
 * channel once the trip changes or the flag clears. Errors are logged and stored under
 * TRACKING_ERROR_KEY, and removed after a fix is fully handled.
 */
package br.com.brarimex.vehicle.infrastructure.location

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.VehicleApplication
import br.com.brarimex.vehicle.application.service.TripLogService
import br.com.brarimex.vehicle.application.service.TripService
import br.com.brarimex.vehicle.application.service.TripTrackingUseCase
import br.com.brarimex.vehicle.domain.model.location.LocationFix
import br.com.brarimex.vehicle.domain.port.SpeedLimitProvider
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.persistence.SQLiteVehicleRepository
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TripLocationTrackingService : Service() {
    companion object {
        const val ACTION_STOP = "br.com.brarimex.vehicle.action.STOP_TRIP_TRACKING"
        const val TRACKING_ERROR_KEY = "TripTrackingError"
        private const val TAG = "VehicleTripTracking"
        private const val CHANNEL_ID = "trip_location_tracking"
        private const val NOTIFICATION_ID = 1202
        private const val PREFERENCES_NAME = "vehicle_preferences"
        private const val TRIP_ACTIVE_KEY = "TripActive"
        /**
         * Polling period of the monitor job, in milliseconds.
         */
        private const val TRIP_ACTIVE_CHECK_INTERVAL_MILLIS = 5000L
        /**
         * Minimum gap between two trip log entries, 120,000 ms (two minutes), measured on the
         * elapsed-realtime clock.
         */
        private const val TRIP_LOG_INTERVAL_MILLIS = 120_000L
    }

    /**
     * With a SupervisorJob, a failure in the monitor job does not cancel the tracking job.
     * onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var preferences: VehiclePreferences
    private lateinit var repository: SQLiteVehicleRepository
    private lateinit var tripService: TripService
    private lateinit var tripLogService: TripLogService
    private lateinit var tripTrackingUseCase: TripTrackingUseCase
    private lateinit var speedLimitProvider: SpeedLimitProvider
    /**
     * Kept as a field so onDestroy can stop location updates. It is non-null only while
     * trackActiveTrip is running.
     */
    private var locationTracker: FusedLocationTracker? = null
    /**
     * Keeps repeated start commands from launching a second tracking loop.
     */
    private var trackingJob: Job? = null
    /**
     * In-memory copy of the last reported message, so the same error arriving again in a row is
     * not logged or written twice.
     */
    private var lastTrackingError: String? = null

    /**
     * All collaborators are built here because the lateinit fields are read from onStartCommand
     * onward.
     */
    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        preferences = VehiclePreferences(applicationContext)
        repository = SQLiteVehicleRepository(applicationContext)
        tripService = TripService(repository, preferences)
        tripLogService = TripLogService(repository, preferences)
        speedLimitProvider = (application as VehicleApplication).speedLimitProvider
        tripTrackingUseCase = TripTrackingUseCase(
            tripService = tripService,
            stateStore = (application as VehicleApplication).tripTrackingStateStore
        )
        createNotificationChannel()
    }

    /**
     * The checks run in a fixed order: stop action, then the trip flag, then foreground promotion.
     * A restart by the system delivers a null intent, so only the flag decides in that case.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopSelf(startId)
            return START_NOT_STICKY
        }

        if (isTripActive().not()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }

        try {
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.trip_tracking_notification))
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build()
            // On Android Q and later the notification is started with the location foreground
            // service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (exception: SecurityException) {
            val message = getString(R.string.trip_location_permission_required)
            reportTrackingError(message, exception)
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // The condition is true when no job exists yet or the previous job has finished, so a
        // finished loop can be relaunched.
        if (trackingJob?.isActive != true) {
            trackingJob = serviceScope.launch {
                trackActiveTrip()
            }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Teardown runs in this order: stop location updates, stop the use case, then cancel the scope
     * so the tracking loop runs its finally block, then close the repository.
     */
    override fun onDestroy() {
        locationTracker?.stop()
        // The check skips stop when the use case was never assigned.
        if (::tripTrackingUseCase.isInitialized) tripTrackingUseCase.stop()
        serviceScope.cancel()
        repository.close()
        super.onDestroy()
    }

    /**
     * Loads the active trip once, then handles fixes until the channel closes, the flag clears,
     * the trip id changes, or the coroutine is cancelled. Every exit path ends in the finally
     * cleanup.
     */
    private suspend fun trackActiveTrip() {
        val trip = try {
            withContext(Dispatchers.IO) {
                tripService.getActiveTrip()
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            reportTrackingError(getString(R.string.trip_load_failed), exception)
            null
        }
        if (trip == null || isTripActive().not()) {
            stopSelf()
            return
        }

        tripTrackingUseCase.start(trip)
        // An unlimited capacity means trySend from the location callback never fails for lack of
        // room. After close, sends fail and the fixes are dropped.
        val locationFixes = Channel<LocationFix>(Channel.UNLIMITED)
        val tracker = FusedLocationTracker(fusedLocationClient) { location ->
            locationFixes.trySend(location)
        }
        locationTracker = tracker
        // Starting at the current time makes the first handled fix produce a trip log right away.
        // The elapsed-realtime clock is not affected by wall-clock changes.
        var nextTripLogAt = SystemClock.elapsedRealtime()
        // Serves as the previous point for the speed limit lookup, and is advanced only after a
        // log is written.
        var lastTripLogPosition = trip.position2 ?: trip.position1

        // Periodically stops tracking once the trip is no longer the active one.
        val activityMonitorJob = serviceScope.launch {
            while (isActive) {
                delay(TRIP_ACTIVE_CHECK_INTERVAL_MILLIS)
                // A read error counts as still active, so a passing database failure does not end
                // tracking.
                val isStillActive = try {
                    withContext(Dispatchers.IO) {
                        tripService.getActiveTrip()
                    }?.id == trip.id && isTripActive()
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    reportTrackingError(getString(R.string.trip_load_failed), exception)
                    true
                }

                if (!isStillActive) {
                    // Closing the channel ends the for loop in trackActiveTrip, which then runs
                    // its finally block.
                    locationFixes.close()
                    stopSelf()
                    break
                }
            }
        }

        try {
            // If the location request fails, the error is reported and the service stops itself.
            tracker.start { exception ->
                reportTrackingError(getString(R.string.trip_location_fetch_failed), exception)
                stopSelf()
            }

            for (locationFix in locationFixes) {
                if (isTripActive().not()) {
                    stopSelf()
                    break
                }

                val activeTrip = try {
                    withContext(Dispatchers.IO) {
                        tripService.getActiveTrip()
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    reportTrackingError(getString(R.string.trip_load_failed), exception)
                    // On a load error only this fix is skipped and tracking continues.
                    continue
                }
                if (activeTrip?.id != trip.id) {
                    stopSelf()
                    break
                }

                // Decided from the arrival time of the fix. For example, with nextTripLogAt at
                // 1,000,000 and a fix arriving at 1,120,000, this is true.
                val shouldCreateTripLog = SystemClock.elapsedRealtime() >= nextTripLogAt
                val tracking = try {
                    withContext(Dispatchers.IO) {
                        tripTrackingUseCase.record(locationFix)
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    reportTrackingError(getString(R.string.trip_location_fetch_failed), exception)
                    continue
                } ?: continue

                if (shouldCreateTripLog) {
                    try {
                        withContext(Dispatchers.IO) {
                            // A failed speed limit lookup only logs a warning, and the trip log is
                            // still written with a null limit.
                            val speedLimitKmh = try {
                                speedLimitProvider.getSpeedLimit(
                                    previousLatitude = lastTripLogPosition.latitude,
                                    previousLongitude = lastTripLogPosition.longitude,
                                    latitude = tracking.position.latitude,
                                    longitude = tracking.position.longitude
                                )?.kilometersPerHour
                            } catch (exception: CancellationException) {
                                throw exception
                            } catch (exception: Exception) {
                                VehicleLogger.w(TAG, "Could not look up the speed limit for trip log", exception)
                                null
                            }
                            // Formatted in the device's default time zone. Locale.US keeps the
                            // digits ASCII.
                            val dateTime = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
                            tripLogService.createTripLog(
                                carId = trip.carId,
                                dateTime = dateTime,
                                position1 = trip.position1,
                                position2 = tracking.position,
                                startedAt = trip.startedAt,
                                velocityKmh = tracking.speed?.kilometersPerHour,
                                speedLimitKmh = speedLimitKmh
                            )
                            lastTripLogPosition = tracking.position
                        }
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        reportTrackingError(getString(R.string.trip_location_fetch_failed), exception)
                        // Skipping here leaves nextTripLogAt unchanged, so the next fix retries
                        // the log immediately and the error stays stored.
                        continue
                    }
                    // Following the example above, a log finished at 1,121,000 schedules the next
                    // one no earlier than 1,241,000.
                    nextTripLogAt = SystemClock.elapsedRealtime() + TRIP_LOG_INTERVAL_MILLIS
                }
                // Reached only after the fix was recorded and any due log was written.
                clearTrackingError()
            }
        } finally {
            // Runs on break, on normal channel close, and on cancellation. Closing the channel
            // again has no further effect.
            activityMonitorJob.cancel()
            tracker.stop()
            locationTracker = null
            locationFixes.close()
        }
    }

    /**
     * Re-read on every call with a default of false, so a missing key means no trip is active.
     */
    private fun isTripActive(): Boolean {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
            .getBoolean(TRIP_ACTIVE_KEY, false)
    }

    /**
     * Only consecutive duplicates are suppressed, and apply writes asynchronously. A different
     * message in between lets the earlier one be reported again.
     */
    private fun reportTrackingError(message: String, exception: Exception) {
        if (lastTrackingError == message) return
        lastTrackingError = message
        VehicleLogger.e(TAG, "Trip location tracking failed: $message", exception)
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
            .edit()
            .putString(TRACKING_ERROR_KEY, message)
            .apply()
    }

    private fun clearTrackingError() {
        val preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
        // Returns early so preferences are not edited when nothing is stored or remembered.
        if (lastTrackingError == null && preferences.contains(TRACKING_ERROR_KEY).not()) return
        lastTrackingError = null
        preferences
            .edit()
            .remove(TRACKING_ERROR_KEY)
            .apply()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android O, so older versions skip this step. The
        // channel uses low importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            "Trip location tracking",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }
}
