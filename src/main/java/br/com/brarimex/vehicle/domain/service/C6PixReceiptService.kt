/*
 * Pix receipt parser for PixBank.C6 that hands PixReceiptParser one bank-specific sender pattern,
 * tried before the generic ones.
 */
package br.com.brarimex.vehicle.domain.service

import br.com.brarimex.vehicle.domain.model.PixBank
import br.com.brarimex.vehicle.domain.model.PixReceipt

import kotlin.text.Regex
import kotlin.text.RegexOption

object C6PixReceiptService : PixReceiptBankService {
    override val bank: PixBank = PixBank.C6

    /**
     * Captures the text after an amount such as R$ 1.234,56, a comma and "de", ending before a
     * comma that leads into a CNPJ, a CPF or "em" plus a digit, or at the end of the text.
     */
    private val senderPatterns = listOf(
        Regex(
            """R\$\s*[0-9]+(?:\.[0-9]{3})*,[0-9]{2}\s*,\s*de\s+(.+?)(?=,\s*(?:c\.?n\.?p\.?j\.?|c\.?p\.?f\.?|em\s+\d)|$)""",
            RegexOption.IGNORE_CASE,
        ),
    )

    override fun parse(notificationText: String): PixReceipt? =
        PixReceiptParser.parse(notificationText, senderPatterns)
}
