/*
 * Coordinates account registration, sign-in, session renewal, password reset and logout against a
 * remote auth gateway, and mirrors the resulting tokens and profile into a local session store.
 * Registration validates its input, creates the account, then signs in straight away; both
 * registration and sign-in go through one shared path that binds the local data owner, saves
 * tokens and profile, and then registers the device. Logout tries to revoke the session remotely,
 * renewing an expired token once, and always wipes the local session afterwards.
 * Device-registration errors are returned to the caller instead of being thrown.
 */
package br.com.brarimex.vehicle.application.service

import br.com.brarimex.vehicle.application.port.AccountDataCleaner
import br.com.brarimex.vehicle.application.port.AuthFailure
import br.com.brarimex.vehicle.application.port.AuthGateway
import br.com.brarimex.vehicle.application.port.AuthResult
import br.com.brarimex.vehicle.application.port.AuthServiceException
import br.com.brarimex.vehicle.application.port.AuthSession
import br.com.brarimex.vehicle.application.port.AuthSessionStore
import br.com.brarimex.vehicle.application.port.DeviceRegistrationGateway

import java.util.concurrent.CancellationException

/**
 * Every collaborator is optional. A missing gateway only fails when a gateway call is made, while
 * a missing store or device gateway makes those steps silently do nothing.
 */
