/*
 * Composable root that shows exactly one of four screens (password recovery, registration, home or
 * login), chosen by a few boolean state flags that the screens' callbacks flip. Authentication
 * outcomes travel back through these callbacks. When a different account signs in, the callbacks
 * report empty car and fuel lists to the caller. Logout runs in a composition-scoped coroutine and
 * always returns the user to the login branch.
 */
package br.com.brarimex.vehicle

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable

import br.com.brarimex.vehicle.application.service.AuthService
import br.com.brarimex.vehicle.application.service.CarService
import br.com.brarimex.vehicle.application.service.CashPaymentService
import br.com.brarimex.vehicle.application.service.ContactMessageService
import br.com.brarimex.vehicle.application.service.ExpenseService
import br.com.brarimex.vehicle.application.service.FuelService
import br.com.brarimex.vehicle.application.service.HomeService
import br.com.brarimex.vehicle.application.service.OilChangeService
import br.com.brarimex.vehicle.application.service.TripLogService
import br.com.brarimex.vehicle.application.service.TripService
import br.com.brarimex.vehicle.domain.model.Car
import br.com.brarimex.vehicle.domain.model.FuelHistoric
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.presentation.screen.ForgotPasswordScreen
import br.com.brarimex.vehicle.presentation.screen.HomeScreen
import br.com.brarimex.vehicle.presentation.screen.LoginScreen
import br.com.brarimex.vehicle.presentation.screen.RegisterScreen

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Top-level navigation host composed from flat boolean state holders that
 * switch between login, registration, password recovery and home.
 */
