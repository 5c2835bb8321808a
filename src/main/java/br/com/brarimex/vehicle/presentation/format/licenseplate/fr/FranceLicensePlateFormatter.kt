/*
 * Shapes raw typed text into France's letters, digits, letters layout, uppercasing it, dropping
 * characters that don't fit the next position and adding dashes as groups fill.
 */
package br.com.brarimex.vehicle.presentation.format.licenseplate.fr

import br.com.brarimex.vehicle.presentation.format.licenseplate.CountryLicensePlateFormatter

/**
 * France features the following license plate format:
 *   1. (current) AB-123-CD (2 letters + 3 digits + 2 letters)
 */
object FranceLicensePlateFormatter : CountryLicensePlateFormatter {
    /**
     * The builder's length picks the allowed kind: 0–1 and 5–6 accept letters, 2–4 accept digits,
     * so "ab123cd" becomes "AB123CD" before dashes.
     */
    override fun format(input: String): String = input.uppercase()
        .filter { it.isLetterOrDigit() }
        .take(7)
        .fold(StringBuilder()) { acc: StringBuilder, c: Char ->
            when (acc.length) {
                in 0..1,
                in 5..6, -> if (c in 'A'..'Z') acc.append(c)
                in 2..4 -> if (c in '0'..'9') acc.append(c)
                else -> Unit
            }
            acc
        }
        .toString()
        .let { plate ->
            when {
                plate.length <= 2 -> plate
                // The middle group is still open, so only one dash is added: "AB12" becomes
                // "AB-12".
                plate.length <= 5 -> "${plate.take(2)}-${plate.drop(2)}"
                else -> "${plate.take(2)}-${plate.substring(2, 5)}-${plate.drop(5)}"
            }
        }
}
