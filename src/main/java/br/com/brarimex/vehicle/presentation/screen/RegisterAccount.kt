/*
 * Runs one account-registration attempt from form input. On success it speaks an announcement,
 * warns about a pending device registration, passes the submitted values and the result's
 * accountChanged flag to onRegister, and blanks both password fields. Typed AuthServiceException
 * failures become localized error text. When only the automatic sign-in failed, control passes to
 * onRegistrationNeedsLogin instead. Other errors show the unavailable message, cancellation
 * propagates, and isSubmittingState is set to false on every exit, though this function never sets
 * it to true.
 */
package br.com.brarimex.vehicle.presentation.screen

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.application.port.AuthFailure
import br.com.brarimex.vehicle.application.port.AuthServiceException
import br.com.brarimex.vehicle.application.service.AuthService
import br.com.brarimex.vehicle.infrastructure.audio.VoiceAnnouncementService
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.persistence.VoiceAnnouncementCategory

import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Registers the account, announces the result, maps typed failures to error messages,
 * and always clears the submitting flag.
 */
internal suspend fun registerAccount(
    authService: AuthService,
    submittedName: String,
    submittedEmail: String,
    submittedPhone: String,
    submittedPassword: String,
    submittedPasswordConfirmation: String,
    voiceAnnouncer: VoiceAnnouncementService,
    context: Context,
    onRegister: (name: String, email: String, phone: String, accountChanged: Boolean) -> Unit,
    onRegistrationNeedsLogin: (email: String) -> Unit,
    passwordState: MutableState<String>,
    passwordConfirmationState: MutableState<String>,
    errorMessageState: MutableState<String?>,
    isSubmittingState: MutableState<Boolean>,
) {
    // If register throws, nothing is announced and onRegister is not called; control goes straight
    // to the matching catch branch.
    try {
        val authResult = authService.register(
            name = submittedName,
            email = submittedEmail,
            phone = submittedPhone,
            password = submittedPassword,
            passwordConfirmation = submittedPasswordConfirmation,
        )
        voiceAnnouncer.speak(
            message = context.getString(R.string.auth_registration_announcement),
            category = VoiceAnnouncementCategory.ACCOUNT_REGISTRATION,
        )

        // A device registration failure does not fail the account registration;
        // synchronization retries it later.
        val deviceRegistrationError = authResult.deviceRegistrationError
        if (deviceRegistrationError != null) {
            VehicleLogger.e(
                "VehicleApp",
                "Registration succeeded, but device registration failed; synchronization will retry.",
                deviceRegistrationError,
            )
            // Toast.makeText needs a thread with a Looper, so this path expects to resume on the
            // main thread.
            Toast.makeText(
                context,
                R.string.auth_device_registration_pending,
                Toast.LENGTH_LONG,
            ).show()
        }

        // accountChanged comes from the auth result, while name, email and phone are the submitted
        // strings rather than values read back from the server.
        onRegister(
            /* name */ submittedName,
            /* email */ submittedEmail,
            /* phone */ submittedPhone,
            /* accountChanged */ authResult.accountChanged,
        )
        // Clear password fields
        passwordState.value = ""
        // Only the success path clears these; every failure branch leaves both password fields as
        // typed.
        passwordConfirmationState.value = ""
    } catch (exception: AuthServiceException) {
        when (exception.failure) {
            // The account exists, so the user hears the same announcement as a full success and is
            // sent to sign in with the submitted email; no error message is set and onRegister is
            // not called.
            AuthFailure.REGISTRATION_SUCCEEDED_LOGIN_FAILED -> {
                VehicleLogger.e(
                    "VehicleApp",
                    "Account was created but automatic sign-in failed.",
                    exception.cause,
                )
                voiceAnnouncer.speak(
                    message = context.getString(R.string.auth_registration_announcement),
                    category = VoiceAnnouncementCategory.ACCOUNT_REGISTRATION,
                )
                onRegistrationNeedsLogin(submittedEmail)
            }
            AuthFailure.EMAIL_ALREADY_REGISTERED -> {
                errorMessageState.value = context.getString(R.string.auth_email_already_registered)
            }
            AuthFailure.INVALID_DETAILS -> {
                errorMessageState.value = context.getString(R.string.auth_invalid_registration_details)
            }
            // Both failures share one generic message, the same one used for IOException and
            // unexpected errors.
            AuthFailure.UNAUTHORIZED,
            AuthFailure.SERVER_UNAVAILABLE -> {
                errorMessageState.value = context.getString(R.string.auth_registration_unavailable)
            }
            AuthFailure.LOCAL_DATA_ACCOUNT_MISMATCH -> {
                errorMessageState.value = context.getString(
                    R.string.auth_local_data_account_mismatch,
                )
            }
        }
    } catch (exception: IOException) {
        // Network I/O failures show the unavailable message without being logged.
        errorMessageState.value = context.getString(R.string.auth_registration_unavailable)
    } catch (cause: CancellationException) {
        // CancellationException is itself an Exception, so this branch must stay ahead of the
        // generic catch; otherwise a cancelled coroutine would be logged and shown as a
        // registration failure.
        throw cause
    } catch (exception: Exception) {
        VehicleLogger.e("VehicleApp", "Account registration could not be completed.", exception)
        errorMessageState.value = context.getString(R.string.auth_registration_unavailable)
    } finally {
        // Runs after success, every handled failure and cancellation, so isSubmittingState never
        // stays true once this function returns or throws.
        isSubmittingState.value = false
    }
}
