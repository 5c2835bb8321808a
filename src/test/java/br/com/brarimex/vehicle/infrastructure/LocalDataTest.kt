package br.com.brarimex.vehicle.infrastructure

import br.com.brarimex.vehicle.application.service.CarService
import br.com.brarimex.vehicle.application.service.CashPaymentService
import br.com.brarimex.vehicle.application.service.ExpenseService
import br.com.brarimex.vehicle.application.service.FuelService
import br.com.brarimex.vehicle.application.service.OilChangeService
import br.com.brarimex.vehicle.application.service.TripService
import br.com.brarimex.vehicle.infrastructure.persistence.SQLiteVehicleRepository
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What SQLiteVehicleRepository and VehiclePreferences keep, through the services that use them. */
@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    /**
     * A getter, so each use asks Robolectric for the current application.
     */
    private val application get() = RuntimeEnvironment.getApplication()
    private lateinit var preferences: VehiclePreferences
    private lateinit var repository: SQLiteVehicleRepository
    private var carId = 0L

    @Before
    fun openWithACar() {
        // Runs before preferences and the repository are created. Repeat calls in later tests
        // change nothing.
        AndroidKeyStoreStandIn.install()
        preferences = VehiclePreferences(application)
        repository = SQLiteVehicleRepository(application)
        carId = CarService(repository, preferences).registerCar("ABC1234", 1_000)
    }

    @Test
    fun aFillUpStartsFromThePreviousFinalOdometerAndWritesItsExpense() {
        val fuel = FuelService(repository, preferences)
        fuel.recordFillUp(carId, "Ethanol", 1_200, 100.0, 20.0)
        fuel.recordFillUp(carId, "Ethanol", 1_500, 150.0, 30.0)
        // The first fill-up starts at the registered 1,000. The second starts at 1,200, so 300 km
        // on 30 liters gives 10 km/l.
        val latest = fuel.listHistory().maxBy { it.finalOdometer }
        assertEquals(1_200L, latest.initialOdometer)
        assertEquals(10.0, latest.consumptionKmPerLiter!!, 0.001)
        // The car's odometer follows the latest final reading.
        assertEquals(1_500L, repository.getCars().single().odometer)
        // Each fill-up also writes an expense of its price argument, here 100 and 150.
        assertEquals(listOf(100.0, 150.0), ExpenseService(repository, preferences).listExpenses().map { it.amount }.sorted())
    }

    @Test
    fun aRepeatedNotificationSourceKeyGivesNoSecondPayment() {
        val payments = CashPaymentService(repository, preferences)
        assertTrue(payments.createCashPaymentFromNotification(carId, 25.5, "2026-12-01", "Pix", "key-1") != null)
        // The same source key a second time returns null and stores nothing.
        assertNull(payments.createCashPaymentFromNotification(carId, 25.5, "2026-12-01", "Pix", "key-1"))
        assertEquals(1, payments.listCashPayments().size)
    }

    @Test
    fun aSecondOpenTripIsRefusedUntilTheCarOfTheFirstIsDeleted() {
        val trips = TripService(repository, preferences)
        trips.startTrip(carId, -23.5, -46.6)
        assertThrows(IllegalStateException::class.java) { trips.startTrip(carId, -23.5, -46.6) }
        // Deleting the car lifts the block, since a trip for a new car then opens and becomes the
        // active one.
        repository.deleteCar(carId)
        val otherCarId = CarService(repository, preferences).registerCar("XYZ9876", 500)
        trips.startTrip(otherCarId, -23.5, -46.6)
        assertEquals(otherCarId, repository.getActiveTrip()?.carId)
    }

    @Test
    fun queuedRecordsComeOutDeletesFirstChildrenBeforeParentsThenParentsFirst() {
        val expenses = ExpenseService(repository, preferences)
        val expenseId = expenses.createExpense(carId, 10.0, "Tolls", "2026-12-01", "Toll")
        OilChangeService(repository, preferences).createOilChange(carId, "2026-12-01", 1_000, "5W30", 50.0, 11_000, "2027-12-01", "")
        expenses.deleteExpense(expenseId)
        // Reads the queue in the order the repository hands it out, as resource and operation
        // pairs.
        val queue = repository.pendingSyncRecords().map { it.resource to it.operation }
        assertEquals("expenses" to "DELETE", queue.first())
        // After the delete, the remaining records' tables appear as cars, then expenses, then
        // oil_changes.
        assertEquals(listOf("cars", "expenses", "oil_changes"), queue.drop(1).map { it.first }.distinct())
    }

    @Test
    fun clearingLocalDataEmptiesEveryTableAndTheQueue() {
        FuelService(repository, preferences).recordFillUp(carId, "Ethanol", 1_200, 100.0, 20.0)
        TripService(repository, preferences).startTrip(carId, -23.5, -46.6)
        repository.clearLocalUserData()
        assertTrue(repository.getCars().isEmpty())
        assertTrue(repository.getFuelHistory().isEmpty())
        assertTrue(repository.getExpenses().isEmpty())
        assertNull(repository.getActiveTrip())
        assertTrue(repository.pendingSyncRecords().isEmpty())
        // Ids start over, as the sync identities were cleared with them.
        assertEquals(1L, CarService(repository, preferences).registerCar("XYZ9876", 0))
    }

    @Test
    fun aSavedSessionSurvivesNewPreferences() {
        preferences.saveSession("access-token", "refresh-token")
        // A new instance on the same application reads the tokens back, so the session is
        // persisted, not held in the instance.
        val reopened = VehiclePreferences(application)
        assertTrue(reopened.hasStoredSession())
        assertEquals("access-token", reopened.getAccessToken())
        assertEquals("refresh-token", reopened.getRefreshToken())
    }
}
