/*
 * Formats money typed cash-register style: digits fill in from the right, and the last
 * fractionDigits of them form the fraction. For example, typing 1, 2, 3, 4, 5 gives "123,45".
 * formatTextFieldValue reformats a Compose field and keeps the cursor behind the same digits.
 * formatAmount renders a Double the same way, and parseInput reads the digits back into a number.
 */
package br.com.brarimex.vehicle.presentation.format

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.math.BigDecimal
import java.math.RoundingMode

object CurrencyInputFormatter {
    fun formatInput(input: String, decimalSeparator: Char, fractionDigits: Int = 2): String {
        // Zero or negative fraction digits throw IllegalArgumentException, because a separator is
        // always inserted.
        require(fractionDigits > 0)
        // Typed separators and other non-digits are dropped; the decimal position comes only from
        // how many digits there are.
        val digits = input.filter(Char::isDigit)
        if (digits.isEmpty()) return ""
        // Guarantees at least one whole digit: "5" with 2 fraction digits becomes "005" and
        // formats as "0,05".
        val padded = digits.padStart(fractionDigits + 1, '0')
        val whole = padded.dropLast(fractionDigits).trimStart('0').ifEmpty { "0" }
        val fraction = padded.takeLast(fractionDigits)
        return whole + decimalSeparator + fraction
    }

    fun formatTextFieldValue(
        input: TextFieldValue,
        decimalSeparator: Char,
        fractionDigits: Int = 2,
    ): TextFieldValue {
        val formatted = formatInput(input.text, decimalSeparator, fractionDigits)
        if (formatted.isEmpty()) return TextFieldValue("", TextRange.Zero)
        val typedDigits = input.text.count(Char::isDigit)
        // Zeros that padStart adds at the front, so they always sit before the cursor.
        val inferredMissingLeadingZeros = (fractionDigits + 1 - typedDigits).coerceAtLeast(0)
        // Zeros trimmed from the front of the whole part, such as the 0 of "0,570", no longer
        // stand before the cursor.
        val trimmedLeadingZeros = typedDigits + inferredMissingLeadingZeros - formatted.count(Char::isDigit)
        val cursor = input.selection.end.coerceIn(0, input.text.length)
        val digitsBeforeCursor = input.text.take(cursor).count(Char::isDigit) +
            inferredMissingLeadingZeros - trimmedLeadingZeros
        // Clamped because a cursor among the trimmed zeros would count below zero.
        val cursorAfter = formatted.position(digitsBeforeCursor.coerceIn(0, formatted.count(Char::isDigit)))
        return TextFieldValue(formatted, TextRange(cursorAfter))
    }

    // Index just past the given number of digits, or the length when there are fewer.
    private fun String.position(digitCount: Int): Int {
        var digits = 0
        forEachIndexed { index, char ->
            if (digits == digitCount) return index
            if (char.isDigit()) digits += 1
        }
        return length
    }

    fun formatAmount(amount: Double?, decimalSeparator: Char): String {
        if (amount == null) return ""
        // BigDecimal.valueOf uses the Double's shortest decimal text, so 12.345 becomes 1234.5 and
        // HALF_UP rounds it to 1235 cents, shown as "12,35".
        val cents = BigDecimal.valueOf(amount)
            .movePointRight(2)
            .setScale(0, RoundingMode.HALF_UP)
            .toBigInteger()
            .toString()
        return formatInput(cents, decimalSeparator)
    }

    fun parseInput(input: String, fractionDigits: Int = 2): Double? {
        require(fractionDigits > 0)
        val digits = input.filter(Char::isDigit)
        if (digits.isEmpty()) return null
        // Where the separator sits is ignored: "123,45" gives 12345 moved two places left, i.e.
        // 123.45. A digit string too long for a Double becomes infinite and yields null.
        val value = BigDecimal(digits).movePointLeft(fractionDigits).toDouble()
        return value.takeIf { it.isFinite() }
    }
}
