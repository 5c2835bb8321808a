/*
 * Adapts shown values to an ISO country code. It builds a locale that keeps the app's language but
 * uses the country as the region. It converts between metric values and miles, US gallons, mph or
 * mpg, and gives the matching unit labels. It also picks a currency, with USD as the fallback,
 * formats numbers and money, and converts dates between yyyy-MM-dd and the country's pattern. Each
 * function works only from its arguments and the app configuration; the only stored state is the
 * code list, built once.
 */
package br.com.brarimex.vehicle.presentation.format

import android.content.Context
import androidx.core.os.ConfigurationCompat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale

object CountryRegion {
    /**
     * Miles per kilometer: 100 km × 0.6213711922 ≈ 62.14 mi. Distance, speed and the inverse in
     * distanceToKm all use this value.
     */
    private const val KilometersToMiles = 0.6213711922
    /**
     * Liters in one US gallon; volume conversions divide or multiply by it through gallonsPerUnit.
     */
    private const val LitersToUsGallons = 3.785411784
    private const val LitersToImperialGallons = 4.54609
    /**
     * Multipliers from km/L to miles per gallon: 10 km/L gives about 23.52 mpg for US gallons or
     * 28.25 mpg for imperial gallons (GB).
     */
    private const val KilometersPerLiterToMpgUs = 2.352145833
    private const val KilometersPerLiterToMpgUk = 2.824809363

    /**
     * Two-letter ISO 3166 codes, sorted once when the object is first used.
     */
    val countryCodes: List<String> = Locale.getISOCountries().sorted()

    /**
     * Combines the app's current language with the given region, so a Portuguese-language app
     * showing US values formats with a pt-US locale. The number, currency and separator lookups
     * below all go through this locale.
     */
    fun locale(
        context: Context,
        countryCode: String,
    ): Locale = Locale.Builder()
        .setLanguage(appLocale(context).language)
        .setRegion(countryCode)
        .build()

    /**
     * Country name in the app's language followed by the code, e.g. "Brazil (BR)" when the app is
     * in English.
     */
    fun countryName(
        context: Context,
        countryCode: String,
    ): String =
        "${Locale.Builder().setRegion(countryCode).build().getDisplayCountry(appLocale(context))} ($countryCode)"

    /**
     * Exact, case-sensitive match: only "US" and "GB" get miles, mph and mpg, so "us" stays
     * metric.
     */
    fun isImperial(countryCode: String): Boolean = countryCode == "US" || countryCode == "GB"

    fun distanceFromKm(kilometers: Double, countryCode: String): Double =
        if (isImperial(countryCode)) {
            kilometers * KilometersToMiles
        } else {
            kilometers
        }

    fun distanceFromKm(kilometers: Long, countryCode: String): Double = distanceFromKm(kilometers.toDouble(), countryCode)

    fun distanceToKm(distance: Long, countryCode: String): Double = distanceToKm(distance.toDouble(), countryCode)

    /**
     * Inverse of distanceFromKm: 62.137 mi / 0.6213711922 ≈ 100 km.
     */
    fun distanceToKm(distance: Double, countryCode: String): Double =
        if (isImperial(countryCode)) {
            distance / KilometersToMiles
        } else {
            distance
        }

    /**
     * Only "US" converts, to US gallons: 37.854 L / 3.785411784 ≈ 10 gal. GB and every other code
     * keep liters, which matches volumeUnit.
     */
    fun volumeFromLiters(liters: Double, countryCode: String): Double =
        if (countryCode == "US") {
            liters / gallonsPerUnit(countryCode)
        } else {
            liters
        }

    fun volumeToLiters(volume: Double, countryCode: String): Double =
        if (countryCode == "US") {
            volume * gallonsPerUnit(countryCode)
        } else {
            volume
        }

    fun speedFromKmh(kmh: Double, countryCode: String): Double =
        if (isImperial(countryCode)) {
            kmh * KilometersToMiles
        } else {
            kmh
        }

    /**
     * Keyed on the unit label, not the country. Only the exact string "mph" converts; any other
     * label passes km/h through unchanged.
     */
    fun speedFromKmhForUnit(kmh: Double, speedUnit: String): Double =
        if (speedUnit == "mph") {
            kmh * KilometersToMiles
        } else {
            kmh
        }

    fun consumptionFromKmPerLiter(kmPerLiter: Double, countryCode: String): Double =
        if (isImperial(countryCode)) {
            kmPerLiter * if (countryCode == "GB") KilometersPerLiterToMpgUk else KilometersPerLiterToMpgUs
        } else {
            kmPerLiter
        }

    fun distanceUnit(countryCode: String): String =
        if (isImperial(countryCode)) "mi" else "km"

