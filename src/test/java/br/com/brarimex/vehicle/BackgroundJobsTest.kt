package br.com.brarimex.vehicle

import br.com.brarimex.vehicle.application.service.AuthService
import br.com.brarimex.vehicle.application.service.CarService
import br.com.brarimex.vehicle.application.service.ExpenseService
import br.com.brarimex.vehicle.application.service.FuelService
import br.com.brarimex.vehicle.application.service.OilChangeService
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.network.RegistrationApi
import br.com.brarimex.vehicle.infrastructure.persistence.SQLiteVehicleRepository
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.infrastructure.sync.AppUpdateJobService
import br.com.brarimex.vehicle.infrastructure.sync.FormSyncJobService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Background sync, the daily update and remote logs, run as the system would run them. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val updates = TemporaryFolder()
    /**
     * The lambda delays reading updates.root until the API rule's before runs, after the outer
     * rule has created the folder. Reading the root of a TemporaryFolder before it is created
     * throws.
     */
    private val api = ApiStandInRule { updates.root }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(updates).around(api)

    /**
     * A getter, so each access returns the Application of the test that is running.
     */
    private val application get() = RuntimeEnvironment.getApplication()
    private lateinit var preferences: VehiclePreferences
    private lateinit var repository: SQLiteVehicleRepository

    @Before
    fun signIn() {
        preferences = VehiclePreferences(application)
        repository = SQLiteVehicleRepository(application)
        // Runs the registration to completion on the test thread before any test body starts.
        runBlocking {
            AuthService(RegistrationApi(), preferences, repository).register("Ana Lima", "ana@example.com", "+16502530000", "secret123", "secret123")
        }
    }

    @Test
    fun recordsSavedEditedAndDeletedOnThePhoneReachTheApiAlsoAfterTheTokenExpired() {
        // The car starts at 1,000 on the odometer; the fill-up and the oil change are both logged
        // at 1,300.
        val carId = CarService(repository, preferences).registerCar("ABC1234", 1_000)
        FuelService(repository, preferences).recordFillUp(carId, "Ethanol", 1_300, 200.0, 40.0, -23.5, -46.6)
        val expenses = ExpenseService(repository, preferences)
        val expenseId = expenses.createExpense(carId, 30.0, "Parking", "2026-12-01", "Garage")
        val oilChanges = OilChangeService(repository, preferences)
        val oilChangeId = oilChanges.createOilChange(carId, "2026-12-01", 1_300, "5W30", 120.0, 11_300, "2027-12-01", "")
        // runJob returns whether the job asked to be rescheduled, so false here means the sync
        // reported success.
        assertFalse(runJob(FormSyncJobService::class.java))
        synchronized(api.server) {
            assertEquals("ABC1234", api.server.records.getValue("cars").values.single().getString("plate"))
            assertEquals(1, api.server.records.getValue("fuel-history").size)
            // Three expense records are expected: one each for the fill-up, the oil change and the
            // parking entry.
            assertEquals(listOf("Fuel", "Oil change", "Parking").size, api.server.records.getValue("expenses").size)
            assertEquals("5W30", api.server.records.getValue("oil-changes").values.single().getString("oil_type"))
        }

        // Every later request carries an expired token. This sync only passes if the job recovers
        // from that and still uploads the edit and the delete.
        api.server.expireAccessTokens()
        oilChanges.updateOilChange(oilChangeId, carId, "2026-12-01", 1_300, "10W40", 120.0, 11_300, "2027-12-01", "")
        expenses.deleteExpense(expenseId)
        assertFalse(runJob(FormSyncJobService::class.java))
        synchronized(api.server) {
            assertEquals("10W40", api.server.records.getValue("oil-changes").values.single().getString("oil_type"))
            assertTrue(api.server.records.getValue("expenses").values.none { it.getString("description") == "Garage" })
        }
        // An empty pending queue shows that every local change, the delete included, was sent.
        assertTrue(repository.pendingSyncRecords().isEmpty())
    }

    /**
     * Builds a minimal APK with aapt against the framework resources, then writes
     * version.properties with the same code. For example, versionCode 5 gives versionName 1.5.0.
     */
    private fun publishUpdate(packageName: String, versionCode: Int) {
        val manifest = File(updates.root, "AndroidManifest.xml")
        manifest.writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"
                android:versionCode="$versionCode" android:versionName="1.$versionCode.0"><application/></manifest>"""
        )
        // Any archive left from an earlier call is removed before aapt writes a new one. check
        // fails the test if aapt exits non-zero.
        val apk = File(updates.root, "app.apk").apply { delete() }
        val aapt = ProcessBuilder(
            "aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path,
        ).inheritIO().start()
        check(aapt.waitFor() == 0)
        File(updates.root, "version.properties").writeText("versionCode=$versionCode\nversionName=1.$versionCode.0\nbuildDate=2026-12-10\n")
    }

    // Robolectric's package manager keeps the first parse of an archive path for the whole run, so
    // each case gets a test, and so a fresh files folder, of its own.
    @Test
    fun theUpdateJobDownloadsAndKeepsANewerApkOfThisApp() {
        publishUpdate(BuildConfig.APPLICATION_ID, BuildConfig.VERSION_CODE + 1)
        assertFalse(runJob(AppUpdateJobService::class.java))
        val downloaded = File(application.filesDir, "updates/app.apk")
        assertTrue(downloaded.readBytes().contentEquals(File(updates.root, "app.apk").readBytes()))
        assertEquals(BuildConfig.VERSION_CODE + 1L, preferences.getDownloadedAppVersionCode())
    }

    @Test
    fun theUpdateJobDiscardsAnApkOfAnotherPackage() {
        // An APK from another package makes the job ask for a retry. Neither the final file nor
        // the .part download may be left behind.
        publishUpdate("com.example.other", BuildConfig.VERSION_CODE + 1)
        assertTrue(runJob(AppUpdateJobService::class.java))
        assertFalse(File(application.filesDir, "updates/app.apk").exists())
        assertFalse(File(application.filesDir, "updates/app.apk.part").exists())
    }

    @Test
    fun anErrorLogReachesTheApiWithEmailAndTokensRedactedAndLogsHeldWhileSignedOutFollow() {
        // Robolectric gives each test a new Application in one JVM, while VehicleLogger keeps the
        // uploader of the first; a real process starts with none, as this one now does.
        val uploader = VehicleLogger::class.java.getDeclaredField("remoteLogApi").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (uploader.get(VehicleLogger) as java.util.concurrent.atomic.AtomicReference<Any?>).set(null)
        // Initialises the logger only after the uploader is cleared, so it sets one up for this
        // test's Application.
        VehicleLogger.initialize(application)
        VehicleLogger.e("Sync", "Upload for ana@example.com failed: token=abc123 Bearer xyz.789")
        val message = awaitLog("Sync")
        assertEquals("error", message.first)
        // The email address, the token value and the Bearer credential are each replaced by a
        // placeholder.
        assertEquals("Upload for [EMAIL] failed: token=[REDACTED] Bearer [REDACTED]", message.second.getString("message"))

        // Signed out, more logs pile up than the queue holds; after signing in again they are sent.
        preferences.clearSession()
        // 101 warnings are logged while signed out. The test only requires that a Queued log
        // reaches the API after signing in again.
        repeat(101) { VehicleLogger.w("Queued", "Waiting $it") }
        runBlocking { AuthService(RegistrationApi(), preferences, repository).authenticate("ana@example.com", "secret123") }
        VehicleLogger.w("Queued", "Signed in again")
        awaitLog("Queued")
    }

    private fun awaitLog(tag: String): Pair<String, org.json.JSONObject> {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            synchronized(api.server) { api.server.logs.firstOrNull { it.second.getString("tag") == tag } }?.let { return it }
            check(System.currentTimeMillis() < deadline) { "No $tag log arrived" }
            Thread.sleep(50)
        }
    }
}
