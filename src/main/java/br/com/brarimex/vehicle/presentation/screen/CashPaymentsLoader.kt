/*
 * Fetches all cash payments from the service when invoked.
 */
package br.com.brarimex.vehicle.presentation.screen

import br.com.brarimex.vehicle.application.service.CashPaymentService
import br.com.brarimex.vehicle.domain.model.CashPayment

internal class CashPaymentsLoader(
    private val cashPaymentService: CashPaymentService,
) {
    /**
     * Runs on the caller's dispatcher, and service errors propagate.
     */
    suspend operator fun invoke(): List<CashPayment> = cashPaymentService.listCashPayments()
}
