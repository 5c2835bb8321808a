/*
 * Reports how a Pix capture ended. Every outcome carries the bank, and all except NotRecognized
 * also carry the parsed receipt.
 */
package br.com.brarimex.vehicle.application.service

import br.com.brarimex.vehicle.domain.model.PixBank
import br.com.brarimex.vehicle.domain.model.PixReceipt

sealed interface CapturePixReceiptResult {
    val bank: PixBank

    data class Saved(
        override val bank: PixBank,
        val receipt: PixReceipt,
    ) : CapturePixReceiptResult

    data class Duplicate(
        override val bank: PixBank,
        val receipt: PixReceipt,
    ) : CapturePixReceiptResult

    /**
     * The text parsed, but no existing car was active, so nothing was stored.
     */
    data class MissingActiveVehicle(
        override val bank: PixBank,
        val receipt: PixReceipt,
    ) : CapturePixReceiptResult

    data class NotRecognized(
        override val bank: PixBank,
    ) : CapturePixReceiptResult
}
