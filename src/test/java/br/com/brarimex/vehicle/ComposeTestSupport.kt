package br.com.brarimex.vehicle

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement

/**
 * The rule that starts the app. Its coroutines wait in a queue that the test thread runs between
 * frames, so a click's coroutine comes back to the main thread after withContext(Dispatchers.IO),
 * as on a device.
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
fun createAppRule() = createAndroidComposeRule(MainActivity::class.java, kotlinx.coroutines.test.StandardTestDispatcher())

/** What a user does on the screens, by the text they see. */
fun AndroidComposeTestRule<*, *>.onAllNodesWithTextExists(text: String): Boolean =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

fun AndroidComposeTestRule<*, *>.waitForText(text: String, timeoutMillis: Long = 30_000) {
    try {
        waitUntil(timeoutMillis) { onAllNodesWithTextExists(text) }
    } catch (timeout: androidx.compose.ui.test.ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown; the screen holds:\n" + screenText(), timeout)
    }
}

/** Every text on the screen, one per line, as a person would read it. */
fun AndroidComposeTestRule<*, *>.screenText(): String =
    onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().joinToString("\n") { root ->
        buildList<String> {
            fun visit(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { add("[${it.text}]") }
                node.children.forEach(::visit)
            }
            visit(root)
        }.joinToString("\n")
    }

fun AndroidComposeTestRule<*, *>.field(label: String): SemanticsNodeInteraction =
    onNode(hasSetTextAction() and hasText(label, substring = true))

fun AndroidComposeTestRule<*, *>.type(label: String, text: String) {
    waitUntil(30_000) { onAllNodes(hasSetTextAction() and hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    field(label).performTextReplacement(text)
}

fun AndroidComposeTestRule<*, *>.tap(text: String, last: Boolean = false) {
    val matcher = hasClickAction() and (hasText(text) or hasContentDescription(text))
    waitUntil(30_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    val nodes = onAllNodes(matcher)
    val node = if (last) nodes[nodes.fetchSemanticsNodes().size - 1] else nodes.onFirst()
    // The click action runs the node's onClick as a touch would, without first scrolling it
    // into view: a scroll waits on the queued coroutines, which run only between frames.
    node.performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}

private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.onFirst() = get(0)

/** Registers an account from the login screen and waits for the home frame. */
fun AndroidComposeTestRule<*, *>.registerAccount(
    email: String = "driver@example.com",
    phone: String = "6502530000",
    password: String = "secret123",
) {
    waitForText("Sign in")
    tap("Create account")
    type("Name", "Maria Driver")
    type("Email", email)
    type("Phone", phone)
    type("Password", password)
    type("Confirm password", password)
    tap("Create account")
}

/** Adds a car from the Vehicles tab and waits for the list that shows it. */
fun AndroidComposeTestRule<*, *>.addCar(plate: String = "ABC1234", odometer: String = "1000") {
    openTab("Vehicles")
    tap("Add vehicle")
    type("License plate", plate)
    type("Current odometer", odometer)
    tap("Save vehicle")
    waitForText("Odometer:")
}

fun AndroidComposeTestRule<*, *>.signedInWithCar() {
    registerAccount()
    waitForText("Spending at a glance")
    addCar()
}

/** Records a fill-up from the dashboard at the simulated location. */
fun AndroidComposeTestRule<*, *>.recordFillUp(odometer: String, total: String, volume: String) {
    openTab("Home")
    tap("Record fill-up")
    type("Odometer at fill-up", odometer)
    type("Total price", total)
    type("Volume", volume)
    tap("Save fill-up")
    waitForText("Fill-up saved.")
}

/** Opens a tab from the drawer, whose entries come after the bottom bar's in the tree. */
fun AndroidComposeTestRule<*, *>.openTab(label: String) {
    tap("Open menu")
    tap(label, last = true)
}

/** Grants location and puts the simulated GPS at a point, as a phone outdoors would report. */
fun simulateLocation(latitude: Double, longitude: Double, speedMetersPerSecond: Float? = null, accuracyMeters: Float = 5f) {
    val application = org.robolectric.RuntimeEnvironment.getApplication()
    org.robolectric.Shadows.shadowOf(application).grantPermissions(
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION,
    )
    val manager = application.getSystemService(android.location.LocationManager::class.java)!!
    val location = android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = accuracyMeters
        speedMetersPerSecond?.let { speed = it }
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }
    org.robolectric.Shadows.shadowOf(manager).simulateLocation(location)
}

/** The switch on the same row as a label: the one nearest to it on the screen. */
fun AndroidComposeTestRule<*, *>.switchFor(label: String): SemanticsNodeInteraction {
    waitForText(label)
    // Positions, unlike bounds, are not clipped to the visible part of a scrolled screen.
    fun middle(node: androidx.compose.ui.semantics.SemanticsNode) = node.positionInRoot.y + node.size.height / 2f
    val labelCenter = middle(onNode(hasText(label)).fetchSemanticsNode())
    val switches = onAllNodes(androidx.compose.ui.test.isToggleable())
    val nearest = switches.fetchSemanticsNodes().indices.minBy { index ->
        kotlin.math.abs(middle(switches[index].fetchSemanticsNode()) - labelCenter)
    }
    return switches[nearest]
}

fun AndroidComposeTestRule<*, *>.flip(label: String) {
    switchFor(label).performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}

/**
 * Robolectric's JobScheduler accepts jobs but never runs them: this runs one the way the system
 * would, and waits until it reports itself finished. Returns whether it asked to be retried.
 */
fun <T : android.app.job.JobService> runJob(service: Class<T>, timeoutMillis: Long = 30_000): Boolean {
    val job = org.robolectric.Robolectric.setupService(service)
    // The parameters are the system's to make; the services only hand them back to jobFinished.
    val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    val parameters = unsafe.allocateInstance(android.app.job.JobParameters::class.java) as android.app.job.JobParameters
    check(job.onStartJob(parameters))
    val shadow = org.robolectric.Shadows.shadowOf(job)
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!shadow.isJobFinished) {
        check(System.currentTimeMillis() < deadline) { "${service.simpleName} did not finish" }
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
    return shadow.isRescheduleNeeded
}
