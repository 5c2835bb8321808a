/*
 * Starts and finishes trips through TripService at a freshly fetched device location, sets a
 * shared-preferences flag, starts or stops TripLocationTrackingService, and lists completed trips.
 * A refresh counter keys the effect that loads the active and completed trips, and every start,
 * stop or permission answer bumps it. While a trip is active, a second effect keyed on its id
 * collects the tracking store's updates into two refs. Once a second it copies them into screen
 * state, together with the elapsed time, the current speed and any tracking error the service left
 * in preferences. Start and stop both go through withLocation, which checks permission, sets busy
 * and reports failures.
 */
package br.com.brarimex.vehicle.presentation.screen

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.VehicleApplication
import br.com.brarimex.vehicle.application.service.TripService
import br.com.brarimex.vehicle.domain.model.Car
import br.com.brarimex.vehicle.domain.model.Trip
import br.com.brarimex.vehicle.domain.model.shared.Position
import br.com.brarimex.vehicle.infrastructure.location.TripLocationTrackingService
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.infrastructure.persistence.VoiceAnnouncementCategory
import br.com.brarimex.vehicle.presentation.format.CountryRegion
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginSurface
import br.com.brarimex.vehicle.ui.theme.loginText
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The flag TripLocationTrackingService tracks by, in the file it reads. */
private const val TRIP_PREFERENCES = "vehicle_preferences"
/**
 * Set to true before the service is started and to false before it is stopped; see setTripActive.
 */
private const val TRIP_ACTIVE_KEY = "TripActive"

