/*
 * Shows a form that sends a suggestion together with the name and e-mail read from the stored
 * preferences. Form state lives in saveable Compose state. Pressing the button launches a
 * coroutine in the composition's scope, which runs the service's submit on the IO dispatcher. On
 * success it speaks a voice announcement, shows a success message and clears the text. Failures
 * become error messages, and the isSubmitting flag disables the button and changes its label until
 * the attempt ends.
 */
package br.com.brarimex.vehicle.presentation.screen

import android.database.sqlite.SQLiteException

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.VehicleApplication
import br.com.brarimex.vehicle.application.service.ContactMessageService
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.infrastructure.persistence.VoiceAnnouncementCategory
import br.com.brarimex.vehicle.presentation.component.loginFieldColors
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginSurface
import br.com.brarimex.vehicle.ui.theme.loginText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The service and the preferences object are passed in by the caller, while the voice announcer is
 * looked up from the application context inside the screen.
 */
@Composable
fun SuggestionScreen(
    contactMessageService: ContactMessageService,
    vehiclePreferences: VehiclePreferences
) {
    val context = LocalContext.current
    // Keyed on context, so the announcer is fetched once per context rather than on every
    // recomposition; the cast requires the application object to be a VehicleApplication.
    val voiceAnnouncer = remember(context) {
        (context.applicationContext as VehicleApplication).voiceAnnouncementService
    }
    // These preferences are read on every recomposition, and orEmpty turns a missing value into an
    // empty field instead of null.
    val preferredName = vehiclePreferences.getName().orEmpty()
    val preferredEmail = vehiclePreferences.getEmail().orEmpty()
    // Passing the preferred value as a key makes the saved state start over with the new value
    // whenever the stored name or e-mail changes; otherwise it survives configuration changes.
    var name by rememberSaveable(preferredName) { mutableStateOf(preferredName) }
    var email by rememberSaveable(preferredEmail) { mutableStateOf(preferredEmail) }
    var suggestion by rememberSaveable { mutableStateOf("") }
    var errorMessage by rememberSaveable { mutableStateOf<String?>(null) }
    var successMessage by rememberSaveable { mutableStateOf<String?>(null) }
    var isSubmitting by rememberSaveable { mutableStateOf(false) }
    // This scope is bound to the composition, so leaving the screen cancels a submission that is
    // still running.
    val coroutineScope = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.suggestions_title),
            color = loginText,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            text = stringResource(R.string.suggestions_description),
            color = loginMuted,
            style = MaterialTheme.typography.bodyMedium
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(loginSurface, RoundedCornerShape(20.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Name and e-mail come from the saved preferences and are shown read-only
            OutlinedTextField(
                value = name,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                label = { Text(stringResource(R.string.common_name)) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = loginFieldColors(readOnly = true)
            )
            OutlinedTextField(
                value = email,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                label = { Text(stringResource(R.string.common_email)) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next
                ),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = loginFieldColors(readOnly = true)
            )
            // Editing the text clears both messages, so feedback from an earlier attempt never
            // stays next to changed input.
            OutlinedTextField(
                value = suggestion,
                onValueChange = {
                    suggestion = it
                    errorMessage = null
                    successMessage = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.suggestions_input)) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                minLines = 5,
                shape = RoundedCornerShape(14.dp),
                colors = loginFieldColors()
            )
            // Only one of the two messages is normally set at a time, because each outcome path
            // writes one and every new attempt clears both first.
            errorMessage?.let {
                Text(text = it, color = Color(0xFFB3261E), style = MaterialTheme.typography.bodySmall)
            }
            successMessage?.let {
                Text(text = it, color = loginAccent, style = MaterialTheme.typography.bodySmall)
            }
            // The flags are set synchronously before launching, so the button is disabled on the
            // very next frame and a second tap cannot start a parallel submission.
            Button(
                onClick = {
                    isSubmitting = true
                    errorMessage = null
                    successMessage = null
                    coroutineScope.launch {
                        try {
                            // The submit call runs off the main thread; when withContext returns,
                            // execution resumes on the scope's dispatcher, so the state writes
                            // below happen there.
                            withContext(Dispatchers.IO) {
                                // The fourth argument is always the fixed text "Suggestion"; name
                                // and e-mail are the read-only values, and suggestion is whatever
                                // was typed.
                                contactMessageService.submit(name, email, "Suggestion", suggestion)
                            }
                            // The announcement and the success message are reached only when
                            // submit returned without throwing.
                            voiceAnnouncer.speak(
                                context.getString(R.string.suggestions_saved_announcement),
                                VoiceAnnouncementCategory.SUGGESTION
                            )
                            successMessage = context.getString(R.string.suggestions_saved)
                            // Clearing the text here does not go through onValueChange, so the
                            // success message set just above stays visible.
                            suggestion = ""
                        } catch (exception: CancellationException) {
                            throw exception
                        } catch (_: IllegalArgumentException) {
                            // An IllegalArgumentException thrown during the attempt is treated as
                            // invalid input, so it is shown as a request for valid details and not
                            // logged.
                            errorMessage = context.getString(R.string.suggestions_valid_details)
                        } catch (exception: SQLiteException) {
                            // Database errors are logged with their exception and shown with the
                            // generic failure text.
                            VehicleLogger.e("VehicleApp", "Could not save suggestion", exception)
                            errorMessage = context.getString(R.string.suggestions_save_failed)
                        } catch (exception: Exception) {
                            // Kotlin checks catch clauses in order, so this one receives only
                            // failures that the clauses above did not match.
                            VehicleLogger.e("VehicleApp", "Unexpected suggestion submission failure", exception)
                            errorMessage = context.getString(R.string.suggestions_save_failed)
                        } finally {
                            // Runs on every outcome, including cancellation, so the button is
                            // always re-enabled after an attempt.
                            isSubmitting = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = loginAccent,
                    contentColor = Color.White
                )
            ) {
                // The label switches to the saving text for exactly as long as the button is
                // disabled, since both read the same isSubmitting flag.
                Text(
                    text = stringResource(
                        if (isSubmitting) R.string.suggestions_saving else R.string.suggestions_send
                    ),
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