class AuthService(
    private val authGateway: AuthGateway? = null,
    private val sessionStore: AuthSessionStore? = null,
    private val accountDataCleaner: AccountDataCleaner? = null,
    private val deviceRegistrationGateway: DeviceRegistrationGateway? = null
) {
    suspend fun register(
        name: String,
        email: String,
        phone: String,
        password: String,
        passwordConfirmation: String
    ): AuthResult {
        // Validation runs before any network call, and each failed check throws
        // IllegalArgumentException carrying a user-facing message.
        validateRegistration(name, email, phone, password, passwordConfirmation)
        val gateway = authGateway()
        val normalizedName = name.trim()
        val normalizedEmail = email.trim()
        // isValid already passed inside validateRegistration, so a null here would throw
        // IllegalStateException rather than reach the gateway.
        val normalizedPhone = checkNotNull(InternationalPhoneNumber.normalize(phone))

        gateway.register(
            normalizedName,
            normalizedEmail,
            normalizedPhone,
            password,
            passwordConfirmation
        )

        val session = try {
            gateway.login(normalizedEmail, password)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // The account exists at this point; only the follow-up sign-in failed.
            throw AuthServiceException(
                AuthFailure.REGISTRATION_SUCCEEDED_LOGIN_FAILED,
                (exception as? AuthServiceException)?.statusCode,
                "Account was created, but automatic sign-in failed.",
                exception
            )
        }

        // The normalized values the user typed are stored, not the profile fields returned in the
        // session.
        return saveSessionAndRegisterDevice(session, normalizedName, normalizedEmail, normalizedPhone)
    }

    suspend fun authenticate(email: String, password: String): AuthResult {
        validateSignIn(email, password)

        val gateway = authGateway()
        val session = gateway.login(email.trim(), password)
        // Missing name or phone become empty strings, which saveSession skips because they are
        // blank, so stored values are kept.
        return saveSessionAndRegisterDevice(
            session = session,
            name = session.name.orEmpty(),
            email = session.email ?: email,
            phone = session.phone.orEmpty()
        )
    }

    suspend fun renewSession(refreshToken: String): AuthSession {
        val gateway = authGateway()
        val session = gateway.renew(refreshToken)
        // Only the tokens are replaced here; the owner binding and profile stay as they were.
        sessionStore?.saveSession(session.accessToken, session.refreshToken)
        return session
    }

    suspend fun requestPasswordReset(email: String) {
        validateEmail(email)
        authGateway().requestPasswordReset(email.trim())
    }

    suspend fun logout() {
        try {
            val accessToken = sessionStore?.getAccessToken()
            val refreshToken = sessionStore?.getRefreshToken()
            when {
                accessToken != null -> try {
                    authGateway().logout(accessToken)
                } catch (exception: AuthServiceException) {
                    // An expired access token is renewed once before retrying the logout.
                    if (exception.failure == AuthFailure.UNAUTHORIZED && refreshToken != null) {
                        val renewed = renewSession(refreshToken)
                        authGateway().logout(renewed.accessToken)
                    } else {
                        throw exception
                    }
                }
                // With only a refresh token available, a fresh access token is obtained first so
                // the logout call can authenticate.
                refreshToken != null -> {
                    val renewed = renewSession(refreshToken)
                    authGateway().logout(renewed.accessToken)
                }
            }
        } finally {
            // The local session is cleared even when the remote logout throws or neither token
            // exists.
            sessionStore?.clearSession()
        }
    }

    private fun saveSession(
        session: AuthSession,
        name: String,
        email: String,
        phone: String
    ): Boolean {
        // Stays false unless a different user had previously owned the local data, for example
        // owner "u1" followed by a session for "u2".
        var accountChanged = false
        sessionStore?.let { store ->
            val previousOwnerId = store.getSyncOwnerId()
            // Local data belonging to another account is wiped before binding the new owner.
            if (previousOwnerId != null && previousOwnerId != session.userId) {
                val cleaner = accountDataCleaner
                    ?: throw AuthServiceException(AuthFailure.LOCAL_DATA_ACCOUNT_MISMATCH)
                cleaner.clearLocalUserData()
                store.clearAccountProfile()
                accountChanged = true
            }
            // Tokens and profile are written only after this binding succeeds, so a refused
            // binding leaves the earlier stored session as it was.
            if (!store.bindSyncOwner(session.userId)) {
                throw AuthServiceException(AuthFailure.LOCAL_DATA_ACCOUNT_MISMATCH)
            }
        }
        sessionStore?.saveSession(session.accessToken, session.refreshToken)
        if (name.isNotBlank()) sessionStore?.setName(name)
        if (email.isNotBlank()) sessionStore?.setEmail(email)
        if (phone.isNotBlank()) sessionStore?.setPhone(phone)
        return accountChanged
    }

    private suspend fun saveSessionAndRegisterDevice(
        session: AuthSession,
        name: String,
        email: String,
        phone: String
    ): AuthResult {
        val accountChanged = saveSession(session, name, email, phone)
        // A device-registration error does not undo the sign-in; it is passed back in AuthResult
        // for the caller to handle.
        val registrationError = try {
            deviceRegistrationGateway?.register(session.accessToken)
            null
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            exception
        }
        return AuthResult(accountChanged, registrationError)
    }

    /**
     * error throws IllegalStateException when the service was built without a gateway.
     */
    private fun authGateway(): AuthGateway =
        authGateway ?: error("Authentication gateway is not configured.")

    fun validateSignIn(email: String, password: String): String {
        require(email.isNotBlank()) { "Enter your email." }
        require(EmailValidator.isValid(email)) { "Enter a valid email address." }
        require(password.isNotBlank()) { "Enter your password." }
        // The trimmed email is returned so callers can reuse the same form that is sent to the
        // gateway.
        return email.trim()
    }

    fun validateEmail(email: String) {
        require(email.isNotBlank()) { "Enter your email." }
        require(EmailValidator.isValid(email)) { "Enter a valid email address." }
    }

    fun validateRegistration(
        name: String,
        email: String,
        phone: String,
        password: String,
        passwordConfirmation: String = password
    ) {
        require(name.isNotBlank()) { "Enter your name." }
        validateEmail(email)
        require(phone.isNotBlank()) { "Enter your phone number." }
        require(InternationalPhoneNumber.isValid(phone)) {
            "Enter a valid international phone number including its country code, e.g. +55 11 99999-9999."
        }
        // The check counts characters, so an 8-character password such as "abc12345" passes.
        require(password.length >= 8) { "Password must contain at least 8 characters." }
        // When no confirmation is given it defaults to the password, so this check passes.
        require(password == passwordConfirmation) { "Passwords do not match." }
    }

}
