/*
 * Keeps per-install app state in one private SharedPreferences file: the active car, profile
 * fields, the sync owner, the device ID and its sync flag, update-check timing, locale, speed unit
 * and voice settings. Session tokens live in a separate SessionTokenStore instead. Most
 * user-setting writes use apply, which is asynchronous and reports nothing. Writes that later
 * steps depend on use commit and throw through check when the write is not saved. setCountryCode
 * also rewrites the speed unit, and clearAccountProfile wipes tokens and account keys but keeps
 * the locale, voice, location-card, PIX and update settings.
 */
package br.com.brarimex.vehicle.infrastructure.persistence

import android.content.Context
import android.content.SharedPreferences
import androidx.core.os.ConfigurationCompat
import br.com.brarimex.vehicle.application.port.AuthSessionStore
import br.com.brarimex.vehicle.application.port.DeviceRegistrationStateStore
import br.com.brarimex.vehicle.application.service.ActiveCarSelection
import br.com.brarimex.vehicle.infrastructure.network.SessionTokenStore
import java.util.Locale
import java.util.UUID

private const val SUPPORTED_LANGUAGE_EN = "en"
private const val SUPPORTED_LANGUAGE_PT_BR = "pt-BR"
const val SPEED_UNIT_KMH = "km/h"
const val SPEED_UNIT_MPH = "mph"
const val VOICE_TYPE_MAN = "man"
const val VOICE_TYPE_WOMAN = "woman"
const val VOICE_TYPE_DEFAULT = "default"

