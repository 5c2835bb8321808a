/*
 * Supports showing fuel types in a chosen language, through a context whose resources resolve in
 * that language and a lookup from stored fuel names to string resources.
 */
package br.com.brarimex.vehicle.presentation.format

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import br.com.brarimex.vehicle.R
import java.util.Locale

/**
 * Copies the configuration so the caller's context is left as it was, then returns a new context
 * whose string lookups resolve for the given language tag, e.g. "pt-BR".
 */
fun fuelLabelContext(context: Context, languageCode: String): Context {
    val configuration = Configuration(context.resources.configuration)
    configuration.setLocale(Locale.forLanguageTag(languageCode))
    return context.createConfigurationContext(configuration)
}

/**
 * Exact, case-sensitive match; "Not defined" has its own label, and any other unlisted name maps
 * to the unknown label.
 */
@StringRes
fun fuelTypeLabelRes(fuelType: String): Int =
    when (fuelType) {
        "Regular gasoline" -> R.string.fuel_type_regular_gasoline
        "Premium gasoline" -> R.string.fuel_type_premium_gasoline
        "Diesel S500" -> R.string.fuel_type_diesel_s500
        "Diesel S10" -> R.string.fuel_type_diesel_s10
        "Ethanol" -> R.string.fuel_type_ethanol
        "CNG" -> R.string.fuel_type_cng
        "Not defined" -> R.string.fuel_type_not_defined
        else -> R.string.fuel_type_unknown
    }
