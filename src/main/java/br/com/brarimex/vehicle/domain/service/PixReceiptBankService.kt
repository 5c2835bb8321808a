/*
 * Common shape of a per-bank parser: the PixBank it handles, and a parse that turns notification
 * text into a PixReceipt or null.
 */
package br.com.brarimex.vehicle.domain.service

import br.com.brarimex.vehicle.domain.model.PixBank
import br.com.brarimex.vehicle.domain.model.PixReceipt

interface PixReceiptBankService {
    val bank: PixBank

    fun parse(notificationText: String): PixReceipt?
}