@Composable
fun VehicleApp(
    authService: AuthService,
    carService: CarService,
    cashPaymentService: CashPaymentService,
    contactMessageService: ContactMessageService,
    expenseService: ExpenseService,
    oilChangeService: OilChangeService,
    fuelService: FuelService,
    homeService: HomeService,
    tripService: TripService,
    tripLogService: TripLogService,
    vehiclePreferences: VehiclePreferences,
    initialCars: List<Car>,
    initialFuelHistory: List<FuelHistoric>,
    onCarsChanged: (List<Car>) -> Unit,
    onFuelHistoryChanged: (List<FuelHistoric>) -> Unit,
    onClearLocalData: suspend () -> Unit,
    onLanguageSelected: (String) -> Unit
) {
    // `isLoggedIn` decides whether the home screen is shown. Seeded from a
    // stored API session.
    val prefs = vehiclePreferences
    // Plain remember does not survive activity recreation, so after a rotation this flag is
    // re-seeded from hasStoredSession() rather than restored.
    var isLoggedIn by remember { mutableStateOf(prefs.hasStoredSession()) }

    // `showRegister` decides whether we are currently in the registration
    // screen flow. rememberSaveable survives configuration changes
    // (e.g. rotation) so the user does not lose their place.
    var showRegister by rememberSaveable { mutableStateOf(false) }
    // Checked first in the when below, so it takes precedence over every other flag while true.
    var showForgotPassword by rememberSaveable { mutableStateOf(false) }
    // Set only when registration finishes with a return to login, and shown by LoginScreen. It is
    // cleared on a successful login, a successful registration or a new trip to the registration
    // form.
    var showRegisterSuccessNotice by rememberSaveable { mutableStateOf(false) }

    // Coroutines launched here are cancelled when VehicleApp leaves the composition, so an
    // in-flight logout does not outlive this screen host.
    val appScope = rememberCoroutineScope()

    // Branch order sets precedence: recovery, then registration, then home, then login. For
    // example, with showRegister and isLoggedIn both true, the registration form is shown.
    when {
        // Account recovery is reachable only from login.
        showForgotPassword -> ForgotPasswordScreen(
            authService = authService,
            onNavigateBack = { showForgotPassword = false },
        )

        // `showRegister = true` routes to the account creation form. The user can
        // return to login either after success or explicitly.
        showRegister -> RegisterScreen(
            authService = authService,
            vehiclePreferences = vehiclePreferences,
            onRegisterSuccess = { _, _, _, accountChanged ->
                if (accountChanged) {
                    // Only when the registered account differs from the previous one are empty
                    // lists pushed through the change callbacks. This keeps the previous account's
                    // cars and fuel history from being reported as current.
                    onCarsChanged(emptyList())
                    onFuelHistoryChanged(emptyList())
                }
                VehicleLogger.i("VehicleApp", "Laravel API account registration completed")
                showRegister = false
                isLoggedIn = true
                showRegisterSuccessNotice = false
            },
            onRegisterSuccessBackToLogin = { email ->
                vehiclePreferences.setEmail(email)
                showRegister = false
                isLoggedIn = false
                showRegisterSuccessNotice = true
            },
            onNavigateBack = {
                VehicleLogger.i("VehicleApp", "Returning to login from account registration")
                showRegister = false
                isLoggedIn = false
            },
        )

        // Authenticated users go to the dashboard screen.
        isLoggedIn -> HomeScreen(
            initialCars = initialCars,
            initialFuels = initialFuelHistory,
            carService = carService,
            cashPaymentService = cashPaymentService,
            contactMessageService = contactMessageService,
            expenseService = expenseService,
            oilChangeService = oilChangeService,
            homeService = homeService,
            fuelService = fuelService,
            tripService = tripService,
            tripLogService = tripLogService,
            vehiclePreferences = vehiclePreferences,
            onClearLocalData = onClearLocalData,
            onDashboardLoaded = { dashboard ->
                onCarsChanged(dashboard.cars)
                onFuelHistoryChanged(dashboard.fuelHistory)
            },
            onLogout = {
                appScope.launch {
                    // The try, catch and finally blocks make the local sign-out happen whether the
                    // remote call succeeds, fails or is cancelled.
                    try {
                        authService.logout()
                    } catch (exception: CancellationException) {
                        // Cancellation is rethrown so the coroutine stops normally instead of
                        // being logged as a remote failure. The finally block still runs and
                        // resets the flags.
                        throw exception
                    } catch (exception: Exception) {
                        // Logout must complete locally even when the network or API host
                        // is unavailable. Missing server-side token removal is tolerated.
                        VehicleLogger.e("VehicleApp", "Remote logout could not be completed.", exception)
                        // Only this failure branch clears the stored session directly. Otherwise
                        // hasStoredSession() could still report a session on the next recreation.
                        prefs.clearSession()
                    } finally {
                        // This runs on success, failure and cancellation alike. It is the single
                        // place where the UI is sent back to login.
                        VehicleLogger.i("VehicleApp", "User signed out")
                        // With all three routing flags false, the when falls through to
                        // LoginScreen. showRegisterSuccessNotice is already false, because every
                        // path into the home branch clears it.
                        isLoggedIn = false
                        showRegister = false
                        showForgotPassword = false
                    }
                }
            },
            onLanguageSelected = onLanguageSelected,
        )

        else -> LoginScreen(
            authService = authService,
            vehiclePreferences = vehiclePreferences,
            onLoginSuccess = { userChanged ->
                VehicleLogger.i("VehicleApp", "Laravel API sign-in completed")
                // A different account discards the previously cached dashboard data.
                if (userChanged) {
                    // userChanged plays the same role as accountChanged in the registration
                    // branch. A same-account login keeps the cached lists that were passed to
                    // HomeScreen.
                    onCarsChanged(emptyList())
                    onFuelHistoryChanged(emptyList())
                }
                isLoggedIn = true
                showRegisterSuccessNotice = false
            },
            onNavigateToRegister = {
                showRegisterSuccessNotice = false
                showRegister = true
            },
            onNavigateToForgotPassword = { showForgotPassword = true },
            showRegisterSuccessNotice = showRegisterSuccessNotice,
        )
    }
}
