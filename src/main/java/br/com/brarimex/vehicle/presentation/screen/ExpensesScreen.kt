/*
 * Shows the expense list for the cars with a running total, and swaps the whole tab for a form
 * when adding or editing. The list loads on the IO dispatcher inside a LaunchedEffect keyed on a
 * refresh counter, so bumping that counter after a save or delete reloads it. While the `editing`
 * state is set, the tab renders only the form. The form's `onDone(saved)` clears that state and,
 * on a save, bumps the counter and calls `onExpensesChanged`. A receipt image can come from the
 * camera, written into a cache file shared through a FileProvider, or from the content picker, and
 * is kept as a URI string.
 */
package br.com.brarimex.vehicle.presentation.screen

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.VehicleApplication
import br.com.brarimex.vehicle.application.service.ExpenseService
import br.com.brarimex.vehicle.domain.model.Car
import br.com.brarimex.vehicle.domain.model.Expense
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.presentation.component.ReceiptPreview
import br.com.brarimex.vehicle.presentation.component.loginFieldColors
import br.com.brarimex.vehicle.presentation.format.CountryRegion
import br.com.brarimex.vehicle.presentation.format.CurrencyInputFormatter
import br.com.brarimex.vehicle.presentation.format.expenseCategoryLabelRes
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginSurface
import br.com.brarimex.vehicle.ui.theme.loginText
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Appended to the app's package name to form the FileProvider authority used for camera receipt
 * files.
 */
private const val RECEIPT_AUTHORITY_SUFFIX = ".receipts"

/**
 * The expenses with their total; add, edit and delete. The form's receipt photo is optional.
 */
