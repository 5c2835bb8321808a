/*
 * Turns a bank's Pix notification into a cash payment for the active car. The registry's parser
 * for that bank reads the text first, and unreadable text ends as NotRecognized before any car
 * lookup. The active car id must match a stored car; otherwise the parsed receipt comes back
 * unsaved. The payment service then stores the receipt, and a null id from that call is reported
 * as Duplicate.
 */
package br.com.brarimex.vehicle.application.service

import br.com.brarimex.vehicle.domain.repository.CarRepository
import br.com.brarimex.vehicle.domain.service.PixReceiptBankServiceRegistry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CapturePixReceiptUseCase(
    private val carRepository: CarRepository,
    private val cashPaymentService: CashPaymentService,
    private val descriptionForSender: (String) -> String,
) {
    fun execute(command: CapturePixReceiptCommand): CapturePixReceiptResult {
        val service = PixReceiptBankServiceRegistry.forBank(command.bank)
        val receipt = service.parse(command.notificationText)
            ?: return CapturePixReceiptResult.NotRecognized(command.bank)

        // The receipt can only be stored against a vehicle that still exists.
        val activeCarId = command.activeCarId
        if (activeCarId == null || carRepository.getCars().none { it.id == activeCarId }) {
            return CapturePixReceiptResult.MissingActiveVehicle(
                bank = command.bank,
                receipt = receipt,
            )
        }

        val paymentId = cashPaymentService.createCashPaymentFromNotification(
            carId = activeCarId,
            amount = receipt.amount,
            date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(command.timestamp)),
            description = descriptionForSender(receipt.senderName),
            sourceKey = command.sourceKey,
        )

        return if (paymentId == null) {
            CapturePixReceiptResult.Duplicate(
                bank = command.bank,
                receipt = receipt,
            )
        } else {
            CapturePixReceiptResult.Saved(
                bank = command.bank,
                receipt = receipt,
            )
        }
    }
}
