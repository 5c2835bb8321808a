/*
 * Draws the sign-in screen and runs its submit flow: the fields edit local state, and the button
 * checks that both are filled and then launches loginSubmit in the screen's coroutine scope.
 * loginSubmit receives the message, error-flag and submitting states as MutableState objects, so
 * whatever it writes shows up on the next recomposition. While isSubmitting is true, the button
 * shows a spinner and the sign-in, forgot-password and register actions are disabled. Leaving the
 * screen happens only through the callbacks the caller passes in.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.application.service.AuthService
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.presentation.component.loginFieldColors
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginBackground
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginText
import kotlinx.coroutines.launch

/**
 * Sign-in form. The email starts from the stored one, so a registration that ended with a return to
 * login leaves it filled in; loginSubmit reports the result through the message states.
 */
@Composable
fun LoginScreen(
    authService: AuthService,
    vehiclePreferences: VehiclePreferences,
    onLoginSuccess: (Boolean) -> Unit,
    onNavigateToRegister: () -> Unit,
    onNavigateToForgotPassword: () -> Unit,
    showRegisterSuccessNotice: Boolean,
) {
    val context = LocalContext.current
    // rememberSaveable keeps the typed email across configuration changes and saved-state restore.
    // The stored email is read only when this state is first created, so a later change to it does
    // not reach a field already on screen.
    var email by rememberSaveable { mutableStateOf(vehiclePreferences.getEmail().orEmpty()) }
    // Plain remember: the password is not put in saved instance state, so it is empty again after
    // the activity is recreated.
    var password by remember { mutableStateOf("") }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    // Held as MutableState objects rather than delegated properties because they are handed to
    // loginSubmit, which sets them from its coroutine; an empty message hides the message line.
    val message = remember { mutableStateOf("") }
    val messageIsError = remember { mutableStateOf(false) }
    val isSubmitting = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    // The safeDrawing insets cover system bars, display cutouts and the keyboard, so the form
    // stays clear of them; the inner column scrolls when the content is taller than the space
    // left.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(loginBackground)
            .padding(WindowInsets.safeDrawing.asPaddingValues()),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Image(
                painter = painterResource(id = R.drawable.vehicle_login),
                contentDescription = stringResource(R.string.auth_logo_description),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(130.dp)
                    .clip(RoundedCornerShape(20.dp)),
                contentScale = ContentScale.Fit,
            )
            Text(
                text = stringResource(R.string.brand_name),
                color = loginText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                text = stringResource(R.string.auth_journey_starts),
                color = loginMuted,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = stringResource(R.string.auth_welcome_back),
                color = loginText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = stringResource(R.string.auth_sign_in_continue),
                color = loginMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Shown only while the caller passes true; nothing on this screen clears it.
            if (showRegisterSuccessNotice) {
                Text(
                    text = stringResource(R.string.auth_registration_login_failed_notice),
                    color = loginAccent,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Every keystroke in either field also clears the message, so an old error or notice
            // disappears as soon as the user edits.
            OutlinedTextField(
                value = email,
                onValueChange = {
                    email = it
                    message.value = ""
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.common_email)) },
                placeholder = { Text(stringResource(R.string.auth_email_placeholder)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = loginFieldColors(),
            )
            // passwordVisible is saveable, so the chosen mode survives recreation even though the
            // password itself does not.
            OutlinedTextField(
                value = password,
                onValueChange = {
                    password = it
                    message.value = ""
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.common_password)) },
                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    TextButton(onClick = { passwordVisible = !passwordVisible }) {
                        Text(stringResource(if (passwordVisible) R.string.auth_hide else R.string.auth_show), color = loginAccent)
                    }
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = loginFieldColors(),
            )
            Button(
                onClick = {
                    if (email.isBlank() || password.isBlank()) {
                        // Blank means empty or whitespace only: an email of three spaces is
                        // rejected here and never reaches loginSubmit.
                        messageIsError.value = true
                        message.value = context.getString(R.string.auth_login_invalid)
                    } else {
                        // Set before launching, so a second tap cannot start another sign-in.
                        isSubmitting.value = true
                        message.value = ""
                        // Only the email is trimmed, so leading and trailing spaces around it are
                        // dropped, while the password is sent exactly as typed, spaces included.
                        // Both are copied into vals, so typing after the tap cannot change what is
                        // submitted.
                        val submittedEmail = email.trim()
                        val submittedPassword = password
                        coroutineScope.launch {
                            loginSubmit(authService, submittedEmail, submittedPassword, onLoginSuccess, context, messageIsError, message, isSubmitting)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting.value,
                colors = ButtonDefaults.buttonColors(containerColor = loginAccent),
            ) {
                // The spinner replaces the label for the whole submission; nothing in this
                // composable sets isSubmitting back to false, which is left to loginSubmit.
                if (isSubmitting.value) {
                    CircularProgressIndicator(color = Color.White)
                } else {
                    Text(stringResource(R.string.auth_sign_in))
                }
            }
            if (message.value.isNotEmpty()) {
                // The same line carries errors and other messages, told apart only by
                // messageIsError: a fixed red for errors, the muted colour otherwise.
                Text(
                    text = message.value,
                    color = if (messageIsError.value) Color(0xFFB3261E) else loginMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Both links are disabled during a submission, so neither can be used while a sign-in
            // is in flight.
            TextButton(onClick = onNavigateToForgotPassword, enabled = !isSubmitting.value) {
                Text(stringResource(R.string.auth_forgot_password))
            }
            TextButton(onClick = onNavigateToRegister, enabled = !isSubmitting.value) {
                Text(stringResource(R.string.auth_create_account))
            }
            Text(
                text = stringResource(R.string.auth_secure_tagline),
                color = loginMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
