/*
 * Starts the app from two prepared states. In one, AuthService registers an account before the app
 * launches, so a session is already stored. In the other, a directory sits where the database file
 * goes. Each rule chain places its setup after the api rule is up and before the app rule starts.
 */
package br.com.brarimex.vehicle

import br.com.brarimex.vehicle.application.service.AuthService
import br.com.brarimex.vehicle.infrastructure.network.RegistrationApi
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A start with a session stored by an earlier sign-in. */
@RunWith(RobolectricTestRunner::class)
class StoredSessionStartTest {
    private val api = ApiStandInRule()
    private val storedSession = object : ExternalResource() {
        override fun before() {
            val preferences = VehiclePreferences(RuntimeEnvironment.getApplication())
            runBlocking {
                // register is a suspend function, so it runs to completion on the test thread; the
                // api rule, outer in the chain, is already serving by then.
                AuthService(RegistrationApi(), preferences).register("Ana Lima", "ana@example.com", "+16502530000", "secret123", "secret123")
            }
        }
    }
    private val compose = createAppRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(api).around(storedSession).around(compose)

    @Test
    fun goesStraightHomeAndRegistersTheDevice() {
        compose.waitForText("Spending at a glance")
        compose.waitUntil(30_000) { synchronized(api.server) { api.server.devices.size == 1 } }
        // The device record is tied to the account created by the stored registration.
        assertEquals(api.server.accounts.getValue("ana@example.com").id, api.server.devices.single().getString("user_id"))
    }
}

/** A start whose database cannot be opened. */
@RunWith(RobolectricTestRunner::class)
class DatabaseFailureStartTest {
    private val api = ApiStandInRule()
    private val brokenDatabase = object : ExternalResource() {
        // A folder where the database file belongs keeps SQLite from opening it.
        override fun before() {
            // mkdirs builds an empty directory at the path the database file would take.
            RuntimeEnvironment.getApplication().getDatabasePath("vehicle.db").mkdirs()
        }
    }
    private val compose = createAppRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(api).around(brokenDatabase).around(compose)

    @Test
    fun showsTheRetryScreenAndRetryLoadsOnceTheDatabaseOpens() {
        compose.waitForText("Could not load vehicle data. Please try again.")
        // File.delete removes the directory because it is empty, freeing the path for the database
        // on retry.
        RuntimeEnvironment.getApplication().getDatabasePath("vehicle.db").delete()
        compose.tap("Retry")
        // The database now opens, but no session is stored, so the sign-in screen follows.
        compose.waitForText("Welcome back")
    }
}