private fun Context.setTripActive(active: Boolean) {
    // apply() updates the in-memory preferences at once and writes to disk in the background, so a
    // read of the same file right afterwards sees the new value.
    getSharedPreferences(TRIP_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(TRIP_ACTIVE_KEY, active).apply()
}

/**
 * Either permission is enough, so coarse location alone passes this check.
 */
private fun Context.hasLocationPermission(): Boolean =
    listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

/** Milliseconds since the trip's UTC start time, or null when it cannot be read. */
private fun elapsedMillis(startedAt: String): Long? =
    runCatching {
        // The 'Z' in the pattern is a literal, so the zone comes only from setting UTC here. A new
        // formatter is built on each call, and any text that does not fit the pattern ends as null
        // through runCatching. Example: a start 90 seconds ago gives 90000.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse(startedAt)!!.time
    }.getOrNull()?.let { System.currentTimeMillis() - it }

private fun formatElapsed(millis: Long): String {
    // Negative input, such as a start time ahead of the device clock, is clamped to zero. Example:
    // 3,725,000 ms is 3725 s, shown as 01:02:05; hours do not wrap, so 100 hours shows as
    // 100:00:00.
    val seconds = (millis / 1000).coerceAtLeast(0)
    return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
}

/**
 * Starts and stops a trip at the current location, shows the running trip as the tracking service
 * reports it, and lists the completed trips.
 */
@Composable
internal fun TripTab(
    tripService: TripService,
    cars: List<Car>,
    vehiclePreferences: VehiclePreferences,
    countryCode: String,
    speedUnit: String,
    onRegisterCar: () -> Unit,
) {
    val context = LocalContext.current
    // The application object supplies the tracking state store and the voice announcement service
    // used below; the cast requires the app to run as VehicleApplication.
    val application = context.applicationContext as VehicleApplication
    val scope = rememberCoroutineScope()
    var refresh by remember { mutableStateOf(0) }
    var activeTrip by remember { mutableStateOf<Trip?>(null) }
    var completedTrips by remember { mutableStateOf<List<Trip>>(emptyList()) }
    // Picks the stored active car if it is still in cars, otherwise the first car, otherwise null;
    // a stored id not found in cars falls back to the first car. remember has no key, so a later
    // change to cars does not pick again.
    var selectedCarId by remember {
        mutableStateOf(vehiclePreferences.getActiveCarId()?.takeIf { id -> cars.any { it.id == id } } ?: cars.firstOrNull()?.id)
    }
    var carMenuExpanded by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var distanceMeters by remember { mutableStateOf(0.0) }
    var lastPosition by remember { mutableStateOf<Position?>(null) }
    var speedKmh by remember { mutableStateOf<Double?>(null) }
    var elapsed by remember { mutableStateOf("") }
    var trackingError by remember { mutableStateOf<String?>(null) }
    // The grant result is not inspected: the bump reloads the trips, and the user must tap start
    // or stop again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { refresh += 1 }

    // Loads the active trip first, then the completed ones, both on IO. If the first call throws,
    // the second is skipped and completedTrips keeps its earlier value.
    LaunchedEffect(tripService, refresh) {
        try {
            activeTrip = withContext(Dispatchers.IO) { ActiveTripLoader(tripService).load() }
            completedTrips = withContext(Dispatchers.IO) { CompletedTripsLoader(tripService).load() }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            VehicleLogger.e("VehicleApp", "Failed to load trips", exception)
            message = context.getString(R.string.trip_load_failed)
        }
    }
    // While a trip runs, the service's published positions are collected into the refs, and the
    // screen reads them once a second along with the elapsed time.
    LaunchedEffect(activeTrip?.id) {
        // With no active trip the effect ends at once; because the key changed, the previous
        // trip's loop and collector have already been cancelled.
        val trip = activeTrip ?: return@LaunchedEffect
        // The refs are shared boxes: the collector launched below writes them and the loop reads
        // them. Both run in this effect's scope, so they stop together when the key changes. They
        // start from the trip as loaded, with position2 falling back to position1.
        val latestDistance = Ref.DoubleRef().apply { element = trip.distanceMeters }
        val latestPosition = Ref.ObjectRef<Position?>().apply { element = trip.position2 ?: trip.position1 }
        launch { PositionUpdatesCollector(application.tripTrackingStateStore, trip.id, latestDistance, latestPosition).run() }
        val onThisTrip = ActiveTripPositionPredicate(trip.id)
        while (true) {
            distanceMeters = latestDistance.element
            lastPosition = latestPosition.element
            val state = application.tripTrackingStateStore.state.value
            // Speed is shown only when the store's current state matches this trip; otherwise it
            // stays null and the screen shows the waiting-for-GPS text.
            speedKmh = if (onThisTrip.matches(state)) state.speed?.kilometersPerHour else null
            // Recomputed every tick; an unreadable start time shows an empty elapsed text instead
            // of failing.
            elapsed = elapsedMillis(trip.startedAt)?.let(::formatElapsed).orEmpty()
            // Read from the preferences every tick, so an error the service writes there appears
            // within about a second and goes away once the key is removed.
            trackingError = context.getSharedPreferences(TRIP_PREFERENCES, Context.MODE_PRIVATE)
                .getString(TripLocationTrackingService.TRACKING_ERROR_KEY, null)
            delay(1_000L)
        }
    }

    // Shared by start and stop. Without permission it only asks for it and returns, and the action
    // does not run. With permission it fetches one location and runs the action with it. A null
    // location, or any exception from the fetch or the action, ends in the location-failed
    // message, and busy is cleared in finally in every case.
    fun withLocation(action: suspend (android.location.Location) -> Unit) {
        if (!context.hasLocationPermission()) {
            message = context.getString(R.string.trip_location_permission_required)
            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            return
        }
        // busy disables both trip buttons until the launched work ends, so a second tap cannot
        // start a parallel fetch.
        busy = true
        message = context.getString(R.string.trip_getting_location)
        scope.launch {
            try {
                val location = LocationFetcher(context).fetch()
                if (location == null) {
                    message = context.getString(R.string.trip_location_fetch_failed)
                } else {
                    action(location)
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                VehicleLogger.e("VehicleApp", "Trip location failed", exception)
                message = context.getString(R.string.trip_location_fetch_failed)
            } finally {
                busy = false
            }
        }
    }

    ScrollingTab {
        Text(stringResource(R.string.nav_trip), color = loginText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.trip_description), color = loginMuted)
        val trip = activeTrip
        if (trip == null) {
            if (cars.isEmpty()) {
                Text(stringResource(R.string.trip_register_vehicle_first), color = loginMuted)
                TextButton(onClick = onRegisterCar) { Text(stringResource(R.string.common_add_vehicle)) }
            } else {
                Box {
                    TextButton(onClick = { carMenuExpanded = true }) {
                        // Shows the selected car's placa, or the select-vehicle text when no car
                        // matches selectedCarId.
                        Text(cars.firstOrNull { it.id == selectedCarId }?.placa ?: stringResource(R.string.trip_select_vehicle))
                    }
                    DropdownMenu(expanded = carMenuExpanded, onDismissRequest = { carMenuExpanded = false }) {
                        cars.forEach { car ->
                            DropdownMenuItem(text = { Text(car.placa) }, onClick = {
                                selectedCarId = car.id
                                carMenuExpanded = false
                            })
                        }
                    }
                }
                Text(stringResource(R.string.trip_no_active_trip), color = loginMuted)
                Button(
                    onClick = {
                        val carId = selectedCarId
                        if (carId == null) {
                            // Reached when selectedCarId is null, for example when cars were empty
                            // at the time that state was first created.
                            message = context.getString(R.string.trip_select_vehicle)
                        } else {
                            withLocation { location ->
                                withContext(Dispatchers.IO) { TripStarter(tripService, carId, location).start() }
                                // The flag is set before startForegroundService, so the trip is
                                // already marked active in the file the service reads.
                                context.setTripActive(true)
                                ContextCompat.startForegroundService(context, Intent(context, TripLocationTrackingService::class.java))
                                application.voiceAnnouncementService.speak(
                                    context.getString(R.string.trip_start_announcement),
                                    VoiceAnnouncementCategory.TRIP,
                                )
                                message = context.getString(R.string.trip_started)
                                // The reload sets activeTrip, which changes the tracking effect's
                                // key and starts the live readout.
                                refresh += 1
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    colors = ButtonDefaults.buttonColors(containerColor = loginAccent, contentColor = loginText),
                ) { Text(stringResource(R.string.trip_start)) }
            }
        } else {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = loginSurface),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stringResource(R.string.trip_vehicle_value, trip.carPlate), color = loginText, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.trip_elapsed_time) + ": " + elapsed, color = loginText)
                    // distanceMeters is converted to kilometres first and then to the country's
                    // unit. Example: 2500 m is passed as 2.5 km.
                    Text(
                        stringResource(R.string.trip_distance_traveled) + ": " + CountryRegion.formatNumber(
                            CountryRegion.distanceFromKm(distanceMeters / 1000.0, countryCode), context, countryCode,
                        ) + " " + CountryRegion.distanceUnit(countryCode),
                        color = loginText,
                    )
                    Text(
                        stringResource(R.string.trip_current_speed) + ": " + (
                            speedKmh?.let {
                                // Speed is converted from km/h to the chosen unit and shown with
                                // no decimals; a null speed shows the waiting text instead.
                                CountryRegion.formatNumber(CountryRegion.speedFromKmhForUnit(it, speedUnit), context, countryCode, decimals = 0) + " " + speedUnit
                            } ?: stringResource(R.string.trip_waiting_gps)
                            ),
                        color = loginText,
                    )
                    val position = lastPosition
                    // Shown only when the preference allows it and a position exists; Locale.US
                    // keeps a dot as the decimal mark, with five decimals.
                    if (vehiclePreferences.showLocationCard && position != null) {
                        Text(
                            stringResource(R.string.trip_last_location) + ": " +
                                String.format(Locale.US, "%.5f, %.5f", position.latitude, position.longitude),
                            color = loginMuted,
                        )
                    }
                    trackingError?.let { Text(it, color = Color(0xFFB3261E)) }
                }
            }
            Button(
                onClick = {
                    withLocation { location ->
                        withContext(Dispatchers.IO) { TripFinisher(tripService, trip.id, location).finish() }
                        // Runs only after TripFinisher succeeds; if finishing throws, the flag and
                        // the service are left as they were.
                        context.setTripActive(false)
                        context.stopService(Intent(context, TripLocationTrackingService::class.java))
                        application.voiceAnnouncementService.speak(
                            context.getString(R.string.trip_stop_announcement),
                            VoiceAnnouncementCategory.TRIP,
                        )
                        message = null
                        // The reload clears activeTrip, which ends the tracking effect and returns
                        // the screen to the start view.
                        refresh += 1
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = loginAccent, contentColor = loginText),
            ) { Text(stringResource(R.string.trip_stop)) }
        }
        message?.let { Text(it, color = loginMuted) }
        Text(stringResource(R.string.trip_history_title), color = loginText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        if (completedTrips.isEmpty()) {
            Text(stringResource(R.string.trip_history_empty), color = loginMuted)
        }
        completedTrips.forEach { completed ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = loginSurface),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(completed.carPlate, color = loginText, fontWeight = FontWeight.Bold)
                    // Replaces the T with a space and keeps the first 16 characters, leaving the
                    // date, hour and minute; seconds, milliseconds and the zone suffix are
                    // dropped.
                    Text(completed.startedAt.replace('T', ' ').take(16), color = loginMuted)
                    Text(
                        stringResource(
                            R.string.trip_history_distance,
                            CountryRegion.formatNumber(CountryRegion.distanceFromKm(completed.distanceMeters / 1000.0, countryCode), context, countryCode),
                            CountryRegion.distanceUnit(countryCode),
                        ),
                        color = loginMuted,
                    )
                }
            }
        }
    }
}
