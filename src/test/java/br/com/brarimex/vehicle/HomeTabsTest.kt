/*
 * Drives the signed-in app through its vehicle, fill-up, oil-change, cash-payment, trip-log,
 * contact and suggestion forms by their label text, then checks what reached the SQLite
 * repository. Most tests start from a helper that signs in with one car, plate ABC1234. They tap
 * and type through the screens, then poll the repository until the save lands before asserting on
 * it. The server behind ApiStandInRule is started before the app and closed after it. The
 * repository is opened anew on each read, so every assertion sees the rows the app has written by
 * then.
 */
package br.com.brarimex.vehicle

import br.com.brarimex.vehicle.infrastructure.persistence.SQLiteVehicleRepository
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeTabsTest {
    private val api = ApiStandInRule()
    private val compose = createAppRule()

    /**
     * RuleChain runs the api rule's setup before the app rule and its teardown after it, so the
     * server is up for the whole life of the app under test.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    /**
     * A getter rather than a stored field: each use builds a new repository on the application
     * context and reads the database as the app left it at that moment.
     */
    private val repository get() = SQLiteVehicleRepository(RuntimeEnvironment.getApplication())


    @Test
    fun carsAreListedWithTheirPlates() {
        compose.signedInWithCar()
        compose.tap("Add vehicle")
        compose.type("License plate", "xyz9876")
        compose.type("Current odometer", "500")
        compose.tap("Save vehicle")
        // Saving happens off the test thread, so the row count is polled; two rows means the new
        // car joined the one created at sign-in.
        compose.waitUntil(30_000) { repository.getCars().size == 2 }
        compose.waitForText("Odometer: 500 mi")
        // The plate was typed in lowercase and comes back upper-cased; sorting keeps the check
        // independent of list order.
        assertEquals(listOf("ABC1234", "XYZ9876"), repository.getCars().map { it.placa }.sorted())
    }

    @Test
    fun aCarWithoutPlateShowsItsMessage() {
        // Registers without adding a car, so the repository starts empty and any saved row could
        // only come from this form.
        compose.registerAccount()
        compose.waitForText("Spending at a glance")
        compose.openTab("Vehicles")
        compose.tap("Add vehicle")
        // Only the odometer is filled in, so the empty plate alone must block the save.
        compose.type("Current odometer", "10")
        compose.tap("Save vehicle")
        compose.waitForText("Enter a plate and a valid odometer.")
        assertTrue(repository.getCars().isEmpty())
    }

    @Test
    fun aFillUpAtTheCurrentLocationIsSavedWithItsExpense() {
        compose.signedInWithCar()
        // The location is set before the fill-up so that the saved row carries it.
        simulateLocation(-23.56, -46.65)
        compose.recordFillUp("1300", "25000", "40000")
        val fillUp = repository.getFuelHistory().single()
        // 1,300 mi entered in the US is stored as 2,092 km.
        assertEquals(2092L, fillUp.finalOdometer)
        assertEquals(-23.56, fillUp.latitude!!, 1e-6)
        // Recording a fill-up also writes exactly one expense, in the Fuel category.
        assertEquals(listOf("Fuel"), repository.getExpenses().map { it.category })
    }

    @Test
    fun anOilChangeIsAddedEditedAndDeletedOnTheActiveCar() {
        compose.signedInWithCar()
        compose.addCar("XYZ9876", "5000")
        // The second car's odometer differs from the first car's, so the id and odometer pair
        // checked below shows which car filled the form.
        val activeCar = repository.getCars().single { it.placa == "XYZ9876" }
        // The active car is set directly in preferences, outside the UI, before the oil-change tab
        // is opened.
        VehiclePreferences(RuntimeEnvironment.getApplication()).setActiveCarId(activeCar.id)
        compose.openTab("Oil changes")
        compose.tap("Add oil change")
        compose.type("Oil type", "5W30")
        compose.type("Cost", "12000")
        compose.tap("Save oil change")
        compose.waitUntil(30_000) { repository.getOilChanges().isNotEmpty() }
        // The odometer is filled in from the preselected active car, not the first one listed.
        assertEquals(activeCar.id to activeCar.odometer, repository.getOilChanges().single().let { it.carId to it.odometer })
        compose.tap("Edit")
        compose.type("Oil type", "10W40")
        compose.tap("Update oil change")
        // Comparing the whole list catches an update that inserted a second row instead of
        // changing the first.
        compose.waitUntil(30_000) { repository.getOilChanges().map { it.oilType } == listOf("10W40") }
        assertEquals(listOf("10W40"), repository.getOilChanges().map { it.oilType })
        compose.tap("Delete")
        // After the row's Delete, a second node with the same label appears, and the last one is
        // tapped to finish the deletion.
        compose.tap("Delete", last = true)
        compose.waitForText("No oil changes yet.")
        assertTrue(repository.getOilChanges().isEmpty())
    }

    @Test
    fun aCashPaymentIsSavedOnTheActiveCar() {
        compose.signedInWithCar()
        compose.openTab("Cash payments")
        compose.tap("Add cash payment")
        compose.type("Amount", "5050")
        compose.type("Description", "Ride to the airport")
        compose.tap("Save")
        compose.waitUntil(30_000) { repository.getCashPayments().isNotEmpty() }
        val payment = repository.getCashPayments().single()
        // The amount is typed as bare digits and read as cents: 5050 becomes 50.50.
        assertEquals(50.50, payment.amount, 0.001)
        // With only one car present, the payment has to land on it.
        assertEquals(repository.getCars().single().id, payment.carId)
    }

    @Test
    fun aTripLogIsAddedEditedAndDeleted() {
        compose.signedInWithCar()
        compose.openTab("Trip logs")
        compose.tap("Add trip log")
        // Saved with the form's defaults and no field changed.
        compose.tap("Save trip log")
        compose.waitUntil(5_000) { repository.getTripLogs().size == 1 }
        compose.tap("Edit")
        compose.type("Date and time", "01/02/2026 08:30")
        compose.tap("Update trip log")
        // The typed value is read month first and stored in year-month-day order, so 01/02 becomes
        // month 01, day 02.
        compose.waitUntil(5_000) { repository.getTripLogs().single().dateTime == "2026-01-02 08:30" }
        compose.tap("Delete")
        compose.tap("Delete", last = true)
        compose.waitForText("No trip logs yet.")
    }

    @Test
    fun aContactMessageAndASuggestionAreSaved() {
        compose.signedInWithCar()
        compose.openTab("Contact")
        compose.type("Subject", "Invoice")
        compose.type("Message", "Please send my invoice.")
        compose.tap("Send message")
        compose.waitForText("Message saved.")
        compose.openTab("Suggestions")
        compose.type("Your suggestion", "Dark mode, please.")
        compose.tap("Send suggestion")
        compose.waitForText("Suggestion saved.")
        // Both forms queue rows for sync under the same contact_messages resource, and the
        // suggestion's subject is the fixed text Suggestion.
        val queued = repository.pendingSyncRecords().filter { it.resource == "contact_messages" }
        // Row values are untyped, so they are sorted by their string form.
        assertEquals(listOf("Invoice", "Suggestion"), queued.map { it.row!!["subject"] }.sortedBy { it.toString() })
    }

    @Test
    fun anEmptyOrInvalidFieldShowsEachFormsMessageInsteadOfSaving() {
        compose.signedInWithCar()
        simulateLocation(-23.56, -46.65)
        compose.openTab("Home")
        compose.tap("Record fill-up")
        // Typing an empty value blanks the odometer field.
        compose.type("Odometer at fill-up", "")
        compose.tap("Save fill-up")
        compose.waitForText("Enter a valid odometer reading.")
        compose.openTab("Oil changes")
        compose.tap("Add oil change")
        compose.type("Odometer", "")
        compose.tap("Save oil change")
        compose.waitForText("Enter valid odometer readings.")
        compose.openTab("Cash payments")
        compose.tap("Add cash payment")
        // Save is tapped without touching any field.
        compose.tap("Save")
        compose.waitForText("Enter a valid amount, date and description.")
        compose.openTab("Contact")
        compose.tap("Send message")
        compose.waitForText("Enter a subject and a message.")
        compose.openTab("Suggestions")
        compose.tap("Send suggestion")
        compose.waitForText("Write your suggestion.")
        // No rejected form may leave a fuel, oil-change or cash-payment row, nor a queued contact
        // record.
        assertTrue(repository.getFuelHistory().isEmpty() && repository.getOilChanges().isEmpty() && repository.getCashPayments().isEmpty())
        assertTrue(repository.pendingSyncRecords().none { it.resource == "contact_messages" })
    }
}
