/*
 * Contract for per-country formatters turning raw plate input into display text.
 */
package br.com.brarimex.vehicle.presentation.format.licenseplate

interface CountryLicensePlateFormatter {

    fun format(input: String): String
}
