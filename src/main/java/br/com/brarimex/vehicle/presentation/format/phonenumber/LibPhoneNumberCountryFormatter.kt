package br.com.brarimex.vehicle.presentation.format.phonenumber

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.google.i18n.phonenumbers.PhoneNumberUtil

/**
 * A [CountryPhoneNumberFormatter] backed by libphonenumber, keyed by an ISO-3166
 * [regionCode].
 *
 * Only the digits of the input are fed to libphonenumber's as-you-type formatter
 * (separators are stripped and re-applied by the formatter).
 */
internal class LibPhoneNumberCountryFormatter(regionCode: String) : CountryPhoneNumberFormatter {

    private val regionCode = regionCode.uppercase()

    override fun format(input: TextFieldValue): TextFieldValue {
        // Keep only the digit characters the user typed, discarding any separators.
        val digits = input.text.filter(Char::isDigit).take(MAX_INPUT_DIGITS)
        // Returning early also keeps a cleared Brazilian field from showing a lone "(".
        if (digits.isEmpty()) return TextFieldValue("", selection = TextRange(0))

        // libphonenumber exposes an "as you type" formatter: feeding it digit by digit
        // makes it infer the number and apply the country's formatting.
        val formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(regionCode)
        var formatted = ""
        for (digit in digits) {
            formatted = formatter.inputDigit(digit)
        }

        // Brazilian numbers get the first two digits (area code) wrapped in parentheses.
        formatted = when {
            regionCode == "BR" && digits.length > 2 -> "(${digits.take(2)}) ${formatted.drop(2).trimStart()}"
            regionCode == "BR" && digits.length == 2 -> "(${digits})"
            // A single digit gets an unclosed parenthesis, so "1" becomes "(1".
            regionCode == "BR" -> "(${digits}"
            else -> formatted
        }

        // Map the cursor: count how many digits sit to the left of it (including the
        // digit just typed), then walk the formatted output until that many digits
        // have been passed.
        val cursorPosition = input.selection.end.coerceIn(0, input.text.length)
        // This is capped because digits past the 15-digit limit were dropped from the formatted
        // text.
        val digitsBeforeCursor = input.text.take(cursorPosition).count { it.isDigit() }
            .coerceAtMost(digits.length)
        var newCursorPosition = 0
        var digitsPassed = 0
        // The cursor stops right after the Nth digit, before any separator that follows it. With
        // three digits before it in "(11) 9", it lands at 6.
        while (newCursorPosition < formatted.length && digitsPassed < digitsBeforeCursor) {
            if (formatted[newCursorPosition].isDigit()) digitsPassed++
            newCursorPosition++
        }

        return TextFieldValue(formatted, selection = TextRange(newCursorPosition))
    }

    private companion object {
        // Longest number accepted, in digits (the E.164 limit).
        const val MAX_INPUT_DIGITS = 15
    }
}
