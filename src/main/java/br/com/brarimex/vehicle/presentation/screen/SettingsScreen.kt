package br.com.brarimex.vehicle.presentation.screen

/**
 * Both names must match any other code reading this store.
 */
private const val SETTINGS_PREFERENCES = "vehicle_preferences"
private const val SETTINGS_TRIP_ACTIVE_KEY = "TripActive"
