/*
 * Checks spoken announcements and Pix auto-entry using a shadowed TextToSpeech engine and a
 * notification listener service called directly. A @Before step adds English and Portuguese voices
 * and reports the engine ready. spoken() then reads the last text given to the latest engine.
 * postFromBank wraps text in a bank-style notification and hands it to a new listener service, so
 * its effect on the repository can be read as soon as the call returns. Voice and auto-entry
 * switches are set either through Settings or directly in VehiclePreferences.
 */
package br.com.brarimex.vehicle

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import br.com.brarimex.vehicle.infrastructure.notification.PixNotificationListenerService
import br.com.brarimex.vehicle.infrastructure.persistence.SQLiteVehicleRepository
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.infrastructure.persistence.VoiceAnnouncementCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VoiceAndPixTest {
    private val api = ApiStandInRule()
    private val compose = createAppRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    private val application get() = RuntimeEnvironment.getApplication()
    private val repository get() = SQLiteVehicleRepository(application)

    /** The host's part: the engine reports that it is ready, with English and Portuguese voices. */
    @Before
    fun completeSpeechEngine() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("pt-BR"))
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /**
     * Null when nothing has been spoken since the engine was created or its text was last cleared.
     */
    private fun spoken(): String? = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText


    private fun postFromBank(packageName: String, text: String, id: Int) {
        val notification = Notification.Builder(application, "bank")
            .setContentTitle("Pix")
            .setContentText(text)
            .build()
        // The id matters: a second post with the same id and text adds no payment.
        val posted = StatusBarNotification(packageName, packageName, id, null, 10_000, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis())
        // Each post sets up a new service instance and calls it on the test thread, so the
        // repository can be read right after.
        Robolectric.setupService(PixNotificationListenerService::class.java).onNotificationPosted(posted)
    }

    @Test
    fun savingSpeaksEachAnnouncementUnlessVoiceOrItsCategoryIsOff() {
        compose.registerAccount()
        compose.waitForText("Spending at a glance")
        // Speech follows the save asynchronously, so each announcement is polled for.
        compose.waitUntil(10_000) { spoken() == "Your account was created." }
        compose.addCar()
        compose.waitUntil(10_000) { spoken() == "Vehicle saved." }
        compose.openTab("Contact")
        compose.type("Subject", "Hello")
        compose.type("Message", "A question")
        compose.tap("Send message")
        compose.waitUntil(10_000) { spoken() == "Message saved." }

        val preferences = VehiclePreferences(application)
        // Only the contact category is turned off; the voice as a whole stays on.
        preferences.setVoiceCategoryEnabled(VoiceAnnouncementCategory.CONTACT, false)
        // Clearing the text makes a later null mean nothing was spoken after this point.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText()
        compose.type("Subject", "Again")
        compose.type("Message", "Another question")
        compose.tap("Send message")
        // Waiting for the saved message shows the save happened, so the null below comes from the
        // category switch, not from a failed save.
        compose.waitForText("Message saved.")
        assertNull(spoken())

        // With the voice off, even a category that is still enabled stays silent.
        preferences.voiceEnabled = false
        compose.openTab("Cash payments")
        compose.tap("Add cash payment")
        compose.type("Amount", "1000")
        compose.type("Description", "Ride")
        compose.tap("Save")
        compose.waitForText("Ride")
        assertNull(spoken())
    }

    @Test
    fun anIncomingPixBecomesOneCashPaymentOnTheActiveCarWhileAutoEntryIsOn() {
        compose.registerAccount()
        compose.waitForText("Spending at a glance")
        compose.addCar()
        val received = "Pix recebido: R$ 25,50, de Maria Silva"
        // Auto-entry off: nothing is recorded.
        postFromBank("com.c6bank.app", received, 1)
        assertTrue(repository.getCashPayments().isEmpty())

        // Notification access is granted by listing the listener service in the secure setting.
        Settings.Secure.putString(
            application.contentResolver,
            "enabled_notification_listeners",
            ComponentName(application, PixNotificationListenerService::class.java).flattenToString(),
        )
        compose.openTab("Settings")
        compose.flip("Record received Pix payments from bank notifications as cash payments.")
        // Polled until the flip has been stored.
        compose.waitUntil(5_000) { VehiclePreferences(application).isPixAutoEntryEnabled }

        postFromBank("com.c6bank.app", received, 2)
        val payment = repository.getCashPayments().single()
        // The amount written with a comma decimal, 25,50, is read as 25.50.
        assertEquals(25.50, payment.amount, 0.001)
        assertEquals(repository.getCars().single().id, payment.carId)
        // The announcement names the payer taken from the notification text.
        assertTrue(spoken()!!.contains("Maria Silva"))

        // The same notification again, and an outgoing Pix, add nothing.
        postFromBank("com.c6bank.app", received, 2)
        postFromBank("com.c6bank.app", "Pix enviado: R$ 10,00 para João", 3)
        assertEquals(1, repository.getCashPayments().size)
    }

    @Test
    fun withNoActiveCarTheDriverIsNotifiedInstead() {
        compose.registerAccount()
        compose.waitForText("Spending at a glance")
        // Auto-entry is switched on in preferences while no car has been added.
        VehiclePreferences(application).isPixAutoEntryEnabled = true
        // Without notification access (no listener enabled) the dashboard asks for it.
        Settings.Secure.putString(application.contentResolver, "enabled_notification_listeners", "")
        compose.openTab("About")
        // Home is checked after another tab has been opened, and the banner reflects the emptied
        // setting.
        compose.openTab("Home")
        compose.waitForText("Pix auto-entry needs notification access.")
        // Delivered straight to the service, so the empty listener setting does not keep it from
        // being handled.
        postFromBank("br.com.intermedium", "Pix recebido de João Souza no valor de R$ 40,00", 4)
        assertTrue(repository.getCashPayments().isEmpty())
        // Exactly one system notification is posted to say the Pix was not recorded.
        val notice = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Pix not recorded", notice.extras.getString(Notification.EXTRA_TITLE))
        // The same reason is also spoken.
        assertEquals("Pix received, but no vehicle is active.", spoken())
    }
}
