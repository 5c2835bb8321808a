/*
 * Shows a receipt image from a content URI string as a fixed 200dp-high preview, or a text message
 * while it loads or if it fails. produceState runs the loading off the main thread and publishes
 * one ReceiptPreviewState. The Box then draws the image when one is present, and otherwise draws
 * the state's error text. The URI is read twice: first for dimensions, then for a downsampled
 * decode.
 */
package br.com.brarimex.vehicle.presentation.component

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.ui.theme.loginMuted
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Upper bound in pixels for either side of the decoded bitmap; the sample size doubles until both
 * sides fit.
 */
private const val MAX_IMAGE_DIMENSION = 1600

@Composable
fun ReceiptPreview(
    uriString: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The initial state puts the loading string in the error field, so the Text branch shows it
    // until decoding finishes. The producer restarts whenever uriString or context changes.
    val state by produceState(
        initialValue = ReceiptPreviewState(error = context.getString(R.string.expense_receipt_loading)),
        uriString,
        context,
    ) {
        // Opening content streams and decoding bitmaps both block, so the whole load runs on the
        // IO dispatcher and only the resulting state is handed back.
        value = withContext(Dispatchers.IO) {
            try {
                val uri = Uri.parse(uriString)
                val contentResolver = context.contentResolver
                val bounds = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // Bounds-only decoding always returns null; only the dimensions in bounds are used.
                contentResolver.openInputStream(uri).use { inputStream ->
                    if (inputStream == null) throw IOException("Could not open receipt image.")
                    BitmapFactory.decodeStream(inputStream, null, bounds)
                }

                // Integer division against the bounds. For a 4000x3000 image: 4000 is over 1600,
                // 2000 is over 1600, 1000 fits, so sampleSize is 4 and the decode is about
                // 1000x750. If the bounds pass left negative sizes, the loop never runs and
                // sampleSize stays 1.
                var sampleSize = 1
                while (
                    bounds.outWidth / sampleSize > MAX_IMAGE_DIMENSION ||
                    bounds.outHeight / sampleSize > MAX_IMAGE_DIMENSION
                ) {
                    sampleSize *= 2
                }

                // A fresh stream is opened because the bounds pass already consumed the first one.
                val bitmap = contentResolver.openInputStream(uri).use { inputStream ->
                    if (inputStream == null) throw IOException("Could not decode receipt image.")
                    BitmapFactory.decodeStream(
                        inputStream,
                        null,
                        BitmapFactory.Options().apply { inSampleSize = sampleSize },
                    ) ?: throw IOException("Could not decode receipt image.")
                }
                ReceiptPreviewState(image = bitmap.asImageBitmap())
            } catch (error: IOException) {
                VehicleLogger.e("VehicleApp", "Failed to read expense receipt image", error)
                ReceiptPreviewState(error = context.getString(R.string.expense_receipt_load_failed))
            } catch (error: SecurityException) {
                VehicleLogger.e("VehicleApp", "No permission to read expense receipt image", error)
                ReceiptPreviewState(error = context.getString(R.string.expense_receipt_unavailable))
            } catch (error: IllegalArgumentException) {
                VehicleLogger.e("VehicleApp", "Invalid expense receipt image URI", error)
                ReceiptPreviewState(error = context.getString(R.string.expense_receipt_load_failed))
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(200.dp),
        contentAlignment = Alignment.Center,
    ) {
        val image = state.image
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = context.getString(R.string.expense_receipt_description),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            Text(
                text = state.error ?: "Loading receipt...",
                color = loginMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Success fills image. Loading and every handled failure leave image null and carry their message
 * in error.
 */
private data class ReceiptPreviewState(
    val image: ImageBitmap? = null,
    val error: String? = null,
)
