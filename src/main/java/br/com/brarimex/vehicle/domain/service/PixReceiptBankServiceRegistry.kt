/*
 * Maps each PixBank to its parsing service, keyed by each service's own bank property.
 */
package br.com.brarimex.vehicle.domain.service

import br.com.brarimex.vehicle.domain.model.PixBank

object PixReceiptBankServiceRegistry {
    private val services: Map<PixBank, PixReceiptBankService> = listOf(
        C6PixReceiptService,
        InterPixReceiptService,
        GenericPixReceiptService,
    ).associateBy { it.bank }

    /**
     * getValue throws NoSuchElementException for a bank with no registered service. associateBy
     * keeps the last entry, so a duplicate bank would replace an earlier one.
     */
    fun forBank(bank: PixBank): PixReceiptBankService = services.getValue(bank)
}
