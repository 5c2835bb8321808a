/*
 * Runs one sign-in attempt and maps each outcome onto the caller's Compose state. Success hands
 * control to onLoginSuccess. Failures fill message and messageIsError with a localized string.
 * Every path, including cancellation, clears isSubmitting in the finally block.
 */
package br.com.brarimex.vehicle.presentation.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.application.port.AuthFailure
import br.com.brarimex.vehicle.application.port.AuthServiceException
import br.com.brarimex.vehicle.application.service.AuthService
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * On success, message and messageIsError are left unchanged. Only the failure branches write them.
 */
internal suspend fun loginSubmit(authService: AuthService, submittedEmail: String, submittedPassword: String, onLoginSuccess: (Boolean) -> Unit, context: Context, messageIsError: MutableState<Boolean>, message: MutableState<String>, isSubmitting: MutableState<Boolean>) {
    try {
        val authResult = authService.authenticate(submittedEmail, submittedPassword)
        // A device registration error does not fail sign-in. It is logged and announced with a
        // toast, and the login still completes.
        authResult.deviceRegistrationError?.let { error ->
            VehicleLogger.e("VehicleApp", "Sign-in succeeded, but device registration failed; synchronization will retry.", error)
            Toast.makeText(context, R.string.auth_device_registration_pending, Toast.LENGTH_LONG).show()
        }
        // accountChanged is passed through so the caller can react when a different account signed
        // in.
        onLoginSuccess(authResult.accountChanged)
    } catch (error: AuthServiceException) {
        messageIsError.value = true
        message.value = context.getString(
            when (error.failure) {
                AuthFailure.UNAUTHORIZED,
                AuthFailure.INVALID_DETAILS -> R.string.auth_login_invalid
                AuthFailure.LOCAL_DATA_ACCOUNT_MISMATCH -> R.string.auth_local_data_account_mismatch
                else -> R.string.auth_login_unavailable
            }
        )
    } catch (error: IOException) {
        // Network errors are reported as unavailable without being logged.
        messageIsError.value = true
        message.value = context.getString(R.string.auth_login_unavailable)
    } catch (error: CancellationException) {
        // This rethrow must stay before the Exception catch. Otherwise coroutine cancellation
        // would be swallowed and shown as a sign-in error.
        throw error
    } catch (error: Exception) {
        // Any other unexpected error is logged before being shown as unavailable.
        VehicleLogger.e("VehicleApp", "Sign-in could not be completed.", error)
        messageIsError.value = true
        message.value = context.getString(R.string.auth_login_unavailable)
    } finally {
        // This runs after success, every caught failure and rethrown cancellation, so the submit
        // state never stays set.
        isSubmitting.value = false
    }
}
