/*
 * Fallback service for PixBank.OTHER that parses with PixReceiptParser's generic sender patterns
 * only, passing no bank-specific ones.
 */
package br.com.brarimex.vehicle.domain.service

import br.com.brarimex.vehicle.domain.model.PixBank
import br.com.brarimex.vehicle.domain.model.PixReceipt

object GenericPixReceiptService : PixReceiptBankService {
    override val bank: PixBank = PixBank.OTHER

    override fun parse(notificationText: String): PixReceipt? = PixReceiptParser.parse(notificationText)
}
