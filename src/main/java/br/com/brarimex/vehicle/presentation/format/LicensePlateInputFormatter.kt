/*
 * Reformats license-plate text in a Compose field. It picks a per-country formatter for BR, ES,
 * FR, GB or IT, with a default formatter for any other code, and runs the whole text through it.
 * It then places the cursor after as many letters and digits as stood before it originally. This
 * way separators the formatter adds or removes don't move the cursor relative to the typed
 * characters.
 */
package br.com.brarimex.vehicle.presentation.format

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import br.com.brarimex.vehicle.presentation.format.licenseplate.CountryLicensePlateFormatter
import br.com.brarimex.vehicle.presentation.format.licenseplate.DefaultLicensePlateFormatter
import br.com.brarimex.vehicle.presentation.format.licenseplate.br.BrazilLicensePlateFormatter
import br.com.brarimex.vehicle.presentation.format.licenseplate.es.SpainLicensePlateFormatter
import br.com.brarimex.vehicle.presentation.format.licenseplate.fr.FranceLicensePlateFormatter
import br.com.brarimex.vehicle.presentation.format.licenseplate.gb.UnitedKingdomLicensePlateFormatter
import br.com.brarimex.vehicle.presentation.format.licenseplate.it.ItalyLicensePlateFormatter
import java.util.Locale

object LicensePlateInputFormatter {
    private val countryFormatters: Map<String, CountryLicensePlateFormatter> = mapOf(
        "BR" to BrazilLicensePlateFormatter,
        "ES" to SpainLicensePlateFormatter,
        "FR" to FranceLicensePlateFormatter,
        "GB" to UnitedKingdomLicensePlateFormatter,
        "IT" to ItalyLicensePlateFormatter,
    )

    fun format(input: TextFieldValue, countryCode: String): TextFieldValue {
        // Uppercasing with Locale.ROOT lets "br" match "BR" without locale-specific case rules.
        val formatter = countryFormatters[countryCode.uppercase(Locale.ROOT)] ?: DefaultLicensePlateFormatter
        val formatted = formatter.format(input.text)
        val selectedOriginalIndex = input.selection.end.coerceIn(0, input.text.length)
        val originalAlphanumericsBeforeSelection = input.text
            .take(selectedOriginalIndex)
            .count(Char::isLetterOrDigit)
        val maxSelection = formatted.count(Char::isLetterOrDigit)
        // If the formatted text holds fewer letters and digits than stood before the cursor, the
        // cursor goes after the last one.
        val targetSelection = originalAlphanumericsBeforeSelection.coerceAtMost(maxSelection)
        var copiedAlphanumerics = 0
        var newSelection = 0
        // Walks forward until the target count is reached, so the cursor lands right after that
        // character. For example, a target of 4 in "ABC-1234" counts A, B, C, skips "-", counts 1
        // and stops at index 5; a target of 0 leaves the cursor at 0.
        while (newSelection < formatted.length && copiedAlphanumerics < targetSelection) {
            if (formatted[newSelection].isLetterOrDigit()) {
                copiedAlphanumerics++
            }
            newSelection++
        }
        return TextFieldValue(formatted, TextRange(newSelection))
    }
}
