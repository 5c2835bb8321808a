/*
 * Lists the app's navigation destinations, each pairing a label string resource and an icon
 * resource with flags for bottom-bar and sidebar visibility.
 */
package br.com.brarimex.vehicle.presentation.screen

import br.com.brarimex.vehicle.R

/**
 * Both visibility flags default to true, so an entry that passes neither flag is shown in both
 * places.
 */
enum class HomeTab(
    val labelRes: Int,
    val icon: Int,
    val showInBottomBar: Boolean = true,
    val showInSidebar: Boolean = true
) {
    /**
     * Of the fourteen entries, only HOME, FUEL_HISTORY and TRIP keep the bottom-bar default.
     */
    HOME(R.string.nav_home, R.drawable.ic_home),
    FUEL_HISTORY(R.string.nav_fuel_history, R.drawable.ic_fuel),
    /**
     * This entry is offered in neither menu and must be selected by other code.
     */
    FUEL_ENTRY(R.string.nav_fuel, R.drawable.ic_fuel, showInBottomBar = false, showInSidebar = false),
    CARS(R.string.nav_cars, R.drawable.ic_car, showInBottomBar = false),
    TRIP(R.string.nav_trip, R.drawable.ic_trip),
    EXPENSES(R.string.nav_expenses, R.drawable.ic_expense, showInBottomBar = false),
    CASH_PAYMENTS(R.string.nav_cash_payments, R.drawable.ic_expense, showInBottomBar = false),
    OIL_CHANGES(R.string.nav_oil_changes, R.drawable.ic_oil, showInBottomBar = false),
    TRIP_LOGS(R.string.nav_trip_logs, R.drawable.ic_trip, showInBottomBar = false),
    CONTACTS(R.string.nav_contacts, R.drawable.ic_contact, showInBottomBar = false),
    SUGGESTIONS(R.string.nav_suggestions, R.drawable.ic_contact, showInBottomBar = false),
    SETTINGS(R.string.nav_settings, R.drawable.ic_settings, showInBottomBar = false),
    PERMISSIONS(R.string.nav_permissions, R.drawable.ic_settings, showInBottomBar = false),
    ABOUT(R.string.nav_about, R.drawable.ic_about, showInBottomBar = false)
}
