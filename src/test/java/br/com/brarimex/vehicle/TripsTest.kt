package br.com.brarimex.vehicle

import android.content.Intent
import android.location.LocationManager
import br.com.brarimex.vehicle.infrastructure.location.TripLocationTrackingService
import br.com.brarimex.vehicle.infrastructure.persistence.SQLiteVehicleRepository
import br.com.brarimex.vehicle.infrastructure.sync.FormSyncJobService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TripsTest {
    private val api = ApiStandInRule()
    private val compose = createAppRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    private val application get() = RuntimeEnvironment.getApplication()
    private val repository get() = SQLiteVehicleRepository(application)

    // A point on the Rodovia dos Bandeirantes segment of stubs/speed-limits.csv, and one 20 m step
    // along it.
    private val startLatitude = -23.45
    private val startLongitude = -46.75
    private val stepLatitude = 0.0001534
    private val stepLongitude = -0.0001023

    private fun at(step: Int) = startLatitude + step * stepLatitude to startLongitude + step * stepLongitude

    /** One GPS fix, a second after the previous one, at driving speed unless said otherwise. */
    private fun drive(step: Int, speed: Float? = 20f, accuracy: Float = 5f, seconds: Long = 1) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        val (latitude, longitude) = at(step)
        simulateLocation(latitude, longitude, speed, accuracy)
        compose.waitForIdle()
    }

    private fun distanceMeters() = repository.getActiveTrip()?.distanceMeters ?: 0.0

    @Test
    fun aTrackedTripGrowsLogsWithTheSpeedLimitEndsAndSyncs() {
        compose.signedInWithCar()

        simulateLocation(startLatitude, startLongitude)
        compose.openTab("Trip")
        compose.tap("Start trip")
        compose.waitForText("Stop trip")
        val started = shadowOf(application).nextStartedService
        assertEquals(TripLocationTrackingService::class.java.name, started.component!!.className)
        assertTrue(application.getSharedPreferences("vehicle_preferences", 0).getBoolean("TripActive", false))
        val tracking = Robolectric.buildService(TripLocationTrackingService::class.java, Intent(started)).create().startCommand(0, 1)
        // The service asks for GPS updates from its own thread; fixes before that would be lost.
        val locationManager = shadowOf(application.getSystemService(LocationManager::class.java))
        compose.waitUntil(30_000) { locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }

        // The first fixes settle the start; the first recorded one also writes a trip log.
        (1..4).forEach { drive(it) }
        compose.waitUntil(30_000) { repository.getTripLogs().isNotEmpty() }
        (5..10).forEach { drive(it) }
        compose.waitUntil(30_000) { distanceMeters() > 50.0 }
        compose.waitForText("Current speed: 45 mph")
        val before = distanceMeters()

        // A fix with poor accuracy, and one that jumps kilometres in a second, change nothing.
        drive(11, accuracy = 80f)
        drive(400, speed = null)
        drive(11)
        compose.waitUntil(30_000) { distanceMeters() > before }
        assertTrue(distanceMeters() < before + 100.0)

        // Two minutes later the next fix writes the next trip log, with the road's limit.
        drive(12, seconds = 121)
        compose.waitUntil(30_000) { repository.getTripLogs().size == 2 }
        assertEquals(120.0, repository.getTripLogs().first().speedLimitKmh!!.toDouble(), 0.1)

        val (endLatitude, endLongitude) = at(20)
        simulateLocation(endLatitude, endLongitude)
        compose.tap("Stop trip")
        compose.waitForText("Trip history")
        compose.waitUntil(30_000) { repository.getActiveTrip() == null }
        assertFalse(application.getSharedPreferences("vehicle_preferences", 0).getBoolean("TripActive", true))
        val trip = repository.getCompletedTrips().single()
        assertTrue(trip.distanceMeters > 300.0)
        compose.waitForText("Distance: 0.2")
        assertNotNull(shadowOf(application).nextStoppedService)
        // The system's part: a stopped service is destroyed.
        tracking.destroy()

        assertFalse(runJob(FormSyncJobService::class.java))
        synchronized(api.server) {
            assertEquals(1, api.server.records.getValue("trips").size)
            assertEquals(2, api.server.records.getValue("trip-logs").size)
        }
    }
}
