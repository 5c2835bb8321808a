/*
 * Shapes raw typed text into Spain's four-digit, three-letter layout, uppercasing it, dropping
 * characters that don't fit the next position and adding a space once letters begin.
 */
package br.com.brarimex.vehicle.presentation.format.licenseplate.es

import br.com.brarimex.vehicle.presentation.format.licenseplate.CountryLicensePlateFormatter

/**
 * Spain features the following license plate format:
 *   1. (current) 1234 AAA (4 digits + 3 letters)
 */
object SpainLicensePlateFormatter : CountryLicensePlateFormatter {
    /**
     * The builder's current length picks the rule: lengths 0–3 accept digits and 4–6 accept
     * letters, so "1234abc" becomes "1234ABC".
     */
    override fun format(input: String): String = input.uppercase()
        .filter { it.isLetterOrDigit() }
        .take(7)
        .fold(StringBuilder()) { acc: StringBuilder, c: Char ->
            when (acc.length) {
                in 0..3 -> if (c in '0'..'9') acc.append(c)
                in 4..6 -> if (c in 'A'..'Z') acc.append(c)
                else -> Unit
            }
            acc
        }
        .toString()
        .let { plate ->
            when (plate.length <= 4) {
                true -> plate
                // For example, "1234AB" is shown as "1234 AB".
                false -> "${plate.take(4)} ${plate.drop(4)}"
            }
        }
}
