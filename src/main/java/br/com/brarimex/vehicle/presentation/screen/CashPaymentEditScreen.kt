/*
 * Shows a form for recording a cash payment against one of the user's cars, with a car picker, an
 * amount, a date and a description, all shaped by the region given in countryCode. Pressing Save
 * checks the amount and car, then writes the payment through CashPaymentService on the IO
 * dispatcher, speaks an announcement and calls onSaved. One nullable error string serves the whole
 * form: failed validation and failed saves set it, and any field edit clears it. While isSaving is
 * true, Save and Cancel are disabled.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.VehicleApplication
import br.com.brarimex.vehicle.application.service.CashPaymentService
import br.com.brarimex.vehicle.domain.model.Car
import br.com.brarimex.vehicle.infrastructure.audio.CashPaymentAnnouncement
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.infrastructure.persistence.VoiceAnnouncementCategory
import br.com.brarimex.vehicle.presentation.component.loginFieldColors
import br.com.brarimex.vehicle.presentation.format.CountryRegion
import br.com.brarimex.vehicle.presentation.format.CurrencyInputFormatter
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onRegisterCar is only reachable when cars is empty. onSaved runs after both the save and the
 * voice announcement have completed. countryCode drives the decimal separator, the currency label,
 * the date pattern and the conversion of the date to ISO form.
 */
