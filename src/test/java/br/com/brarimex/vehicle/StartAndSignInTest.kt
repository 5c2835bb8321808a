/*
 * Covers the sign-in screens against the server behind ApiStandInRule. The tests cover
 * registration creating the server account and a device record, and signing out. They also cover a
 * wrong password, an unreachable server, a rejected phone number and a password-reset request.
 * Assertions read the accounts, devices and reset requests that server keeps.
 */
package br.com.brarimex.vehicle

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndSignInTest {
    private val api = ApiStandInRule()
    private val compose = createAppRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    @Test
    fun registeringSignsInRegistersTheDeviceAndSigningOutReturnsToLogin() {
        compose.registerAccount()
        compose.waitForText("Spending at a glance")
        assertEquals("Maria Driver", api.server.accounts.getValue("driver@example.com").name)
        // Device registration reaches the server after Home appears, so the count is polled under
        // the server's lock, since its collections change from the app's side.
        compose.waitUntil(10_000) { synchronized(api.server) { api.server.devices.size == 1 } }

        compose.openTab("Sign out")
        // Welcome back is the sign-in screen the app returns to.
        compose.waitForText("Welcome back")
    }

    @Test
    fun wrongPasswordShowsItsMessage() {
        compose.registerAccount()
        compose.waitForText("Spending at a glance")
        compose.openTab("Sign out")
        compose.waitForText("Welcome back")
        compose.type("Password", "not-the-password")
        compose.tap("Sign in")
        compose.waitForText("Invalid email or password.")
    }

    @Test
    fun unreachableServerShowsItsMessage() {
        compose.waitForText("Sign in")
        // Stopped before any request, so the first sign-in call finds nothing listening.
        api.server.stop()
        compose.type("Email", "driver@example.com")
        compose.type("Password", "secret123")
        compose.tap("Sign in")
        compose.waitForText("Could not reach the server.")
    }

    @Test
    fun registrationWithABadPhoneShowsItsMessage() {
        // A two-digit phone fails validation, so no account reaches the server.
        compose.registerAccount(phone = "12")
        compose.waitForText("Fill in every field with valid details.")
        assertTrue(api.server.accounts.isEmpty())
    }

    @Test
    fun passwordRecoveryForAKnownEmailConfirms() {
        compose.registerAccount()
        compose.waitForText("Spending at a glance")
        compose.openTab("Sign out")
        compose.waitForText("Welcome back")
        compose.tap("Forgot password?")
        compose.type("Email", "driver@example.com")
        compose.tap("Send reset link")
        compose.waitForText("a reset link is on its way")
        // The server received exactly one reset request, for the typed email.
        assertEquals(listOf("driver@example.com"), api.server.passwordResetRequests)
        compose.onNodeWithText("Back to sign in").assertExists()
    }
}
