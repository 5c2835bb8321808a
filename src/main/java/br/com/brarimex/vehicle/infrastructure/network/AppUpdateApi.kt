/*
 * Checks a server for a newer build of this app and, when one exists, downloads its APK into
 * app-private storage after verifying it. checkAndDownload is the entry point: it consults the
 * preferences throttle, fetches JSON metadata and compares version codes with the installed
 * package. It then either reuses an earlier verified download or streams the APK to a ".part" file
 * while hashing it. That file must match the metadata SHA-256 and the package name and version
 * code PackageManager reads from it before it is renamed into place.
 */
package br.com.brarimex.vehicle.infrastructure.network

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class AppUpdateApi {
    /**
     * Runs on the IO dispatcher because every step blocks on network or disk. Network, parsing and
     * verification failures reach the caller as exceptions, and on those paths
     * recordAppUpdateCheck is not called.
     */
    suspend fun checkAndDownload(context: Context, preferences: VehiclePreferences) = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // Returns without any network or disk work when the preferences report that no check is
        // due at this time.
        if (!preferences.shouldCheckAppUpdate(now)) return@withContext

        val metadata = fetchMetadata()
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val installedVersionCode = packageInfo.versionCodeCompat()
        val downloadedVersionCode = preferences.getDownloadedAppVersionCode()
        // An equal or older server build only records the check time. For example, server 41
        // against installed 41 stops here.
        if (metadata.versionCode <= installedVersionCode) {
            preferences.recordAppUpdateCheck(now)
            return@withContext
        }

        val directory = File(context.filesDir, UPDATE_DIRECTORY)
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("Could not create the private app update directory.")
        }
        val finalFile = File(directory, APK_FILE_NAME)
        // An earlier file is reused only if preferences stored the same version code and the file
        // still hashes to the current metadata checksum. A new checksum for the same version
        // forces a fresh download.
        if (
            downloadedVersionCode == metadata.versionCode &&
            finalFile.isFile &&
            finalFile.hasExpectedSha256(metadata.sha256)
        ) {
            preferences.recordAppUpdateCheck(now)
            return@withContext
        }

        // Writing to a separate ".part" file keeps a partial or unverified APK from ever sitting
        // under the final name.
        val temporaryFile = File(directory, "$APK_FILE_NAME.part")
        try {
            downloadApk(temporaryFile, metadata.sha256)
            verifyPackage(
                packageManager = context.packageManager,
                file = temporaryFile,
                installedPackageName = context.packageName,
                expectedVersionCode = metadata.versionCode
            )
            if (!temporaryFile.renameTo(finalFile)) {
                throw IOException("Could not finalize the downloaded APK.")
            }
        } catch (exception: Exception) {
            // Removes the partial file on any failure, then rethrows so the caller sees the
            // original error.
            temporaryFile.delete()
            throw exception
        }

        // Storing the version code only after the rename is what lets the reuse check above trust
        // it.
        preferences.recordAppUpdateCheck(now, metadata.versionCode)
        VehicleLogger.i(TAG, "Downloaded app update ${metadata.versionName} (${metadata.versionCode}) to private storage.")
    }

    private fun fetchMetadata(): UpdateMetadata {
        val connection = (URL(ApiConfiguration.endpoint(UPDATE_METADATA_PATH)).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MILLIS
            readTimeout = TIMEOUT_MILLIS
            setRequestProperty("Accept", "application/json")
        }
        return try {
            val code = connection.responseCode
            val body = ApiResponseLogger.readResponseBody(connection, code)
            ApiResponseLogger.log(TAG, "GET", UPDATE_METADATA_PATH, code, body)
            // A non-2xx response is logged with its body before it is rejected.
            if (code !in 200..299) throw IOException("Update metadata request returned HTTP $code.")
            try {
                val root = JSONObject(body)
                val versionCode = root.optLong("versionCode", 0L)
                val versionName = root.optString("versionName")
                val buildDate = root.optString("buildDate")
                val sha256 = root.optString("sha256").lowercase()
                // The checksum is lowercased before matching, so uppercase hex passes. buildDate
                // is checked only for a YYYY-MM-DD shape and is not kept.
                if (versionCode < 1L || versionName.isBlank() || !Regex("\\d{4}-\\d{2}-\\d{2}").matches(buildDate) || !Regex("[0-9a-f]{64}").matches(sha256)) {
                    throw IOException("Update metadata is missing valid version, date, or checksum.")
                }
                UpdateMetadata(
                    versionCode = versionCode,
                    versionName = versionName,
                    sha256 = sha256
                )
            } catch (exception: JSONException) {
                throw IOException("Update metadata is not valid JSON.", exception)
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun downloadApk(destination: File, expectedSha256: String) {
        val connection = (URL(ApiConfiguration.endpoint(APK_PATH)).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MILLIS
            readTimeout = TIMEOUT_MILLIS
            setRequestProperty("Accept", "application/vnd.android.package-archive")
        }
        try {
            val code = connection.responseCode
            // Only error bodies are read here, because a successful body is the APK stream
            // consumed below.
            val errorBody = if (code !in 200..299) ApiResponseLogger.readResponseBody(connection, code) else null
            ApiResponseLogger.log(TAG, "GET", APK_PATH, code, errorBody, code in 200..299)
            if (code !in 200..299) throw IOException("APK download returned HTTP $code.")

            val digest = MessageDigest.getInstance("SHA-256")
            var bytesWritten = 0L
            connection.inputStream.buffered().use { input ->
                destination.outputStream().buffered().use { output ->
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        bytesWritten += read
                        // The limit is checked before the chunk is written, so the file on disk
                        // never exceeds MAX_APK_SIZE_BYTES.
                        if (bytesWritten > MAX_APK_SIZE_BYTES) {
                            throw IOException("Downloaded APK exceeds the allowed size.")
                        }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                    if (bytesWritten == 0L) throw IOException("Downloaded APK is empty.")
                }
            }
            // Masking with 0xFF turns signed bytes into two lowercase hex digits, so -1 becomes
            // "ff", matching the lowercased metadata checksum.
            val actualSha256 = digest.digest().joinToString("") { byte ->
                "%02x".format(byte.toInt() and 0xFF)
            }
            // isEqual compares the whole arrays, and arrays of different lengths are unequal.
            if (!MessageDigest.isEqual(actualSha256.toByteArray(Charsets.US_ASCII), expectedSha256.toByteArray(Charsets.US_ASCII))) {
                throw IOException("Downloaded APK checksum does not match update metadata.")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Hashes the whole file the same way as the download path, but returns false on a mismatch
     * instead of throwing. Read errors still propagate.
     */
    private fun File.hasExpectedSha256(expectedSha256: String): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().buffered().use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        val actualSha256 = digest.digest().joinToString("") { byte ->
            "%02x".format(byte.toInt() and 0xFF)
        }
        return MessageDigest.isEqual(actualSha256.toByteArray(Charsets.US_ASCII), expectedSha256.toByteArray(Charsets.US_ASCII))
    }

    private fun verifyPackage(
        packageManager: PackageManager,
        file: File,
        installedPackageName: String,
        expectedVersionCode: Long
    ) {
        // A null result means the file could not be parsed as an Android package.
        val archiveInfo = packageManager.getPackageArchiveInfo(file.absolutePath, 0)
            ?: throw IOException("Downloaded file is not a valid Android APK.")
        // Both the package name and the version code must match, so an APK for another app or
        // another build is rejected even when its checksum matched.
        if (
            archiveInfo.packageName != installedPackageName ||
            archiveInfo.versionCodeCompat() != expectedVersionCode
        ) {
            throw IOException("Downloaded APK package or version does not match update metadata.")
        }
    }

    private data class UpdateMetadata(
        val versionCode: Long,
        val versionName: String,
        val sha256: String
    )

    /**
     * Android 9 (API 28) and later use longVersionCode. Older releases widen the int versionCode.
     */
    private fun PackageInfo.versionCodeCompat(): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()

    private companion object {
        const val TAG = "VehicleAppUpdate"
        const val UPDATE_METADATA_PATH = "/mobile/vehicle/info.json"
        const val APK_PATH = "/mobile/vehicle/app.apk"
        const val UPDATE_DIRECTORY = "updates"
        const val APK_FILE_NAME = "app.apk"
        /**
         * Applied separately to the connect and read timeouts of each request.
         */
        const val TIMEOUT_MILLIS = 30_000
        /**
         * 200 MiB, which is 209,715,200 bytes.
         */
        const val MAX_APK_SIZE_BYTES = 200L * 1024L * 1024L
    }
}
