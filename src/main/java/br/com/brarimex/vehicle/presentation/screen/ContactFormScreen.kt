/*
 * Renders a contact form whose name and e-mail come read-only from saved preferences and whose
 * subject and message the user types. The submit lambda sends all four values through
 * ContactMessageService on the IO dispatcher. On success it speaks an announcement, shows a
 * success text and clears subject and message; on failure it maps the exception type to an error
 * text. All form state lives in rememberSaveable, and isSubmitting disables the button while a
 * submission is running.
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import br.com.brarimex.vehicle.infrastructure.audio.VoiceAnnouncementService
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.infrastructure.persistence.VoiceAnnouncementCategory
import br.com.brarimex.vehicle.presentation.component.loginFieldColors
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginSurface
import br.com.brarimex.vehicle.ui.theme.loginText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Takes the service that stores the message and the preferences that supply the sender's name and
 * e-mail.
 */
@Composable
fun ContactFormScreen(
    contactMessageService: ContactMessageService,
    vehiclePreferences: VehiclePreferences,
) {
    val context = LocalContext.current
    // Keyed on context, so the announcer is looked up once per context. The cast throws
    // ClassCastException if the application object is not a VehicleApplication.
    val voiceAnnouncer: VoiceAnnouncementService = remember(context) {
        (context.applicationContext as VehicleApplication).voiceAnnouncementService
    }
    // Read again on every recomposition; orEmpty turns a missing stored value into an empty field
    // instead of null.
    val preferredName = vehiclePreferences.getName().orEmpty()
    val preferredEmail = vehiclePreferences.getEmail().orEmpty()
    // Keying on the preferred value resets the saved state whenever the stored name changes, so
    // the read-only field always mirrors the preference.
    var name by rememberSaveable(preferredName) { mutableStateOf(preferredName) }
    var email by rememberSaveable(preferredEmail) { mutableStateOf(preferredEmail) }
    // Subject and message start empty and are cleared again after each successful submission.
    var subject by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }
    var errorMessage by rememberSaveable { mutableStateOf<String?>(null) }
    var successMessage by rememberSaveable { mutableStateOf<String?>(null) }
    var isSubmitting by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // isSubmitting and both banners are set synchronously, before the coroutine starts, so the
    // button disables and old feedback disappears on the next frame. The field values are read
    // when submit runs, not when the lambda is created.
    val submitContactForm: () -> Unit = {
        isSubmitting = true
        errorMessage = null
        successMessage = null
        scope.launch {
            try {
                // The service call runs off the main thread, and a SQLiteException is caught
                // below. Afterwards the code resumes on the scope's dispatcher, so the state
                // writes below happen there.
                withContext(Dispatchers.IO) {
                    contactMessageService.submit(
                        name,
                        email,
                        subject,
                        message,
                    )
                }
                // Reached only if submit returned without throwing, so the announcement and
                // success text never follow a failed save.
                voiceAnnouncer.speak(
                    context.getString(R.string.contact_saved_announcement),
                    VoiceAnnouncementCategory.CONTACT,
                )
                successMessage = context.getString(R.string.contact_saved)
                // Only the typed fields are cleared; name and e-mail stay because they come from
                // preferences.
                subject = ""
                message = ""
            } catch (cancellation: CancellationException) {
                // Rethrown so that cancelling the scope, for example when the screen leaves
                // composition, is not swallowed by the generic Exception branch below; the finally
                // block still runs.
                throw cancellation
            } catch (_: IllegalArgumentException) {
                // An IllegalArgumentException from submit is treated as invalid input and shown as
                // a validation message without logging.
                errorMessage = context.getString(R.string.contact_valid_details)
            } catch (exception: SQLiteException) {
                // This branch has to stay before the Exception catch, or database failures would
                // be logged under the generic message instead of this one.
                VehicleLogger.e("VehicleApp", "Could not save contact form submission", exception)
                errorMessage = context.getString(R.string.contact_save_failed)
            } catch (exception: Exception) {
                // Any other failure is logged with its own text but shows the user the same
                // save-failed message as a database error.
                VehicleLogger.e("VehicleApp", "Unexpected contact form submission failure", exception)
                errorMessage = context.getString(R.string.contact_save_failed)
            } finally {
                // Runs on success, on every handled failure and on cancellation, so the button
                // cannot stay disabled after a submission ends.
                isSubmitting = false
            }
        }
    }

    // Vertical scrolling keeps the whole form reachable on short screens or when the keyboard
    // covers part of it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.contact_title),
            color = loginText,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = stringResource(R.string.contact_description),
            color = loginMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(loginSurface, RoundedCornerShape(20.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Name and e-mail come from the saved preferences and are shown read-only.
            OutlinedTextField(
                value = name,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                label = { Text(stringResource(R.string.common_name)) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = loginFieldColors(readOnly = true),
            )
            OutlinedTextField(
                value = email,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                label = { Text(stringResource(R.string.common_email)) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next,
                ),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = loginFieldColors(readOnly = true),
            )
            // Each edit clears both banners, so feedback from the last submission disappears as
            // soon as the user changes the subject.
            OutlinedTextField(
                value = subject,
                onValueChange = {
                    subject = it
                    errorMessage = null
                    successMessage = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.common_subject)) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = loginFieldColors(),
            )
            // ImeAction.Default with singleLine false lets the enter key add a new line instead of
            // moving focus; minLines keeps at least five lines visible while the field is empty.
            OutlinedTextField(
                value = message,
                onValueChange = {
                    message = it
                    errorMessage = null
                    successMessage = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.common_message)) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                singleLine = false,
                minLines = 5,
                shape = RoundedCornerShape(14.dp),
                colors = loginFieldColors(),
            )
            // Each submission first clears both banners and each outcome sets just one, so error
            // and success text do not appear together.
            errorMessage?.let {
                Text(
                    text = it,
                    color = Color(0xFFB3261E),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            successMessage?.let {
                Text(
                    text = it,
                    color = loginAccent,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Disabling the button while isSubmitting is true blocks a second tap from starting a
            // parallel submission before the first one reaches its finally block.
            Button(
                onClick = submitContactForm,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = loginAccent,
                    contentColor = Color.White,
                ),
            ) {
                // The label follows isSubmitting, showing the saving text while a submission runs
                // and the send text otherwise.
                Text(
                    text = stringResource(
                        if (isSubmitting) {
                            R.string.contact_saving
                        } else {
                            R.string.contact_send
                        },
                    ),
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
