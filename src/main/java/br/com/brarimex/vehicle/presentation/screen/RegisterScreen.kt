/*
 * Registration form in Compose that collects name, email, phone (with a selectable dialing
 * region), password and confirmation. A tap on the create button runs two checks synchronously:
 * the phone is normalized for the chosen region, then AuthService.validateRegistration checks all
 * five values. Only when both pass does it launch registerAccount in a coroutine. That call gets a
 * snapshot of the submitted values plus the password, confirmation, error and submitting state
 * holders themselves. Every field edit clears the shown error, and isSubmitting disables both
 * buttons while a request is in flight.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.VehicleApplication
import br.com.brarimex.vehicle.application.service.AuthService
import br.com.brarimex.vehicle.application.service.InternationalPhoneNumber
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.presentation.component.loginFieldColors
import br.com.brarimex.vehicle.presentation.format.PhoneNumberInputFormatter
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginBackground
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginSurface
import br.com.brarimex.vehicle.ui.theme.loginText
import kotlinx.coroutines.launch

/**
 * Navigation is handed back through three callbacks. onBackToLogin is called directly from the
 * back button, while onRegister and onRegistrationNeedsLogin are only forwarded to registerAccount
 * together with the submitted data.
 */
@Composable
fun RegisterScreen(
    authService: AuthService,
    vehiclePreferences: VehiclePreferences,
    onRegister: (name: String, email: String, phone: String, accountChanged: Boolean) -> Unit,
    onRegistrationNeedsLogin: (String) -> Unit,
    onBackToLogin: () -> Unit
) {
    val context = LocalContext.current
    // The service is read from the application object, which must be a VehicleApplication or the
    // cast throws. Keying remember on context re-reads it only when the composition's context
    // changes.
    val voiceAnnouncementService = remember(context) {
        (context.applicationContext as VehicleApplication).voiceAnnouncementService
    }
    // Name, email, phone, region, menu flag, error and submitting flag use rememberSaveable and
    // survive activity recreation. The two password fields below use plain remember, so they come
    // back empty after recreation.
    var name by rememberSaveable { mutableStateOf("") }
    // A stored email pre-fills the field, and a null from preferences becomes an empty field. The
    // lambda runs only when no saved value exists, so a restored edit wins over the stored email.
    var email by rememberSaveable { mutableStateOf(vehiclePreferences.getEmail() ?: "") }
    // The supported list is built once per composition and drives the initial region, the dropdown
    // entries and the selected-country lookup.
    val phoneDialingCodes = remember { InternationalPhoneNumber.supportedDialingCodes() }
    // Preferred region first, then US, then the first supported code
    val initialPhoneRegionCode = remember(phoneDialingCodes) {
        // For example, if the stored code is absent from the list and "US" is present, the form
        // starts on US. The last fallback calls first(), which throws if the supported list is
        // empty, so at least one code is required.
        val preferredRegionCode = vehiclePreferences.getCountryCode()
        phoneDialingCodes.firstOrNull { it.regionCode == preferredRegionCode }?.regionCode
            ?: phoneDialingCodes.firstOrNull { it.regionCode == "US" }?.regionCode
            ?: phoneDialingCodes.first().regionCode
    }
    // The phone number is held as a TextFieldValue rather than a String, so the formatter's result
    // (text plus selection) replaces the whole field value. The matching Saver keeps both across
    // recreation.
    var phoneNumber by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(""))
    }
    // initialPhoneRegionCode is used only the first time. After that the saved or user-chosen
    // region is restored instead.
    var phoneRegionCode by rememberSaveable { mutableStateOf(initialPhoneRegionCode) }
    var dialingCodeMenuExpanded by rememberSaveable { mutableStateOf(false) }
    // The MutableState objects are kept as named vals, not just delegated, so the same holders can
    // be passed to registerAccount and written from the coroutine.
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val passwordConfirmationState = remember { mutableStateOf("") }
    var passwordConfirmation by passwordConfirmationState
    val errorMessageState = rememberSaveable { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    val isSubmittingState = rememberSaveable { mutableStateOf(false) }
    var isSubmitting by isSubmittingState
    val coroutineScope = rememberCoroutineScope()
    // first() throws if no entry matches. phoneRegionCode is only ever set to
    // initialPhoneRegionCode or to a code taken from this same list, so a match exists while the
    // list is unchanged. The lookup re-runs on every recomposition.
    val selectedPhoneCountry = phoneDialingCodes.first { it.regionCode == phoneRegionCode }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(loginBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.auth_create_account),
            color = loginText,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )

        Text(
            text = stringResource(R.string.auth_enter_contact_details),
            color = loginMuted,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 8.dp, bottom = 16.dp)
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(loginSurface, RoundedCornerShape(20.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = {
                    name = it
                    errorMessage = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.common_name)) },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = loginFieldColors()
            )
            OutlinedTextField(
                value = email,
                onValueChange = {
                    email = it
                    errorMessage = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.common_email)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                shape = RoundedCornerShape(14.dp),
                colors = loginFieldColors()
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.auth_phone_ddi),
                    color = loginText,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The Box gives the DropdownMenu the button as its anchor, so the menu opens over
                // the dialing-code button.
                Box(contentAlignment = Alignment.TopStart) {
                    TextButton(
                        onClick = { dialingCodeMenuExpanded = true },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            text = selectedPhoneCountry.label,
                            color = loginAccent
                        )
                    }
                    // heightIn caps the menu at 320 dp so a long country list scrolls inside the
                    // menu instead of filling the screen.
                    DropdownMenu(
                        expanded = dialingCodeMenuExpanded,
                        onDismissRequest = { dialingCodeMenuExpanded = false },
                        modifier = Modifier.heightIn(max = 320.dp)
                    ) {
                        // Choosing a country changes only the region. The phone text already typed
                        // is not reformatted until the next edit, which then goes through the
                        // formatter with the new region.
                        phoneDialingCodes.forEach { country ->
                            DropdownMenuItem(
                                text = { Text(text = country.label) },
                                onClick = {
                                    phoneRegionCode = country.regionCode
                                    dialingCodeMenuExpanded = false
                                    errorMessage = null
                                }
                            )
                        }
                    }
                }
                // Each keystroke is passed through the formatter with the currently selected
                // region. Its result, not the raw input, becomes the field value.
                OutlinedTextField(
                    value = phoneNumber,
                    onValueChange = {
                        phoneNumber = PhoneNumberInputFormatter.format(
                            it,
                            selectedPhoneCountry.regionCode
                        )
                        errorMessage = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.common_phone)) },
                    placeholder = { Text(stringResource(R.string.auth_phone_placeholder)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    shape = RoundedCornerShape(14.dp),
                    colors = loginFieldColors()
                )
            }
            OutlinedTextField(
                value = password,
                onValueChange = {
                    password = it
                    errorMessage = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.common_password)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                shape = RoundedCornerShape(14.dp),
                colors = loginFieldColors()
            )
            OutlinedTextField(
                value = passwordConfirmation,
                onValueChange = {
                    passwordConfirmation = it
                    errorMessage = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.common_confirm_password)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                shape = RoundedCornerShape(14.dp),
                colors = loginFieldColors()
            )

            // The delegated errorMessage cannot be smart-cast after the null check, so orEmpty()
            // supplies the non-null String that Text needs.
            if (errorMessage != null) {
                Text(
                    text = errorMessage.orEmpty(),
                    color = Color(0xFFB3261E),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Button(
                onClick = {
                    val validationPhone = try {
                        // normalize may return null, which orEmpty turns into "" so
                        // validateRegistration decides whether a blank phone is acceptable. An
                        // IllegalArgumentException from normalize shows the generic message, and
                        // return@Button leaves the click handler without validating or submitting.
                        InternationalPhoneNumber.normalize(
                            phoneNumber.text,
                            selectedPhoneCountry.regionCode
                        ).orEmpty()
                    } catch (_: IllegalArgumentException) {
                        errorMessage = context.getString(R.string.auth_valid_registration)
                        return@Button
                    }

                    try {
                        // validateRegistration signals any invalid input by throwing
                        // IllegalArgumentException, caught below. Every failed rule therefore
                        // shows the same generic registration message, not a field-specific one.
                        authService.validateRegistration(
                            name,
                            email,
                            validationPhone,
                            password,
                            passwordConfirmation
                        )
                        errorMessage = null
                        // Setting isSubmitting before launching disables this button and the back
                        // button on the next recomposition. It also swaps the label for a spinner,
                        // which guards against a second submission while the first is running.
                        isSubmitting = true
                        // Name and email are trimmed and the current values copied into locals, so
                        // the coroutine sends exactly what was validated even if the fields are
                        // edited while it runs. Passwords are copied untrimmed.
                        val normalizedName = name.trim()
                        val normalizedEmail = email.trim()
                        val currentPassword = password
                        val currentPasswordConfirmation = passwordConfirmation
                        // The scope comes from rememberCoroutineScope and is cancelled when this
                        // screen leaves composition. A registration still running at that moment
                        // is cancelled with it.
                        coroutineScope.launch {
                            registerAccount(
                                authService = authService,
                                submittedName = normalizedName,
                                submittedEmail = normalizedEmail,
                                submittedPhone = validationPhone,
                                submittedPassword = currentPassword,
                                submittedPasswordConfirmation = currentPasswordConfirmation,
                                voiceAnnouncer = voiceAnnouncementService,
                                context = context,
                                onRegister = onRegister,
                                onRegistrationNeedsLogin = onRegistrationNeedsLogin,
                                passwordState = passwordState,
                                passwordConfirmationState = passwordConfirmationState,
                                errorMessageState = errorMessageState,
                                isSubmittingState = isSubmittingState,
                            )
                        }
                    } catch (_: IllegalArgumentException) {
                        // Same generic message as the normalization failure, so the user cannot
                        // tell whether the phone or another field was rejected.
                        errorMessage = context.getString(R.string.auth_valid_registration)
                    }
                },
                enabled = !isSubmitting,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = loginAccent)
            ) {
                // While submitting, the button shows only a white progress indicator in place of
                // its label.
                if (isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.CenterVertically),
                        color = Color.White
                    )
                } else {
                    Text(text = stringResource(R.string.auth_create_account), fontWeight = FontWeight.Bold)
                }
            }

            // Only the password is cleared before leaving. The confirmation and other fields keep
            // their values in this composition's state.
            TextButton(
                onClick = {
                    password = ""
                    onBackToLogin()
                },
                enabled = !isSubmitting,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(text = stringResource(R.string.common_back_to_login), color = loginAccent)
            }
        }
    }
}
