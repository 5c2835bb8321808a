/*
 * Shapes raw typed text into the UK two-letter, two-digit, three-letter layout, uppercasing it,
 * dropping characters that don't fit the next position and spacing after the digits.
 */
package br.com.brarimex.vehicle.presentation.format.licenseplate.gb

import br.com.brarimex.vehicle.presentation.format.licenseplate.CountryLicensePlateFormatter

/**
 * The United Kingdom features the following license plate format:
 *   1. (current) AB12 ABC (2 letters + 2 digits + 3 letters).
 */
object UnitedKingdomLicensePlateFormatter : CountryLicensePlateFormatter {
    /**
     * The builder's length picks the allowed kind: 0–1 and 4–6 accept letters, 2–3 accept digits,
     * so "ab12cde" gives "AB12CDE".
     */
    override fun format(input: String): String = input.uppercase()
        .filter { it.isLetterOrDigit() }
        .take(7)
        .fold(StringBuilder()) { acc: StringBuilder, c: Char ->
            when (acc.length) {
                in 0..1,
                in 4..6, -> if (c in 'A'..'Z') acc.append(c)
                in 2..3 -> if (c in '0'..'9') acc.append(c)
                else -> Unit
            }
            acc
        }
        .toString()
        .let { plate ->
            when (plate.length <= 4) {
                true -> plate
                // The space follows the fourth character, so "AB12C" becomes "AB12 C".
                false -> "${plate.take(4)} ${plate.drop(4)}"
            }
        }
}
