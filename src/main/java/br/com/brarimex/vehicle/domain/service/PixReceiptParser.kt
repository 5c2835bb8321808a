/*
 * Turns a Pix notification's text into a PixReceipt holding the sender name and amount, or returns
 * null. parse first requires incoming wording with no outgoing wording, then reads the first R$
 * amount in Brazilian format. It then tries the caller's bank patterns before the generic ones and
 * keeps the first capture that survives normalizeName. Any step that finds nothing returns null.
 */
package br.com.brarimex.vehicle.domain.service

import br.com.brarimex.vehicle.domain.model.PixReceipt

import java.math.BigDecimal

import kotlin.text.Regex
import kotlin.text.RegexOption

object PixReceiptParser {
    private val incomingPix = Regex(
        """\b(?:pix\s+recebid[oa]|recebeu\s+(?:um\s+)?pix|recebimento\s+(?:de\s+)?pix|transferência\s+recebida|received\s+(?:a\s+)?pix|pix\s+received)\b""",
        RegexOption.IGNORE_CASE,
    )
    private val outgoingPix = Regex(
        """\b(?:pix\s+enviad[oa]|transferência\s+enviada|você\s+enviou\s+(?:um\s+)?pix|you\s+sent\s+(?:a\s+)?pix)\b""",
        RegexOption.IGNORE_CASE,
    )
    private val amountPattern = Regex(
        """R\$\s*([0-9]+(?:\.[0-9]{3})*),([0-9]{2})""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Each pattern puts the sender in group 1. The lazy captures end at a comma, period or
     * semicolon, at a value or R$ keyword, or at the end of the text. The last pattern uses (?m)
     * to take a name at a line start before "enviou" or "sent".
     */
    private val genericNamePatterns = listOf(
        Regex(
            """(?:pix\s+recebid[oa]\s+de|recebeu\s+(?:um\s+)?pix\s+de|recebimento\s+(?:de\s+)?pix\s+de|transferência\s+recebida\s+de)\s+(.+?)(?=,|[.;]|\s+(?:no\s+valor|valor|r\$|enviou|via\s+pix)\b|$)""",
            RegexOption.IGNORE_CASE,
        ),
        Regex(
            """R\$\s*[0-9]+(?:\.[0-9]{3})*,[0-9]{2}\s+(?:de|por|from)\s+(.+?)(?=,|[.;]|\s+(?:via\s+pix|no\s+valor|valor|r\$)\b|$)""",
            RegexOption.IGNORE_CASE,
        ),
        Regex(
            """(?:nome|pagador|remetente)\s*[:\-]\s*(.+?)(?=,|[.;]|\s+(?:valor|r\$)\b|$)""",
            RegexOption.IGNORE_CASE,
        ),
        Regex(
            """(?m)^([\p{L}\p{M}][\p{L}\p{M}'’ .-]{1,79}?)\s+(?:enviou|sent)\b""",
            RegexOption.IGNORE_CASE,
        ),
    )
    /**
     * A name starts with a letter, followed by letters, marks, apostrophes, spaces, dots or
     * hyphens, up to 80 characters in all.
     */
    private val validName = Regex("""[\p{L}\p{M}][\p{L}\p{M}'’ .-]{0,79}""")

    fun parse(notificationText: String, bankNamePatterns: List<Regex> = emptyList()): PixReceipt? {
        // Text with both incoming and outgoing phrases is rejected, so an ambiguous notification
        // produces no receipt.
        if (!incomingPix.containsMatchIn(notificationText) || outgoingPix.containsMatchIn(notificationText)) return null

        // Thousands dots are dropped and the comma becomes a decimal point: "R$ 1.234,56" gives
        // groups "1.234" and "56", then 1234.56. Only the first R$ match in the text is used.
        val amount = amountPattern.find(notificationText)
            ?.let { match -> BigDecimal("${match.groupValues[1].replace(".", "")}.${match.groupValues[2]}").toDouble() }
            ?: return null
        // The pattern cannot produce a minus sign, so this check mainly discards zero amounts such
        // as "R$ 0,00".
        if (!amount.isFinite() || amount <= 0.0) return null

        // Only the first match of each pattern is tried. A capture rejected by normalizeName does
        // not end the search; the next pattern gets its turn.
        val senderName = (bankNamePatterns + genericNamePatterns)
            .firstNotNullOfOrNull { pattern -> pattern.find(notificationText)?.groupValues?.getOrNull(1)?.normalizeName() }
            ?: return null

        return PixReceipt(senderName = senderName, amount = amount)
    }

    /**
     * Collapses whitespace, strips edge punctuation, and removes a leading run of six or more
     * digits or masked characters. The result must be 2 to 80 characters long, match validName,
     * and not contain pix, valor or saldo as whole words; otherwise it becomes null.
     */
    private fun String.normalizeName(): String? =
        trim()
            .replace(Regex("""\s+"""), " ")
            .trim('.', ',', ';', ':')
            .replace(Regex("""^(?:\d{6,14}|[\d*Xx./-]{6,})\s+"""), "")
            .takeIf { normalized -> normalized.length in 2..80 && validName.matches(normalized) && !normalized.contains(Regex("""\b(?:pix|valor|saldo)\b""", RegexOption.IGNORE_CASE)) }
}
