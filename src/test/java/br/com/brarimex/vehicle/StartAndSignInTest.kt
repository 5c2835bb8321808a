package br.com.brarimex.vehicle

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndSignInTest {
    private val api = ApiStandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    @Test
    fun startShowsTheLoginScreen() {
        compose.waitUntil(10_000) { compose.onAllNodesWithTextExists("Sign in") }
        compose.onNodeWithText("Welcome back").assertExists()
    }
}
