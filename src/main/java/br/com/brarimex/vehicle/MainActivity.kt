package br.com.brarimex.vehicle

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.util.Log
import android.view.View

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope

import br.com.brarimex.vehicle.application.port.DeviceRegistrationGateway
import br.com.brarimex.vehicle.application.service.AuthService
import br.com.brarimex.vehicle.application.service.CarService
import br.com.brarimex.vehicle.application.service.CashPaymentService
import br.com.brarimex.vehicle.application.service.ContactMessageService
import br.com.brarimex.vehicle.application.service.ExpenseService
import br.com.brarimex.vehicle.application.service.FuelService
import br.com.brarimex.vehicle.application.service.HomeService
import br.com.brarimex.vehicle.application.service.OilChangeService
import br.com.brarimex.vehicle.application.service.RegisterDeviceUseCase
import br.com.brarimex.vehicle.application.service.RegisterStoredDeviceUseCase
import br.com.brarimex.vehicle.application.service.TripLogService
import br.com.brarimex.vehicle.application.service.TripService
import br.com.brarimex.vehicle.domain.model.Car
import br.com.brarimex.vehicle.domain.model.FuelHistoric
import br.com.brarimex.vehicle.infrastructure.device.AndroidDeviceInfoProvider
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.network.DeviceRegistrationApi
import br.com.brarimex.vehicle.infrastructure.network.RegistrationApi
import br.com.brarimex.vehicle.infrastructure.notification.PixNotificationAccess
import br.com.brarimex.vehicle.infrastructure.persistence.SQLiteVehicleRepository
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.infrastructure.sync.AppUpdateScheduler
import br.com.brarimex.vehicle.infrastructure.sync.FormSyncScheduler
import br.com.brarimex.vehicle.presentation.screen.ForgotPasswordScreen
import br.com.brarimex.vehicle.presentation.screen.HomeScreen
import br.com.brarimex.vehicle.presentation.screen.LoadingScreen
import br.com.brarimex.vehicle.presentation.screen.LoginScreen
import br.com.brarimex.vehicle.presentation.screen.RegisterScreen
import br.com.brarimex.vehicle.presentation.screen.SplashScreen
import br.com.brarimex.vehicle.ui.theme.VehicleTheme

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds every service over one shared SQLite repository. It shows a splash screen, an
 * error-with-retry screen or the app, depending on the database load state.
 */
class MainActivity : ComponentActivity() {
    private lateinit var vehicleRepository: SQLiteVehicleRepository
    private lateinit var authService: AuthService
    private lateinit var carService: CarService
    private lateinit var cashPaymentService: CashPaymentService
    private lateinit var contactMessageService: ContactMessageService
    private lateinit var expenseService: ExpenseService
    private lateinit var oilChangeService: OilChangeService
    private lateinit var fuelService: FuelService
    private lateinit var homeService: HomeService
    private lateinit var tripService: TripService
    private lateinit var tripLogService: TripLogService
    private lateinit var vehiclePreferences: VehiclePreferences
    private lateinit var registerStoredDeviceUseCase: RegisterStoredDeviceUseCase
    private lateinit var deviceRegistrationGateway: DeviceRegistrationGateway
    private var databaseLoading by mutableStateOf(true)
    private var databaseError by mutableStateOf<String?>(null)
    private var cars by mutableStateOf<List<Car>>(emptyList())
    private var fuelHistory by mutableStateOf<List<FuelHistoric>>(emptyList())

    override fun attachBaseContext(newBase: Context) {
        // This runs before onCreate, so the vehiclePreferences field is not set yet and a separate
        // instance on newBase is read. A null code leaves the system locale in place.
        val savedLanguageCode = VehiclePreferences(newBase).getSavedLanguageCode()
        val localizedBase = savedLanguageCode?.let {
            newBase.createConfigurationContext(
                Configuration(newBase.resources.configuration).apply {
                    setLocale(Locale.forLanguageTag(it))
                },
            )
        } ?: newBase

        super.attachBaseContext(localizedBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This excludes the whole view tree from autofill. The property exists only from API
            // 26.
            window.decorView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
        VehicleLogger.i(LOG_TAG, "MainActivity created")
        vehicleRepository = SQLiteVehicleRepository(this)
        vehiclePreferences = VehiclePreferences(this)
        // Locale defaults are initialized before any service or screen reads them.
        vehiclePreferences.initializeLocalePreferences()
        FormSyncScheduler.schedule(this)
        AppUpdateScheduler.schedule(this)
        val authGateway = RegistrationApi()
        deviceRegistrationGateway = RegisterDeviceUseCase(
            AndroidDeviceInfoProvider(this),
            DeviceRegistrationApi(),
            vehiclePreferences,
        )
        authService = AuthService(
            authGateway,
            vehiclePreferences,
            vehicleRepository,
            deviceRegistrationGateway,
        )
        registerStoredDeviceUseCase = RegisterStoredDeviceUseCase(
            vehiclePreferences,
            authGateway,
            deviceRegistrationGateway,
        )
        // This must run after registerStoredDeviceUseCase is assigned, because the launched
        // coroutine reads that field.
        registerDeviceForStoredSession()
        carService = CarService(vehicleRepository, vehiclePreferences)
        cashPaymentService = CashPaymentService(vehicleRepository, vehiclePreferences)
        contactMessageService = ContactMessageService(vehicleRepository)
        expenseService = ExpenseService(vehicleRepository, vehiclePreferences)
        oilChangeService = OilChangeService(vehicleRepository, vehiclePreferences)
        fuelService = FuelService(vehicleRepository, vehiclePreferences)
        // The one repository fills all three data roles HomeService needs.
        homeService = HomeService(vehicleRepository, vehicleRepository, vehicleRepository)
        tripService = TripService(vehicleRepository, vehiclePreferences)
        tripLogService = TripLogService(vehicleRepository, vehiclePreferences)

        enableEdgeToEdge()
        setContent {
            VehicleTheme(false, false) {
                val error = databaseError

                when {
                    databaseLoading -> SplashScreen()
                    error != null -> LoadingScreen(false, error, ::loadDatabase)
                    else -> VehicleApp(
                        authService,
                        carService,
                        cashPaymentService,
                        contactMessageService,
                        expenseService,
                        oilChangeService,
                        fuelService,
                        homeService,
                        tripService,
                        tripLogService,
                        vehiclePreferences,
                        cars,
                        fuelHistory,
                        { cars = it },
                        { fuelHistory = it },
                        {
                            // Tables are emptied on the IO dispatcher before the in-memory lists
                            // are cleared, so the UI shows no cars only after the stored data is
                            // gone.
                            withContext(Dispatchers.IO) {
                                vehicleRepository.truncateAllTables()
                            }
                            vehiclePreferences.clearActiveCarSelection()
                            cars = emptyList()
                            fuelHistory = emptyList()
                        },
                        { languageCode: String ->
                            vehiclePreferences.setLanguageCode(languageCode)
                            // The code is saved first, so the attachBaseContext of the next
                            // activity instance applies it. On API 33 and later the system applies
                            // the per-app locale itself. Older versions recreate the activity so
                            // the saved code is reapplied.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                getSystemService(LocaleManager::class.java)!!
                                    .applicationLocales = LocaleList.forLanguageTags(languageCode)
                            } else {
                                recreate()
                            }
                        },
                    )
                }
            }
        }
        loadDatabase()
    }

