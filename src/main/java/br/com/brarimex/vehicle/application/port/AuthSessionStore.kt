/*
 * Port for locally kept session state: access and refresh tokens are saved together, a sync owner
 * is bound by user id, and profile fields have their own setters and clear call.
 */
package br.com.brarimex.vehicle.application.port

interface AuthSessionStore {
    fun getAccessToken(): String?
    fun getRefreshToken(): String?
    fun getSyncOwnerId(): String?

    fun saveSession(
        accessToken: String,
        refreshToken: String
    )

    fun bindSyncOwner(userId: String): Boolean

    fun clearSession()

    fun clearAccountProfile()

    fun setName(name: String)

    fun setEmail(email: String)

    fun setPhone(phone: String)
}