class VehiclePreferences(context: Context) : ActiveCarSelection, AuthSessionStore, DeviceRegistrationStateStore {
    /**
     * Only the application context is kept, so this object can outlive the Context it was built
     * from without holding on to it.
     */
    private val appContext = context.applicationContext
    private val preferences =
        appContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )
    private val sessionTokenStore = SessionTokenStore(appContext)

    /**
     * A missing key reads as NO_ACTIVE_CAR (0), so missing, zero and negative values all come back
     * as null.
     */
    override fun getActiveCarId(): Long? =
        preferences.getLong(CAR_ACTIVE_KEY, NO_ACTIVE_CAR).takeIf { it > NO_ACTIVE_CAR }

    override fun setActiveCarId(carId: Long) {
        // Zero and negative IDs are rejected because getActiveCarId would read them back as null.
        require(carId > NO_ACTIVE_CAR) { "Active car ID must be positive." }
        preferences
            .edit()
            .putLong(CAR_ACTIVE_KEY, carId)
            .apply()
    }

    fun clearActiveCarSelection() {
        preferences
            .edit()
            .remove(CAR_ACTIVE_KEY)
            .apply()
    }

    /**
     * An existing selection is kept, so the first car passed in while none is selected stays
     * active.
     */
    fun setActiveCarIfMissing(carId: Long) {
        if (getActiveCarId() == null) {
            setActiveCarId(carId)
        }
    }

    fun getEmail(): String? = preferences.getString(EMAIL_KEY, null)

    override fun setEmail(email: String) {
        preferences
            .edit()
            .putString(EMAIL_KEY, email.trim())
            .apply()
    }

    fun getName(): String? = preferences.getString(NAME_KEY, null)

    override fun setName(name: String) {
        preferences
            .edit()
            .putString(NAME_KEY, name.trim())
            .apply()
    }

    fun getPhone(): String? = preferences.getString(PHONE_KEY, null)

    override fun setPhone(phone: String) {
        preferences
            .edit()
            .putString(PHONE_KEY, phone.trim())
            .apply()
    }

    override fun saveSession(
        accessToken: String,
        refreshToken: String,
    ) {
        sessionTokenStore.save(accessToken, refreshToken)
    }

    override fun getAccessToken(): String? = sessionTokenStore.accessToken()

    override fun getRefreshToken(): String? = sessionTokenStore.refreshToken()

    /**
     * Both tokens must be present and non-blank, so a lone access token does not count as a
     * session.
     */
    fun hasStoredSession(): Boolean =
        !getAccessToken().isNullOrBlank() && !getRefreshToken().isNullOrBlank()

    override fun clearSession() {
        sessionTokenStore.clear()
    }

    /**
     * The first non-blank userId becomes the owner. Later calls write nothing and return true only
     * for that same ID. commit makes the return value report whether the first binding was
     * actually stored, and a blank ID throws IllegalArgumentException.
     */
    override fun bindSyncOwner(userId: String): Boolean {
        require(userId.isNotBlank())
        val currentOwner = preferences.getString(SYNC_OWNER_KEY, null)
        if (currentOwner != null) return currentOwner == userId
        return preferences
            .edit()
            .putString(SYNC_OWNER_KEY, userId)
            .commit()
    }

    override fun getSyncOwnerId(): String? = preferences.getString(SYNC_OWNER_KEY, null)

    /**
     * The first call generates a random UUID and stores it synchronously. check throws
     * IllegalStateException rather than return an ID that was not saved. Later calls return the
     * stored ID until clearAccountProfile removes it.
     */
    fun getOrCreateDeviceId(): String {
        preferences.getString(DEVICE_ID_KEY, null)?.let { return it }
        val deviceId = UUID.randomUUID().toString()
        val saved =
            preferences
                .edit()
                .putString(DEVICE_ID_KEY, deviceId)
                .commit()
        check(saved) { "Could not save the local device ID." }
        return deviceId
    }

    /**
     * A missing flag reads as false, so a fresh install or a cleared profile counts as pending.
     */
    fun isDeviceSyncPending(): Boolean = !preferences.getBoolean(DEVICE_SYNCED_KEY, false)

    /**
     * Written with commit, so the IllegalStateException from check signals that the pending state
     * did not persist.
     */
    override fun markPending() {
        val saved =
            preferences
                .edit()
                .putBoolean(DEVICE_SYNCED_KEY, false)
                .commit()
        check(saved) { "Could not mark device synchronization as pending." }
    }

    override fun markSynced() {
        val saved =
            preferences
                .edit()
                .putBoolean(DEVICE_SYNCED_KEY, true)
                .commit()
        check(saved) { "Could not save the device synchronization state." }
    }

    /**
     * Tokens are cleared first, then one commit removes all account keys together, including the
     * legacy sync flag. If that commit fails, the tokens are already gone when check throws.
     */
    override fun clearAccountProfile() {
        sessionTokenStore.clear()
        val saved =
            preferences
                .edit()
                .remove(CAR_ACTIVE_KEY)
                .remove(EMAIL_KEY)
                .remove(NAME_KEY)
                .remove(PHONE_KEY)
                .remove(SYNC_OWNER_KEY)
                .remove(DEVICE_ID_KEY)
                .remove(DEVICE_SYNCED_KEY)
                .remove(LEGACY_DEVICE_SYNCED_KEY)
                .commit()
        check(saved) { "Could not clear the previous account profile." }
    }

    /**
     * The missing timestamp defaults to 0, so the first call returns true. Example: last check
     * 1,000 and now 86,401,000 gives a difference of exactly 86,400,000, so it returns true. A
     * clock set earlier than the stored time gives a negative difference and returns false.
     */
    fun shouldCheckAppUpdate(nowMillis: Long = System.currentTimeMillis()): Boolean =
        nowMillis - preferences.getLong(APP_UPDATE_LAST_CHECK_KEY, 0L) >= APP_UPDATE_CHECK_INTERVAL

    fun recordAppUpdateCheck(
        nowMillis: Long,
        downloadedVersionCode: Long? = null,
    ) {
        val editor = preferences.edit().putLong(APP_UPDATE_LAST_CHECK_KEY, nowMillis)
        // The version is written only when given, so a check without a download keeps the
        // previously recorded version.
        downloadedVersionCode?.let { editor.putLong(APP_UPDATE_DOWNLOADED_VERSION_KEY, it) }
        val saved = editor.commit()
        check(saved) { "Could not save app update check state." }
    }

    /**
     * Returns 0 when no download was ever recorded.
     */
    fun getDownloadedAppVersionCode(): Long =
        preferences.getLong(APP_UPDATE_DOWNLOADED_VERSION_KEY, 0L)

    var showLocationCard: Boolean
        get() = preferences.getBoolean(SHOW_LOCATION_CARD_KEY, false)
        set(show) {
            preferences.edit().putBoolean(SHOW_LOCATION_CARD_KEY, show).apply()
        }

    /**
     * A saved country wins. Otherwise the device country is uppercased and accepted only if it is
     * an ISO code, else "US". Nothing is stored here; for example, a device country "br" yields
     * "BR".
     */
    fun getCountryCode(): String =
        preferences.getString(COUNTRY_CODE_KEY, null)
            ?: deviceLocale().country
                .uppercase(Locale.ROOT)
                .takeIf { it in SUPPORTED_COUNTRIES }
            ?: DEFAULT_COUNTRY

    /**
     * Fills only keys that are still missing, so user choices survive, and writes both keys in a
     * single apply.
     */
    fun initializeLocalePreferences() {
        val locale = deviceLocale()
        val editor = preferences.edit()

        if (!preferences.contains(COUNTRY_CODE_KEY)) {
            val deviceCountry =
                locale.country
                    .uppercase(Locale.ROOT)
                    .takeIf { it in SUPPORTED_COUNTRIES }
                    ?: DEFAULT_COUNTRY
            editor.putString(COUNTRY_CODE_KEY, deviceCountry)
        }

        if (!preferences.contains(LANGUAGE_CODE_KEY)) {
            val language =
                if (locale.language == "pt") SUPPORTED_LANGUAGE_PT_BR else SUPPORTED_LANGUAGE_EN
            editor.putString(LANGUAGE_CODE_KEY, language)
        }

        editor.apply()
    }

    /**
     * Input is uppercased before validation, so "gb" is stored as "GB". US and GB get mph and
     * every other country gets km/h, overwriting any speed unit chosen earlier.
     */
    fun setCountryCode(countryCode: String) {
        val normalizedCountryCode = countryCode.uppercase(Locale.ROOT)
        require(normalizedCountryCode in SUPPORTED_COUNTRIES) { "Unsupported country code." }
        val speedUnit =
            if (normalizedCountryCode == DEFAULT_COUNTRY || normalizedCountryCode == "GB") {
                SPEED_UNIT_MPH
            } else {
                SPEED_UNIT_KMH
            }
        preferences
            .edit()
            .putString(COUNTRY_CODE_KEY, normalizedCountryCode)
            .putString(SPEED_UNIT_KEY, speedUnit)
            .apply()
    }

    /**
     * A stored unit wins. Otherwise countryCode is compared exactly as passed, so "GB" gives mph
     * and any other string gives km/h.
     */
    fun getSpeedUnit(countryCode: String): String =
        preferences.getString(SPEED_UNIT_KEY, null)
            ?: if (countryCode == DEFAULT_COUNTRY || countryCode == "GB") {
                SPEED_UNIT_MPH
            } else {
                SPEED_UNIT_KMH
            }

    /**
     * Overrides the unit that setCountryCode derived, until the country is set again.
     */
    fun setSpeedUnit(speedUnit: String) {
        require(speedUnit in SUPPORTED_SPEED_UNITS) { "Unsupported speed unit." }
        preferences
            .edit()
            .putString(SPEED_UNIT_KEY, speedUnit)
            .apply()
    }

    /**
     * Any missing or unrecognised stored value, including VOICE_TYPE_DEFAULT, is replaced with
     * woman and persisted, so this getter can write.
     */
    fun getVoiceType(): String {
        val voiceType = preferences.getString(VOICE_TYPE_KEY, null)

        if (voiceType == VOICE_TYPE_MAN || voiceType == VOICE_TYPE_WOMAN) {
            return voiceType
        }

        setVoiceType(VOICE_TYPE_WOMAN)

        return VOICE_TYPE_WOMAN
    }

    fun setVoiceType(voiceType: String) {
        // VOICE_TYPE_DEFAULT is not in SUPPORTED_VOICE_TYPES and is rejected here.
        require(voiceType in SUPPORTED_VOICE_TYPES) { "Unsupported voice type." }
        preferences
            .edit()
            .putString(VOICE_TYPE_KEY, voiceType)
            .apply()
    }

    var voiceEnabled: Boolean
        get() = preferences.getBoolean(VOICE_ENABLED_KEY, true)
        set(enabled) {
            preferences
                .edit()
                .putBoolean(VOICE_ENABLED_KEY, enabled)
                .apply()
        }

    /**
     * Each category reads its own key from VoiceAnnouncementCategory and defaults to enabled.
     */
    fun isVoiceCategoryEnabled(category: VoiceAnnouncementCategory): Boolean =
        preferences.getBoolean(category.preferenceKey, true)

    fun isVoiceAnnouncementEnabled(category: VoiceAnnouncementCategory): Boolean =
        voiceEnabled && isVoiceCategoryEnabled(category)

    /**
     * Needs the master switch on and at least one category on; with nothing stored, this returns
     * true.
     */
    fun hasEnabledVoiceAnnouncements(): Boolean =
        voiceEnabled && VoiceAnnouncementCategory.entries.any(::isVoiceCategoryEnabled)

    fun setVoiceCategoryEnabled(
        category: VoiceAnnouncementCategory,
        enabled: Boolean,
    ) {
        preferences
            .edit()
            .putBoolean(category.preferenceKey, enabled)
            .apply()
    }

    var isPixAutoEntryEnabled: Boolean
        get() = preferences.getBoolean(PIX_AUTO_ENTRY_ENABLED_KEY, false)
        set(enabled) {
            preferences
                .edit()
                .putBoolean(PIX_AUTO_ENTRY_ENABLED_KEY, enabled)
                .apply()
        }

    /**
     * The saved language wins; otherwise the app configuration's first locale or the JVM default
     * decides, without storing the result.
     */
    fun getLanguageCode(): String =
        getSavedLanguageCode()
            ?: run {
                val appLocaleLanguage =
                    ConfigurationCompat
                        .getLocales(appContext.resources.configuration)
                        .get(0)
                        ?.language
                        ?: Locale.getDefault().language
                if (appLocaleLanguage == "pt") SUPPORTED_LANGUAGE_PT_BR else SUPPORTED_LANGUAGE_EN
            }

    fun getSavedLanguageCode(): String? = preferences.getString(LANGUAGE_CODE_KEY, null)

    fun setLanguageCode(languageCode: String) {
        require(languageCode in SUPPORTED_LANGUAGES) { "Unsupported language code." }
        preferences
            .edit()
            .putString(LANGUAGE_CODE_KEY, languageCode)
            .apply()
    }

    /**
     * Uses the first locale in the app configuration, falling back to the JVM default when that
     * list yields none.
     */
    private fun deviceLocale(): Locale =
        ConfigurationCompat.getLocales(appContext.resources.configuration).get(0)
            ?: Locale.getDefault()

    private companion object {
        const val PREFERENCES_NAME = "vehicle_preferences"
        const val CAR_ACTIVE_KEY = "CarActive"
        const val EMAIL_KEY = "Email"
        const val NAME_KEY = "Name"
        const val PHONE_KEY = "Tel"
        const val SYNC_OWNER_KEY = "SyncOwnerId"
        const val DEVICE_ID_KEY = "DeviceId"
        const val DEVICE_SYNCED_KEY = "CustomMobileDeviceSynced"
        // Never read here; it is only removed by clearAccountProfile.
        const val LEGACY_DEVICE_SYNCED_KEY = "DeviceSynced"
        const val SHOW_LOCATION_CARD_KEY = "ShowLocationCard"
        const val COUNTRY_CODE_KEY = "CountryCode"
        const val LANGUAGE_CODE_KEY = "AppLanguage"
        const val SPEED_UNIT_KEY = "SpeedUnit"
        const val VOICE_TYPE_KEY = "VoiceType"
        const val VOICE_ENABLED_KEY = "VoiceEnabled"
        const val PIX_AUTO_ENTRY_ENABLED_KEY = "PixAutoEntryEnabled"
        const val APP_UPDATE_LAST_CHECK_KEY = "AppUpdateLastCheck"
        const val APP_UPDATE_DOWNLOADED_VERSION_KEY = "AppUpdateDownloadedVersion"
        // 24 hours in milliseconds: 86,400,000.
        const val APP_UPDATE_CHECK_INTERVAL = 24L * 60L * 60L * 1_000L
        // Sentinel for no active car; stored IDs must be greater than this value.
        const val NO_ACTIVE_CAR = 0L
        const val DEFAULT_COUNTRY = "US"
        // Two-letter ISO 3166 country codes known to the JVM, uppercase.
        val SUPPORTED_COUNTRIES = Locale.getISOCountries().toSet()
        val SUPPORTED_LANGUAGES = setOf(SUPPORTED_LANGUAGE_EN, SUPPORTED_LANGUAGE_PT_BR)
        val SUPPORTED_SPEED_UNITS = setOf(SPEED_UNIT_KMH, SPEED_UNIT_MPH)
        val SUPPORTED_VOICE_TYPES = setOf(VOICE_TYPE_MAN, VOICE_TYPE_WOMAN)
    }
}