    fun volumeUnit(countryCode: String): String = if (countryCode == "US") "gal" else "L"

    fun speedUnit(countryCode: String): String = if (isImperial(countryCode)) "mph" else "km/h"

    fun consumptionUnit(countryCode: String): String = if (isImperial(countryCode)) "mpg" else "km/L"

    fun currencyCode(countryCode: String): String = currency(countryCode).currencyCode

    fun decimalSeparator(context: Context, countryCode: String): Char {
        return DecimalFormatSymbols.getInstance(locale(context, countryCode)).decimalSeparator
    }

    fun currencyLabel(
        context: Context,
        countryCode: String,
    ): String = currency(countryCode).getSymbol(locale(context, countryCode))

    /**
     * Uses a fixed number of decimals with the region's grouping and separator, e.g. 1234.5 under
     * pt-BR gives "1.234,50".
     */
    fun formatNumber(
        value: Double,
        context: Context,
        countryCode: String,
        decimals: Int = 2,
    ): String =
        NumberFormat.getNumberInstance(locale(context, countryCode)).apply {
            minimumFractionDigits = decimals
            maximumFractionDigits = decimals
        }.format(value)

    fun formatCurrency(
        value: Double,
        context: Context,
        countryCode: String,
    ): String {
        val currency = currency(countryCode)
        return NumberFormat.getCurrencyInstance(locale(context, countryCode)).apply {
            this.currency = currency
            // Pseudo-currencies report -1 default fraction digits, and clamping to 0 keeps the
            // setters valid. JPY reports 0, so yen amounts show no decimals.
            minimumFractionDigits = currency.defaultFractionDigits.coerceAtLeast(0)
            maximumFractionDigits = currency.defaultFractionDigits.coerceAtLeast(0)
        }.format(value)
    }

    /**
     * Month first for US, year first for JP, day first everywhere else; withTime appends a 24-hour
     * time.
     */
    fun datePattern(countryCode: String, withTime: Boolean = false): String {
        val pattern = when (countryCode) {
            "US" -> "MM/dd/yyyy"
            "JP" -> "yyyy/MM/dd"
            else -> "dd/MM/yyyy"
        }
        return if (withTime) "$pattern HH:mm" else pattern
    }

    /**
     * Turns stored yyyy-MM-dd text (plus HH:mm when withTime is set) into the country's pattern;
     * toIsoDate reverses it. Text that doesn't fit the expected input pattern comes back
     * unchanged.
     */
    fun displayDate(
        isoDate: String,
        countryCode: String,
        withTime: Boolean = false,
    ): String = convertDateFormat(
        value = isoDate,
        inputPattern = if (withTime) "yyyy-MM-dd HH:mm" else "yyyy-MM-dd",
        outputPattern = datePattern(countryCode, withTime),
    )

    fun toIsoDate(
        displayDate: String,
        countryCode: String,
        withTime: Boolean = false,
    ): String = convertDateFormat(
        value = displayDate,
        inputPattern = datePattern(countryCode, withTime),
        outputPattern = if (withTime) "yyyy-MM-dd HH:mm" else "yyyy-MM-dd",
    )

    private fun convertDateFormat(
        value: String,
        inputPattern: String,
        outputPattern: String,
    ): String {
        // Locale.US keeps the parsed and printed digits independent of the device language.
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        val inputFormat = SimpleDateFormat(inputPattern, Locale.US).apply {
            isLenient = false
        }
        val position = ParsePosition(0)
        val date: Date? = inputFormat.parse(value, position)
        // The ParsePosition form returns null instead of throwing and stops before trailing text.
        // So a failed parse, or leftover characters such as a time after a date-only pattern,
        // returns the input as is.
        if (date == null || position.index != value.length) return value
        return SimpleDateFormat(outputPattern, Locale.US).format(date)
    }

    private fun gallonsPerUnit(countryCode: String): Double =
        if (countryCode == "GB") LitersToImperialGallons else LitersToUsGallons

    /**
     * First locale of the app's configuration, or the JVM default when that list is empty.
     */
    private fun appLocale(context: Context): Locale =
        ConfigurationCompat.getLocales(context.resources.configuration).get(0)
            ?: Locale.getDefault()

    // Regions without a currency of their own fall back to USD.
    private fun currency(countryCode: String): Currency = try {
        Currency.getInstance(Locale.Builder().setRegion(countryCode).build())
            ?: Currency.getInstance("USD")
    } catch (e: IllegalArgumentException) {
        // Currency.getInstance throws IllegalArgumentException for a country it doesn't support,
        // and that case also yields USD.
        Currency.getInstance("USD")
    }
}
