/*
 * Hosts the signed-in screen: a modal drawer grouped into sections, a top bar with the menu button
 * and current tab title, a bottom navigation bar, and the body of whichever tab is selected. The
 * selected tab is saveable state, and only that tab's composable is composed, so switching tabs
 * discards the others' remembered state. Cars, fuel entries, expenses and a refresh counter are
 * state holders owned here and shared with the dashboard. Other tabs update them by callback after
 * a save, so the dashboard reloads when shown. Country and speed unit are also held here, so a
 * settings change reaches every tab at once.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.brarimex.vehicle.R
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
import br.com.brarimex.vehicle.domain.model.Expense
import br.com.brarimex.vehicle.domain.model.FuelHistoric
import br.com.brarimex.vehicle.domain.model.HomeDashboard
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginBackground
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginSurface
import br.com.brarimex.vehicle.ui.theme.loginText
import kotlinx.coroutines.launch

/**
 * Built once when the file loads, keeping only tabs marked for the sidebar. A section whose tabs
 * are all filtered out still keeps its title. FUEL_ENTRY is not listed in any section.
 */
private val sidebarSections = listOf(
    SidebarSection(R.string.sidebar_overview, listOf(HomeTab.HOME, HomeTab.FUEL_HISTORY, HomeTab.TRIP)),
    SidebarSection(
        R.string.sidebar_vehicle,
        listOf(HomeTab.CARS, HomeTab.EXPENSES, HomeTab.CASH_PAYMENTS, HomeTab.OIL_CHANGES, HomeTab.TRIP_LOGS),
    ),
    SidebarSection(R.string.sidebar_support, listOf(HomeTab.CONTACTS, HomeTab.SUGGESTIONS)),
    SidebarSection(R.string.sidebar_app, listOf(HomeTab.SETTINGS, HomeTab.PERMISSIONS, HomeTab.ABOUT)),
).map { section -> section.copy(tabs = section.tabs.filter { it.showInSidebar }) }

/**
 * The signed-in frame: a drawer with the sidebar sections and sign-out, a bottom bar, and the
 * selected tab's content. Country, speed unit and language live here so every tab sees a change
 * made in the settings at once.
 */