    private fun registerDeviceForStoredSession() {
        // Without a stored session there is nothing to register. Failures are only logged, so
        // startup continues regardless.
        if (!vehiclePreferences.hasStoredSession()) return
        lifecycleScope.launch(Dispatchers.IO) {
            Log.i(LOG_TAG, "Registering device using the stored session.")
            try {
                registerStoredDeviceUseCase()
                Log.i(LOG_TAG, "Startup device registration completed.")
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                Log.e(LOG_TAG, "Startup device registration failed.", error)
            }
        }
    }

    private fun loadDatabase() {
        // Clearing the error on each call lets the retry from the error screen return to the
        // splash screen while loading.
        databaseLoading = true
        databaseError = null
        VehicleLogger.i(LOG_TAG, "Loading vehicle database")

        lifecycleScope.launch {
            try {
                val dashboard = withContext(Dispatchers.IO) {
                    // Opening the writable database inside the IO block keeps that work off the
                    // main thread. Any exception it throws reaches the catch below and shows the
                    // retry screen instead of crashing.
                    vehicleRepository.writableDatabase
                    homeService.loadDashboard()
                }
                cars = dashboard.cars
                fuelHistory = dashboard.fuelHistory
                // Loading ends only after both lists are set, so VehicleApp first composes with
                // the loaded data.
                databaseLoading = false
                VehicleLogger.i(
                    LOG_TAG,
                    "Vehicle data loaded: cars=${dashboard.cars.size}, fuelEntries=${dashboard.fuelHistory.size}",
                )
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                VehicleLogger.e(LOG_TAG, "Failed to initialize or read the vehicle database", error)
                databaseError = "Could not load vehicle data. Please try again."
                // The error message and loading = false together switch the UI to the error screen
                // with its retry action.
                databaseLoading = false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The rescan request is sent only once onCreate has created the preferences.
        if (::vehiclePreferences.isInitialized) {
            PixNotificationAccess.requestRescan(
                this,
                vehiclePreferences.isPixAutoEntryEnabled,
            )
        }
    }

    override fun onDestroy() {
        VehicleLogger.i(LOG_TAG, "MainActivity destroyed")
        vehicleRepository.close()
        super.onDestroy()
    }

    private companion object {
        const val LOG_TAG = "VehicleApp"
    }
}

/*
 * Composable root that shows exactly one of four screens (password recovery, registration, home or
 * login), chosen by a few boolean state flags that the screens' callbacks flip. Authentication
 * outcomes travel back through these callbacks. When a different account signs in, the callbacks
 * report empty car and fuel lists to the caller. Logout runs in a composition-scoped coroutine and
 * always returns the user to the login branch.
 */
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
    // Plain remember does not survive activity recreation, so after a rotation this flag is
    // re-seeded from hasStoredSession() rather than restored.
    var isLoggedIn by remember { mutableStateOf(vehiclePreferences.hasStoredSession()) }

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
            onBackToLogin = { showForgotPassword = false },
        )

        // `showRegister = true` routes to the account creation form. The user can
        // return to login either after success or explicitly.
        showRegister -> RegisterScreen(
            authService = authService,
            vehiclePreferences = vehiclePreferences,
            onRegister = { _, _, _, accountChanged ->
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
            onRegistrationNeedsLogin = { email ->
                vehiclePreferences.setEmail(email)
                showRegister = false
                isLoggedIn = false
                showRegisterSuccessNotice = true
            },
            onBackToLogin = {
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
                        vehiclePreferences.clearSession()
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
