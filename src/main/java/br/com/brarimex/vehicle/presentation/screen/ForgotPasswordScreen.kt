/*
 * Renders a password-recovery form that checks an email address locally, sends a reset request
 * through AuthService in a coroutine, and reports the outcome as one status message. Four saveable
 * state values drive the UI: the typed email, the status message, whether that message is an
 * error, and whether a request is in flight. A click checks the address with EmailValidator first,
 * and only a valid address reaches requestPasswordReset. Each kind of failure becomes a localized
 * message. While a request runs, both buttons are disabled and the submit button shows a spinner.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.WindowInsets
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
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.application.port.AuthFailure
import br.com.brarimex.vehicle.application.port.AuthServiceException
import br.com.brarimex.vehicle.application.service.AuthService
import br.com.brarimex.vehicle.application.service.EmailValidator
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.presentation.component.loginFieldColors
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginBackground
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginText
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ForgotPasswordScreen(
    authService: AuthService,
    onBackToLogin: () -> Unit,
) {
    // The Context is captured here because the click handler and coroutine run outside
    // composition, where stringResource cannot be called, so they use context.getString instead.
    val context = LocalContext.current
    var email by rememberSaveable { mutableStateOf("") }
    // A null message hides the status Text entirely, and messageIsError only picks its color.
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    var messageIsError by rememberSaveable { mutableStateOf(false) }
    var isSubmitting by rememberSaveable { mutableStateOf(false) }
    // Scope tied to this composable, so a pending reset request is cancelled when the screen
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Safe-drawing insets keep the form clear of system bars and cutouts, and the centered Box
    // puts the column mid-screen when it fits.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(loginBackground)
            .padding(WindowInsets.safeDrawing.asPaddingValues()),
        contentAlignment = Alignment.Center,
    ) {
        // Vertical scrolling lets the whole form stay reachable on short screens or when the
        // keyboard takes space.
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
                contentScale = ContentScale.Crop,
            )
            Text(
                text = stringResource(R.string.auth_forgot_password),
                color = loginText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = stringResource(R.string.auth_recovery_description),
                color = loginMuted,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Any edit clears the previous status, so an old error or success text never sits
            // under a changed address.
            OutlinedTextField(
                value = email,
                onValueChange = {
                    email = it
                    message = null
                    messageIsError = false
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.common_email)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = loginFieldColors(),
            )
            Button(
                onClick = {
                    if (!EmailValidator.isValid(email)) {
                        messageIsError = true
                        message = context.getString(R.string.error_valid_email)
                    } else {
                        // The flag is set before launching, so the next recomposition disables the
                        // button and a second tap cannot start a parallel request.
                        isSubmitting = true
                        messageIsError = false
                        message = null
                        coroutineScope.launch {
                            try {
                                authService.requestPasswordReset(email)
                                // On success messageIsError is still false from the reset above,
                                // so this text shows in the muted color.
                                message = context.getString(R.string.auth_recovery_no_email)
                            } catch (exception: AuthServiceException) {
                                messageIsError = true
                                message = context.getString(
                                    if (exception.failure == AuthFailure.INVALID_DETAILS) {
                                        R.string.error_valid_email
                                    } else {
                                        R.string.auth_recovery_unavailable
                                    },
                                )
                            } catch (_: IOException) {
                                // Network-level I/O failures get the same unavailable message but,
                                // unlike the generic case below, are not logged.
                                messageIsError = true
                                message = context.getString(R.string.auth_recovery_unavailable)
                            } catch (exception: CancellationException) {
                                // Let coroutine cancellation propagate.
                                throw exception
                            } catch (exception: Exception) {
                                // This branch handles any remaining exception. It is reached only
                                // after the more specific catches above, and only this path writes
                                // to the log.
                                VehicleLogger.e("VehicleApp", "Password recovery request failed.", exception)
                                messageIsError = true
                                message = context.getString(R.string.auth_recovery_unavailable)
                            } finally {
                                // Runs on success, handled failure and cancellation alike, so the
                                // buttons are re-enabled whichever way the request ends.
                                isSubmitting = false
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting,
                colors = ButtonDefaults.buttonColors(containerColor = loginAccent),
            ) {
                // The spinner replaces the label only while a request is pending, and the button's
                // enabled flag is tied to the same state.
                if (isSubmitting) {
                    CircularProgressIndicator(color = Color.White)
                } else {
                    Text(stringResource(R.string.auth_send_recovery_link))
                }
            }
            // Errors use a fixed color literal, while informational messages reuse loginMuted.
            message?.let {
                Text(
                    text = it,
                    color = if (messageIsError) Color(0xFFB3261E) else loginMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Back navigation is blocked during a request so the user cannot leave while the
            // coroutine is still updating this screen's state.
            TextButton(
                onClick = onBackToLogin,
                enabled = !isSubmitting,
            ) {
                Text(stringResource(R.string.common_back_to_login))
            }
        }
    }
}
