/*
 * Exercises the Settings tab: country and speed unit, app language, voice switches, location cards
 * and clearing local data. Each change is made through the UI. The result is then checked on other
 * tabs, in VehiclePreferences read afresh on each use, or in the repository. The language and
 * voice tests recreate the activity to show that the choice survives it.
 */
package br.com.brarimex.vehicle

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.onNodeWithText
import br.com.brarimex.vehicle.infrastructure.persistence.SQLiteVehicleRepository
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.infrastructure.persistence.VoiceAnnouncementCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val api = ApiStandInRule()
    private val compose = createAppRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    private val preferences get() = VehiclePreferences(RuntimeEnvironment.getApplication())


    @Test
    fun anotherCountryChangesTheUnitsAndFormatsAndTheSpeedUnitCanBeSetAlone() {
        compose.signedInWithCar()
        compose.openTab("Settings")
        compose.tap("United States (US)")
        compose.tap("Brazil (BR)")
        // Waits for the dropdown to show the new country before the stored code is read.
        compose.waitForText("Brazil (BR)")
        assertEquals("BR", preferences.getCountryCode())
        // Choosing Brazil also sets that country's speed unit to km/h.
        assertEquals("km/h", preferences.getSpeedUnit("BR"))
        compose.openTab("Vehicles")
        // 1,000 mi entered in the US is 1,609 km.
        compose.waitForText("Odometer: 1609 km")
        compose.openTab("Home")
        // Home now shows amounts with the Brazilian currency symbol.
        compose.waitForText("R$")

        compose.openTab("Settings")
        compose.tap("km/h")
        compose.tap("mph", last = true)
        // The speed unit is stored per country code; changing it must leave the country as it was.
        compose.waitUntil(5_000) { preferences.getSpeedUnit("BR") == "mph" }
        assertEquals("BR", preferences.getCountryCode())
    }

    @Test
    fun portugueseShowsTheAppInPortugueseAndEnglishBringsItBack() {
        compose.registerAccount()
        compose.waitForText("Spending at a glance")
        compose.openTab("Settings")
        compose.tap("English")
        compose.tap("Português", last = true)
        // Android recreates the activity when the app's language changes.
        compose.activityRule.scenario.recreate()
        // The Portuguese heading proves the new locale took effect after recreation.
        compose.waitForText("Preferências")
        compose.tap("Português")
        compose.tap("English", last = true)
        compose.activityRule.scenario.recreate()
        compose.waitForText("Preferences")
    }

    @Test
    fun voiceSettingsPersistAcrossARestart() {
        compose.registerAccount()
        compose.waitForText("Spending at a glance")
        compose.openTab("Settings")
        compose.flip("Speak what was saved.")
        compose.flip("Announce saved expenses.")
        compose.tap("Woman")
        compose.tap("Man", last = true)
        // Recreating the activity drops screen state, so whatever comes back must have been read
        // from storage.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Preferences")
        // Both switches were on before being flipped.
        compose.switchFor("Speak what was saved.").assertIsOff()
        compose.switchFor("Announce saved expenses.").assertIsOff()
        compose.onNodeWithText("Man").assertExists()
        assertFalse(preferences.voiceEnabled)
        assertFalse(preferences.isVoiceCategoryEnabled(VoiceAnnouncementCategory.EXPENSE))
        // Only the flipped category turned off; FUEL was not touched and stays enabled.
        assertTrue(preferences.isVoiceCategoryEnabled(VoiceAnnouncementCategory.FUEL))
        // The label Man is stored as lowercase man.
        assertEquals("man", preferences.getVoiceType())
    }

    @Test
    fun theLocationCardsSwitchShowsOrHidesLocations() {
        compose.signedInWithCar()
        simulateLocation(-23.56, -46.65)
        compose.recordFillUp("1100", "5000", "10000")
        compose.openTab("Settings")
        // The first flip turns locations on, so they were hidden by default.
        compose.flip("Show where fill-ups and trips happened.")
        compose.openTab("Fuel")
        // Coordinates are shown with five decimals.
        compose.waitForText("Location: -23.56000, -46.65000")
        compose.openTab("Settings")
        compose.flip("Show where fill-ups and trips happened.")
        compose.openTab("Fuel")
        // Other card text is waited for first, so the missing Location: line is checked against a
        // rendered list rather than an empty screen.
        compose.waitForText("Distance driven")
        assertFalse(compose.onAllNodesWithTextExists("Location:"))
    }

    @Test
    fun clearingLocalDataAsksFirstAndCancellingKeepsIt() {
        compose.signedInWithCar()
        val repository = SQLiteVehicleRepository(RuntimeEnvironment.getApplication())
        compose.openTab("Settings")
        compose.tap("Clear local data")
        compose.waitForText("Clear local data?")
        // Cancelling the confirmation keeps the single car from sign-in.
        compose.tap("Cancel", last = true)
        assertEquals(1, repository.getCars().size)

        compose.tap("Clear local data")
        compose.tap("Clear", last = true)
        compose.waitForText("Local data cleared.")
        assertTrue(repository.getCars().isEmpty())
        compose.openTab("Vehicles")
        // The Vehicles tab must reflect the wipe as well, not only the database.
        compose.waitForText("No vehicles yet.")
    }
}
