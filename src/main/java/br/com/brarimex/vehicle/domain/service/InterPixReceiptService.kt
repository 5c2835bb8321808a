/*
 * Pix receipt parser for PixBank.INTER that hands PixReceiptParser one bank-specific sender
 * pattern, tried before the generic ones.
 */
package br.com.brarimex.vehicle.domain.service

import br.com.brarimex.vehicle.domain.model.PixBank
import br.com.brarimex.vehicle.domain.model.PixReceipt

import kotlin.text.Regex
import kotlin.text.RegexOption

object InterPixReceiptService : PixReceiptBankService {
    override val bank: PixBank = PixBank.INTER

    /**
     * Matches a line where a name, optionally after a masked number of six or more digits,
     * asterisks, X, dots, slashes or dashes, precedes "te enviou pix" or "te enviou um pix".
     * Because of (?m), ^ matches at each line start, and the lazy capture spans 2 to 80
     * characters.
     */
    private val senderPatterns = listOf(
        Regex(
            """(?m)^\s*(?:[\d*Xx./-]{6,}\s+)?([\p{L}\p{M}][\p{L}\p{M}'’ .-]{1,79}?)\s+te\s+enviou\s+(?:um\s+)?pix\b""",
            RegexOption.IGNORE_CASE,
        ),
    )

    override fun parse(notificationText: String): PixReceipt? =
        PixReceiptParser.parse(notificationText, senderPatterns)
}