@Composable
internal fun ExpensesTab(
    expenseService: ExpenseService,
    cars: List<Car>,
    vehiclePreferences: VehiclePreferences,
    countryCode: String,
    onExpensesChanged: () -> Unit,
) {
    // Used outside composition, in the load-error path and for currency formatting.
    val context = LocalContext.current
    // Its value is a LaunchedEffect key; each increment, for example 0 to 1 after a save, restarts
    // the effect and reloads the list.
    val refresh = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    var expenses by remember { mutableStateOf<List<Expense>>(emptyList()) }
    // The form is shown while this is non-null; the pair's second element is the expense being
    // edited, or null for a new one.
    var editing by remember { mutableStateOf<Pair<Boolean, Expense?>?>(null) }
    var expenseToDelete by remember { mutableStateOf<Expense?>(null) }
    val scope = rememberCoroutineScope()
    // Remembered per service, so a different service yields a new loader and, being an effect key,
    // a fresh load.
    val loader = remember(expenseService) { ExpensesLoader(expenseService) }
    LaunchedEffect(loader, refresh.value) {
        try {
            // The loader runs off the main thread; its result replaces the whole list.
            expenses = withContext(Dispatchers.IO) { loader() }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that leaving composition or a refresh restart is not
            // caught below and reported as a failure.
            throw exception
        } catch (exception: Exception) {
            // Any other failure is logged and shown under the add button; the previous list stays
            // as it was.
            VehicleLogger.e("VehicleApp", "Failed to load expenses", exception)
            error.value = context.getString(R.string.expense_save_failed)
        }
    }
    // Copied to a local so the null check below applies to a stable value.
    val current = editing
    if (current != null) {
        // Only a completed save reloads the list and notifies the caller; cancelling just returns
        // to the list.
        ExpenseForm(expenseService, cars, current.second, vehiclePreferences, countryCode, onDone = { saved ->
            editing = null
            if (saved) {
                refresh.value += 1
                onExpensesChanged()
            }
        })
        // Returning here keeps the list and the delete dialog out of composition while the form is
        // open.
        return
    }
    ScrollingTab {
        Text(stringResource(R.string.expense_list_title), color = loginText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.expense_list_description), color = loginMuted)
        // Sum of every listed amount in the country's currency; an empty list gives a total of
        // zero.
        Text(
            stringResource(R.string.expense_total, CountryRegion.formatCurrency(expenses.sumOf { it.amount }, context, countryCode)),
            color = loginText,
        )
        Button(
            onClick = { editing = true to null },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = loginAccent, contentColor = loginText),
        ) { Text(stringResource(R.string.expense_add)) }
        error.value?.let { Text(it, color = Color(0xFFB3261E)) }
        // The empty-state text is held back when a load error is shown, so the two do not appear
        // together.
        if (expenses.isEmpty() && error.value == null) {
            Text(stringResource(R.string.expense_empty), color = loginMuted)
        }
        expenses.forEach { expense ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = loginSurface),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(expense.carPlate, color = loginText, fontWeight = FontWeight.Bold)
                    Text(CountryRegion.formatCurrency(expense.amount, context, countryCode), color = loginText)
                    Text(stringResource(expenseCategoryLabelRes(expense.category)), color = loginMuted)
                    Text(CountryRegion.displayDate(expense.date, countryCode), color = loginMuted)
                    Text(expense.description, color = loginMuted)
                    // A preview is drawn only for a receipt URI that is both present and
                    // non-empty.
                    expense.receiptUri?.takeIf { it.isNotEmpty() }?.let { ReceiptPreview(it) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { editing = true to expense }) { Text(stringResource(R.string.common_edit)) }
                        TextButton(onClick = { expenseToDelete = expense }) { Text(stringResource(R.string.common_delete)) }
                    }
                }
            }
        }
    }
    // The confirmation dialog is shown while an expense is marked for deletion; dismissing or
    // cancelling only clears the mark.
    expenseToDelete?.let { expense ->
        AlertDialog(
            onDismissRequest = { expenseToDelete = null },
            title = { Text(stringResource(R.string.expense_delete_title)) },
            text = { Text(stringResource(R.string.expense_delete_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    expenseToDelete = null
                    scope.launch {
                        // The mark is cleared before this coroutine starts, so the dialog closes
                        // at once. The deleter is handed the refresh counter and error state, and
                        // `onExpensesChanged` runs only after its call returns. The coroutine
                        // belongs to this tab's scope and is cancelled if the tab leaves
                        // composition.
                        ExpenseDeleter(expense, expenseService, refresh, error)()
                        onExpensesChanged()
                    }
                }) { Text(stringResource(R.string.common_delete)) }
            },
            dismissButton = { TextButton(onClick = { expenseToDelete = null }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
}

/** A new file for the camera to write the receipt photo into, shared through the receipt FileProvider. */
private fun newReceiptPhotoUri(context: Context): Uri {
    // `mkdirs` does nothing when the directory already exists, so repeated calls are harmless.
    val directory = File(context.cacheDir, "receipts").apply { mkdirs() }
    // The file name carries the current time in milliseconds, so each photo gets its own file.
    val file = File(directory, "receipt_${System.currentTimeMillis()}.jpg")
    // For package `p` the authority is `p.receipts`. A FileProvider with that authority, whose
    // paths cover this cache directory, must exist, or `getUriForFile` throws.
    return FileProvider.getUriForFile(context, context.packageName + RECEIPT_AUTHORITY_SUFFIX, file)
}

/**
 * Form for a new expense (when `expense` is null) or for an existing one, prefilled from its
 * values. Each field is local state, seeded once by `remember` from the expense. Save parses the
 * amount, rejects a missing or non-positive value, then runs `saveExpenseAndAnnounce` in a
 * coroutine with `onDone(true)` as its completion callback.
 */
@Composable
private fun ExpenseForm(
    expenseService: ExpenseService,
    cars: List<Car>,
    expense: Expense?,
    vehiclePreferences: VehiclePreferences,
    countryCode: String,
    onDone: (saved: Boolean) -> Unit,
) {
    val context = LocalContext.current
    val decimalSeparator = CountryRegion.decimalSeparator(context, countryCode)
    // Assumes the application context is a `VehicleApplication`; the cast throws otherwise.
    val voiceAnnouncer = remember(context) { (context.applicationContext as VehicleApplication).voiceAnnouncementService }
    var carId by remember {
        // The car is picked in this order: the edited expense's car, then the stored active car if
        // it is still in `cars`, then the first car. If there are no cars it is null. For example,
        // an active id of 7 with no car 7 listed falls through to the first car.
        mutableStateOf(expense?.carId ?: vehiclePreferences.getActiveCarId()?.takeIf { id -> cars.any { it.id == id } } ?: cars.firstOrNull()?.id)
    }
    var carMenuExpanded by remember { mutableStateOf(false) }
    var amountInput by remember {
        // An edited amount is shown in the country's decimal format; a new expense starts with an
        // empty field.
        mutableStateOf(TextFieldValue(expense?.let { CurrencyInputFormatter.formatAmount(it.amount, decimalSeparator) }.orEmpty()))
    }
    // A new expense starts on the service's first category; `first()` throws if the category list
    // is empty.
    var category by remember { mutableStateOf(expense?.category ?: expenseService.categories.first()) }
    var categoryMenuExpanded by remember { mutableStateOf(false) }
    var dateInput by remember {
        // A new expense starts with today's date, built as yyyy-MM-dd in the US locale and then
        // turned into the country's display form, the same path a stored date takes.
        mutableStateOf(CountryRegion.displayDate(expense?.date ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), countryCode))
    }
    var description by remember { mutableStateOf(expense?.description.orEmpty()) }
    var receiptUri by remember { mutableStateOf(expense?.receiptUri.orEmpty()) }
    // The camera contract reports only success or failure, so the URI it was given is kept here to
    // know where the photo went.
    var pendingPhotoUri by remember { mutableStateOf<Uri?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isSaving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val uri = pendingPhotoUri
        // On success the receipt becomes the new photo's URI; on cancel or failure an error
        // appears and any earlier receipt is kept.
        if (taken && uri != null) receiptUri = uri.toString() else errorMessage.value = context.getString(R.string.expense_camera_failed)
    }
    // The picker returns null when the user backs out, which leaves the current receipt unchanged.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) receiptUri = uri.toString()
    }
    ScrollingTab {
        Text(
            stringResource(if (expense == null) R.string.expense_add else R.string.expense_edit),
            color = loginText,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        // The form is still shown without cars; the car stays null and only this hint is added.
        if (cars.isEmpty()) {
            Text(stringResource(R.string.expense_register_vehicle_first), color = loginMuted)
        }
        Box {
            TextButton(onClick = { carMenuExpanded = true }) {
                // Shows the selected car's plate, or the choose prompt when the car id matches no
                // listed car.
                Text(cars.firstOrNull { it.id == carId }?.placa ?: stringResource(R.string.common_choose_vehicle))
            }
            DropdownMenu(expanded = carMenuExpanded, onDismissRequest = { carMenuExpanded = false }) {
                cars.forEach { car ->
                    DropdownMenuItem(text = { Text(car.placa) }, onClick = {
                        carId = car.id
                        carMenuExpanded = false
                    })
                }
            }
        }
        OutlinedTextField(
            value = amountInput,
            onValueChange = { amountInput = CurrencyInputFormatter.formatTextFieldValue(it, decimalSeparator) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.common_amount)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            colors = loginFieldColors(),
        )
        Box {
            TextButton(onClick = { categoryMenuExpanded = true }) {
                Text(stringResource(R.string.expense_category) + ": " + stringResource(expenseCategoryLabelRes(category)))
            }
            DropdownMenu(expanded = categoryMenuExpanded, onDismissRequest = { categoryMenuExpanded = false }) {
                expenseService.categories.forEach { option ->
                    DropdownMenuItem(text = { Text(stringResource(expenseCategoryLabelRes(option))) }, onClick = {
                        category = option
                        categoryMenuExpanded = false
                    })
                }
            }
        }
        OutlinedTextField(
            value = dateInput,
            onValueChange = { dateInput = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.common_date) + " (" + CountryRegion.datePattern(countryCode) + ")") },
            singleLine = true,
            colors = loginFieldColors(),
        )
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.common_description)) },
            colors = loginFieldColors(),
        )
        Text(stringResource(R.string.expense_receipt_optional), color = loginMuted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each tap creates a new file URI and stores it before launching the camera, so the
            // result callback knows which file was written.
            TextButton(onClick = {
                val uri = newReceiptPhotoUri(context)
                pendingPhotoUri = uri
                takePhoto.launch(uri)
            }) { Text(stringResource(R.string.expense_take_photo)) }
            TextButton(onClick = { pickImage.launch("image/*") }) { Text(stringResource(R.string.expense_choose_image)) }
            if (receiptUri.isNotEmpty()) {
                // Removing only clears the URI string; the image file itself is not touched here.
                TextButton(onClick = { receiptUri = "" }) { Text(stringResource(R.string.expense_remove_image)) }
            }
        }
        if (receiptUri.isNotEmpty()) ReceiptPreview(receiptUri)
        errorMessage.value?.let { Text(it, color = Color(0xFFB3261E)) }
        // Nothing is saved unless the amount parses and is above zero; for example, an input that
        // parses to 0.0 shows the amount error.
        Button(
            onClick = {
                val amount = CurrencyInputFormatter.parseInput(amountInput.text)
                if (amount == null || amount <= 0.0) {
                    errorMessage.value = context.getString(R.string.expense_valid_amount)
                } else {
                    // Setting this before launching disables Save and Cancel, so a second tap
                    // cannot start another save while one runs.
                    isSaving.value = true
                    errorMessage.value = null
                    scope.launch {
                        // The save routine receives the error and saving-state holders.
                        // `onDone(true)` is passed as its callback, so the tab reloads only when
                        // that callback runs.
                        saveExpenseAndAnnounce(
                            expense, expenseService, carId, amount, category, dateInput, countryCode, description,
                            receiptUri, context, voiceAnnouncer, { onDone(true) }, errorMessage, isSaving,
                        )
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSaving.value,
            colors = ButtonDefaults.buttonColors(containerColor = loginAccent, contentColor = loginText),
        ) { Text(stringResource(if (expense == null) R.string.expense_save else R.string.expense_update)) }
        // Cancel reports no save, so the tab closes the form without reloading.
        TextButton(onClick = { onDone(false) }, enabled = !isSaving.value) { Text(stringResource(R.string.common_cancel)) }
    }
}