@Composable
fun CashPaymentEditScreen(
    cars: List<Car>,
    cashPaymentService: CashPaymentService,
    vehiclePreferences: VehiclePreferences,
    countryCode: String,
    onSaved: () -> Unit,
    onCancel: () -> Unit,
    onRegisterCar: () -> Unit,
) {
    val context = LocalContext.current
    // This is recomputed on every recomposition and passed to the formatter, so typed amounts use
    // the region's separator.
    val decimalSeparator = CountryRegion.decimalSeparator(context, countryCode)
    // This cast requires the application class to be VehicleApplication; any other class throws
    // ClassCastException.
    val voiceAnnouncementService = remember(context) {
        (context.applicationContext as VehicleApplication).voiceAnnouncementService
    }
    val scope = rememberCoroutineScope()
    // The date is computed once and has no keys, so a screen left open past midnight keeps the
    // earlier day. Locale.US keeps the digits ASCII before the date is reformatted for display.
    val today = remember {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    }
    // The initial car is the stored active id if that car is still in cars, otherwise the first
    // car, otherwise null. For example, if the stored id was deleted, the first car's id is used.
    // The initializer runs only on first composition, so later changes to cars do not reseed this
    // value.
    var carId by rememberSaveable {
        val stored = vehiclePreferences.getActiveCarId()
        mutableStateOf(
            when {
                stored != null && cars.any { it.id == stored } -> stored
                else -> cars.firstOrNull()?.id
            },
        )
    }
    // Plain remember is used here, so the menu is closed again after recreation.
    var carMenuExpanded by remember { mutableStateOf(false) }
    // TextFieldValue.Saver keeps both the text and the selection, which lets the formatter's
    // cursor placement survive recreation.
    var amountInput by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(""))
    }
    // This is keyed on countryCode. Changing the region discards any edited date and resets it to
    // today in the new display format.
    var pagamentoData by rememberSaveable(countryCode) {
        mutableStateOf(CountryRegion.displayDate(today, countryCode))
    }
    var descricao by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    var isSaving by rememberSaveable { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            text = stringResource(R.string.cash_payment_add),
            color = loginText,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )

        // With no cars, only a prompt is shown here, but the fields below still render. Save stays
        // disabled because carId is null.
        if (cars.isEmpty()) {
            Text(
                text = stringResource(R.string.cash_payment_add_vehicle_first),
                color = loginMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Button(
                onClick = onRegisterCar,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = loginAccent),
            ) {
                Text(stringResource(R.string.common_add_vehicle))
            }
        } else {
            Box(contentAlignment = Alignment.TopStart) {
                TextButton(
                    onClick = { carMenuExpanded = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // If carId matches no car, the generic select-vehicle text is shown instead of
                    // a plate.
                    Text(
                        text = (cars.find { it.id == carId }?.placa
                            ?: stringResource(R.string.common_select_vehicle)),
                        modifier = Modifier.fillMaxWidth(),
                        color = loginAccent,
                    )
                }
                DropdownMenu(
                    expanded = carMenuExpanded,
                    onDismissRequest = { carMenuExpanded = false },
                ) {
                    // Picking a car also stores it as the active car, so the next time the screen
                    // opens it starts from this choice.
                    cars.forEach { car ->
                        DropdownMenuItem(
                            text = { Text(car.placa) },
                            onClick = {
                                carId = car.id
                                vehiclePreferences.setActiveCarId(car.id)
                                carMenuExpanded = false
                            },
                        )
                    }
                }
            }
        }

        // Every keystroke is rewritten by the formatter, which may change both the text and the
        // cursor position for the region's separator.
        OutlinedTextField(
            value = amountInput,
            onValueChange = {
                amountInput = CurrencyInputFormatter.formatTextFieldValue(it, decimalSeparator)
                error = null
            },
            label = {
                Text(
                    text = stringResource(
                        R.string.cash_payment_amount,
                        CountryRegion.currencyCode(countryCode),
                    ),
                )
            },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = loginFieldColors(),
        )

        // Input is cut to 10 characters but not checked here. It is only converted through
        // toIsoDate when Save runs.
        OutlinedTextField(
            value = pagamentoData,
            onValueChange = {
                pagamentoData = it.take(10)
                error = null
            },
            label = {
                Text(
                    text = stringResource(
                        R.string.cash_payment_date,
                        CountryRegion.datePattern(countryCode),
                    ),
                )
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = loginFieldColors(),
        )

        OutlinedTextField(
            value = descricao,
            onValueChange = {
                descricao = it
                error = null
            },
            label = { Text(stringResource(R.string.common_description)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = loginFieldColors(),
        )

        // The message appears below the fields, in a fixed red colour rather than a theme colour.
        error?.let {
            Text(
                text = it,
                color = Color(0xFFB3261E),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Validation runs synchronously. The save itself only starts when both an amount and a car
        // are present.
        Button(
            onClick = {
                val amount = CurrencyInputFormatter.parseInput(amountInput.text)
                val selectedCarId = carId
                if (amount == null || selectedCarId == null) {
                    error = context.getString(R.string.cash_payment_invalid)
                    return@Button
                }
                isSaving = true
                error = null
                scope.launch {
                    try {
                        // Only the service call runs on IO. The code after this block resumes on
                        // the scope's dispatcher.
                        withContext(Dispatchers.IO) {
                            cashPaymentService.createCashPayment(
                                carId = selectedCarId,
                                amount = amount,
                                date = CountryRegion.toIsoDate(pagamentoData, countryCode),
                                description = descricao,
                            )
                        }
                        // The announcement is made only after the save returns, and its message is
                        // built from the description and the parsed amount.
                        voiceAnnouncementService.speakInBrazilianPortuguese(
                            CashPaymentAnnouncement.message(descricao, amount),
                            VoiceAnnouncementCategory.CASH_PAYMENT,
                        )
                        onSaved()
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: IllegalArgumentException) {
                        error = context.getString(R.string.cash_payment_invalid)
                    } catch (_: Exception) {
                        error = context.getString(R.string.cash_payment_save_failed)
                    } finally {
                        // This runs on every outcome, so the buttons are re-enabled after success,
                        // failure or cancellation.
                        isSaving = false
                    }
                }
            },
            enabled = !isSaving && carId != null,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = loginAccent),
        ) {
            Text(stringResource(R.string.common_save))
        }

        // Cancel is disabled during a save but does not itself stop the running coroutine.
        TextButton(
            onClick = onCancel,
            enabled = !isSaving,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.common_cancel))
        }
    }
}
