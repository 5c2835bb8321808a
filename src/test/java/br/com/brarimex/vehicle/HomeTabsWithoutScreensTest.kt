/*
 * Checks the dashboard totals and fuel consumption computed from saved fill-ups, the expense form
 * with an image returned by the system picker, the cash-payment total, and how the Permissions tab
 * and dashboard banner follow the notification-listener setting. The picker and the system
 * settings screen never really run. The shadow activity captures the picker request and answers
 * it. A helper pauses the activity, rewrites the secure setting and resumes it. Assertions either
 * wait for text on screen or poll the SQLite repository, which is reopened on each read.
 */
package br.com.brarimex.vehicle

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import br.com.brarimex.vehicle.infrastructure.notification.PixNotificationListenerService
import br.com.brarimex.vehicle.infrastructure.persistence.SQLiteVehicleRepository
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeTabsWithoutScreensTest {
    private val api = ApiStandInRule()
    private val compose = createAppRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    private val repository get() = SQLiteVehicleRepository(RuntimeEnvironment.getApplication())



    @Test
    fun dashboardTotalsAndFuelHistoryConsumptionFollowWhatWasSaved() {
        compose.signedInWithCar()
        simulateLocation(-23.56, -46.65)
        // Odometers 1,100 then 1,400: the second fill-up covers 300 mi, the distance the
        // consumption below is based on.
        compose.recordFillUp("1100", "5000", "10000")
        compose.recordFillUp("1400", "10000", "20000")
        compose.openTab("Home")
        // Two fill-ups of $50 and $100 also wrote their fuel expenses.
        compose.waitForText("$150.00")
        // The volume over both fill-ups is already on screen, because the dollar total was waited
        // for first.
        compose.onNodeWithText("30.00 gal").assertExists()
        compose.openTab("Fuel")
        // 300 mi on 20 gal, shown in the US as miles per gallon.
        compose.waitForText("Consumption: 15.0")
    }

    @Test
    fun anExpenseIsAddedWithAPickedReceiptEditedAndDeleted() {
        compose.signedInWithCar()
        compose.openTab("Expenses")
        compose.tap("Add expense")
        compose.tap("Save expense")
        // An untouched form is rejected before any field is filled.
        compose.waitForText("Enter an amount greater than zero.")
        // 2599 is read as cents, 25.99.
        compose.type("Amount", "2599")
        compose.type("Description", "Car wash")
        compose.tap("Choose image")
        // A real PNG from the test resources is copied into the cache directory, so the returned
        // URI points to an existing file.
        val receipt = File(RuntimeEnvironment.getApplication().cacheDir, "receipt.png").apply {
            writeBytes(File("src/test/resources/receipt.png").readBytes())
        }
        val activity = shadowOf(compose.activity)
        // Tapping Choose image must have started an activity for result; the shadow records the
        // request instead of launching a picker.
        val request = checkNotNull(activity.nextStartedActivityForResult) { "The image picker was not opened." }
        // Answers the picker's request with the receipt's file URI, as if the user had chosen it.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(receipt)))
        // Lets the result reach the form before Save is tapped.
        compose.waitForIdle()
        compose.tap("Save expense")
        compose.waitUntil(30_000) { repository.getExpenses().isNotEmpty() }
        val saved = repository.getExpenses().single()
        assertEquals(25.99, saved.amount, 0.001)
        // The expense keeps the string form of the returned URI.
        assertEquals(Uri.fromFile(receipt).toString(), saved.receiptUri)

        compose.tap("Edit")
        compose.type("Description", "Full car wash")
        compose.tap("Update expense")
        compose.waitForText("Full car wash")
        compose.tap("Delete")
        compose.tap("Delete", last = true)
        compose.waitForText("No expenses yet.")
        assertTrue(repository.getExpenses().isEmpty())
    }

    @Test
    fun cashPaymentsAreListedWithTheirTotal() {
        compose.signedInWithCar()
        compose.openTab("Cash payments")
        // Each payment is waited for by its description before the next is added, so the two saves
        // don't overlap.
        listOf("1000" to "First ride", "2550" to "Second ride").forEach { (amount, description) ->
            compose.tap("Add cash payment")
            compose.type("Amount", amount)
            compose.type("Description", description)
            compose.tap("Save")
            compose.waitForText(description)
        }
        // 10.00 + 25.50 = 35.50.
        compose.waitForText("Total: $35.50")
    }

    /** The driver leaves for the system's notification-access screen, which changes the setting, and comes back. */
    private fun comeBackFromNotificationAccess(enabledListeners: String) {
        // CREATED takes the activity out of the resumed state, as leaving for another screen
        // would.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // The setting is written while the activity is paused, so only what the app reads on
        // resuming can reflect it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, "enabled_notification_listeners", enabledListeners)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun permissionsShowWhatTheHostGrantedAgainOnReturnAndAboutShowsTheVersion() {
        simulateLocation(-23.56, -46.65)
        compose.registerAccount()
        compose.waitForText("Spending at a glance")
        val application = RuntimeEnvironment.getApplication()
        // The listener service's flattened component name is the value written into the setting to
        // grant access.
        val listener = ComponentName(application, PixNotificationListenerService::class.java).flattenToString()
        // Auto-entry is switched on in preferences directly; the banner waited for below shows
        // that access is not yet granted.
        VehiclePreferences(application).isPixAutoEntryEnabled = true
        compose.openTab("Permissions")
        compose.openTab("Home")
        compose.waitForText("Pix auto-entry needs notification access.")
        comeBackFromNotificationAccess(listener)
        // The banner must disappear once access is granted, with no change of tab.
        compose.waitUntil(10_000) { !compose.onAllNodesWithTextExists("Pix auto-entry needs notification access.") }

        // Access is withdrawn again, so the Permissions tab has nothing to show as Allowed.
        comeBackFromNotificationAccess("")
        compose.openTab("Permissions")
        compose.waitForText("Precise location allowed")
        assertFalse(compose.onAllNodesWithTextExists("Allowed"))
        comeBackFromNotificationAccess(listener)
        compose.waitForText("Allowed")
        compose.openTab("About")
        // Built from BuildConfig, so the check follows any change to the version name or code.
        compose.waitForText("Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        assertNotNull(compose.activity)
    }
}