@Composable
fun HomeScreen(
    initialCars: List<Car>,
    initialFuels: List<FuelHistoric>,
    carService: CarService,
    cashPaymentService: CashPaymentService,
    contactMessageService: ContactMessageService,
    expenseService: ExpenseService,
    oilChangeService: OilChangeService,
    homeService: HomeService,
    fuelService: FuelService,
    tripService: TripService,
    tripLogService: TripLogService,
    vehiclePreferences: VehiclePreferences,
    onClearLocalData: suspend () -> Unit,
    onDashboardLoaded: (HomeDashboard) -> Unit,
    onLogout: () -> Unit,
    onLanguageSelected: (String) -> Unit,
) {
    // Saveable, so the chosen tab survives configuration changes, unlike the plain `remember`
    // state below.
    var selectedTab by rememberSaveable { mutableStateOf(HomeTab.HOME) }
    // Seeded once from the initial lists. Later calls with different initial lists do not replace
    // these values.
    val dashboardCars = remember { mutableStateOf(initialCars) }
    val dashboardFuelEntries = remember { mutableStateOf(initialFuels) }
    val dashboardExpenses = remember { mutableStateOf<List<Expense>>(emptyList()) }
    // Bumped after a save elsewhere, so the dashboard loads again when it is shown.
    val dashboardRefresh = remember { mutableStateOf(0) }
    // Read from the preferences on first composition; after that it changes only through the
    // settings callback.
    var countryCode by remember { mutableStateOf(vehiclePreferences.getCountryCode()) }
    // The speed unit is looked up for the current country and recomputed whenever the country
    // changes.
    var speedUnit by remember { mutableStateOf(vehiclePreferences.getSpeedUnit(countryCode)) }
    // Not held as state; a language change goes out through `onLanguageSelected`.
    val languageCode = vehiclePreferences.getLanguageCode()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Each drawer helper is remembered per drawer state and invoked only inside `scope.launch`.
    val openDrawer = remember(drawerState) { OpenDrawer(drawerState) }
    val closeDrawerInner = remember(drawerState) { CloseDrawerInner(drawerState) }
    val closeDrawerOuter = remember(drawerState) { CloseDrawerOuter(drawerState) }
    // Handed to the dashboard so it can switch tabs.
    val showTab: (HomeTab) -> Unit = { tab -> selectedTab = tab }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = loginSurface) {
                // The drawer content scrolls, so the full section list stays reachable on short
                // screens.
                Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
                    sidebarSections.forEach { section ->
                        Text(
                            text = stringResource(section.titleRes),
                            modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
                            color = loginMuted,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // The item matching the selected tab is highlighted; picking one switches
                        // the tab, then closes the drawer in a coroutine.
                        section.tabs.forEach { tab ->
                            NavigationDrawerItem(
                                label = { Text(stringResource(tab.labelRes), color = loginText) },
                                icon = { Image(painterResource(tab.icon), contentDescription = null, modifier = Modifier.size(24.dp)) },
                                selected = tab == selectedTab,
                                onClick = {
                                    selectedTab = tab
                                    scope.launch { closeDrawerInner() }
                                },
                            )
                        }
                    }
                    // Sign-out starts closing the drawer and calls `onLogout` right away, without
                    // waiting for the close to finish.
                    NavigationDrawerItem(
                        label = { Text(stringResource(R.string.nav_sign_out), color = loginText) },
                        icon = { Image(painterResource(R.drawable.ic_logout), contentDescription = null, modifier = Modifier.size(24.dp)) },
                        selected = false,
                        onClick = {
                            scope.launch { closeDrawerOuter() }
                            onLogout()
                        },
                    )
                }
            }
        },
    ) {
        Scaffold(
            containerColor = loginBackground,
            topBar = {
                Row(
                    modifier = Modifier.fillMaxWidth().background(loginSurface).padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Opening the drawer runs through the remembered helper inside a coroutine.
                    TextButton(onClick = { scope.launch { openDrawer() } }) {
                        Image(
                            painterResource(R.drawable.ic_menu),
                            contentDescription = stringResource(R.string.nav_open_menu),
                            modifier = Modifier.size(24.dp),
                        )
                    }
                    // The title follows the selected tab's label.
                    Text(
                        text = stringResource(selectedTab.labelRes),
                        color = loginText,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            },
            bottomBar = {
                NavigationBar(containerColor = loginSurface) {
                    // Bottom-bar tabs appear in the enum's declaration order, filtered by their
                    // bottom-bar flag.
                    HomeTab.entries.filter { it.showInBottomBar }.forEach { tab ->
                        NavigationBarItem(
                            selected = tab == selectedTab,
                            onClick = { selectedTab = tab },
                            icon = { Image(painterResource(tab.icon), contentDescription = null, modifier = Modifier.size(24.dp)) },
                            label = { Text(stringResource(tab.labelRes)) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedTextColor = loginText,
                                unselectedTextColor = loginMuted,
                                indicatorColor = loginAccent,
                            ),
                        )
                    }
                }
            },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Exactly one branch is composed, so a tab's local state, such as an open form, is
                // lost when another tab is selected.
                when (selectedTab) {
                    // The dashboard receives the shared holders and the current refresh count; a
                    // changed count is how the other tabs request a reload.
                    HomeTab.HOME -> DashboardTab(
                        homeService = homeService,
                        vehiclePreferences = vehiclePreferences,
                        countryCode = countryCode,
                        refresh = dashboardRefresh.value,
                        dashboardCars = dashboardCars,
                        dashboardFuelEntries = dashboardFuelEntries,
                        dashboardExpenses = dashboardExpenses,
                        onDashboardLoaded = onDashboardLoaded,
                        onShowTab = showTab,
                    )
                    // Fuel history takes the country code but no refresh value.
                    HomeTab.FUEL_HISTORY -> FuelHistoryTab(fuelService, vehiclePreferences, countryCode)
                    // A saved fill-up bumps the dashboard refresh; the register-car action jumps
                    // to the cars tab.
                    HomeTab.FUEL_ENTRY -> FuelEditScreen(
                        cars = dashboardCars.value,
                        fuelService = fuelService,
                        vehiclePreferences = vehiclePreferences,
                        countryCode = countryCode,
                        languageCode = languageCode,
                        onFuelEntrySaved = { dashboardRefresh.value += 1 },
                        onRegisterCar = { selectedTab = HomeTab.CARS },
                    )
                    // The cars tab hands back its saved list, which replaces the shared cars every
                    // other tab reads, and bumps the refresh.
                    HomeTab.CARS -> CarsTab(carService, vehiclePreferences, countryCode) { saved ->
                        dashboardCars.value = saved
                        dashboardRefresh.value += 1
                    }
                    // The trip tab also gets the speed unit; its trailing callback switches to the
                    // cars tab.
                    HomeTab.TRIP -> TripTab(tripService, dashboardCars.value, vehiclePreferences, countryCode, speedUnit) {
                        selectedTab = HomeTab.CARS
                    }
                    // Any expense save or delete triggers a dashboard reload.
                    HomeTab.EXPENSES -> ExpensesTab(expenseService, dashboardCars.value, vehiclePreferences, countryCode) {
                        dashboardRefresh.value += 1
                    }
                    // The cash payments tab's trailing callback jumps to the cars tab.
                    HomeTab.CASH_PAYMENTS -> CashPaymentsTab(cashPaymentService, dashboardCars.value, vehiclePreferences, countryCode) {
                        selectedTab = HomeTab.CARS
                    }
                    // Oil changes and trip logs read the shared car list but report no changes
                    // back here.
                    HomeTab.OIL_CHANGES -> OilChangesTab(oilChangeService, dashboardCars.value, vehiclePreferences, countryCode)
                    HomeTab.TRIP_LOGS -> TripLogsTab(tripLogService, dashboardCars.value, countryCode)
                    // Contacts and suggestions share the contact-message service and the
                    // preferences.
                    HomeTab.CONTACTS -> ContactFormScreen(contactMessageService, vehiclePreferences)
                    HomeTab.SUGGESTIONS -> SuggestionScreen(contactMessageService, vehiclePreferences)
                    // The country is re-read from the preferences after it is set, so the stored
                    // value is what the tabs see. The speed unit is then recomputed for that
                    // country. A chosen speed unit goes through `SpeedUnitSetter` and is also
                    // copied into local state, so the trip tab sees it at once. Clearing local
                    // data passes the shared holders to `clearLocalDashboard` together with both
                    // callbacks.
                    HomeTab.SETTINGS -> ScrollingTab { SettingsScreen(
                        vehiclePreferences = vehiclePreferences,
                        cars = dashboardCars.value,
                        countryCode = countryCode,
                        onCountrySelected = { code ->
                            vehiclePreferences.setCountryCode(code)
                            countryCode = vehiclePreferences.getCountryCode()
                            speedUnit = vehiclePreferences.getSpeedUnit(countryCode)
                        },
                        speedUnit = speedUnit,
                        onSpeedUnitSelected = { unit ->
                            SpeedUnitSetter(vehiclePreferences)(unit)
                            speedUnit = unit
                        },
                        languageCode = languageCode,
                        onLanguageSelected = onLanguageSelected,
                        onClearLocalData = {
                            clearLocalDashboard(
                                onClearLocalData,
                                onDashboardLoaded,
                                dashboardCars,
                                dashboardFuelEntries,
                                dashboardExpenses,
                            )
                        },
                    ) }
                    // Permissions and about take no shared dashboard state.
                    HomeTab.PERMISSIONS -> PermissionsTab(vehiclePreferences)
                    HomeTab.ABOUT -> AboutTab()
                }
            }
        }
    }
}

/** For tab contents that do not scroll by themselves. */
@Composable
internal fun ScrollingTab(content: @Composable () -> Unit) {
    // Fills the available space and scrolls vertically, with the same 12 dp spacing the outer
    // column uses between items.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Every child of the content is laid out as an item of this one scrolling column.
        content()
    }
}
