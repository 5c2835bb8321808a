/*
 * Collects a DeviceInfo snapshot from the secure-settings ANDROID_ID, the fixed Build fields and
 * the current wall-clock time. The serial number is read separately and becomes null when the
 * platform denies access, so consumers of DeviceInfo must handle a null serial.
 */
package br.com.brarimex.vehicle.infrastructure.device

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings

import br.com.brarimex.vehicle.domain.model.DeviceInfo
import br.com.brarimex.vehicle.domain.repository.DeviceInfoProvider

/**
 * Leitor Android de identificadores e propriedades físicas do aparelho.
 */
@Suppress("DEPRECATION")
class AndroidDeviceInfoProvider(
    context: Context
) : DeviceInfoProvider {
    private val appContext = context.applicationContext

    override fun getDeviceInfo(): DeviceInfo {
        val androidId = Settings.Secure.getString(
            appContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )

        // The Build values are fixed for the process, but collectedAtEpochMillis is taken at each
        // call, so every snapshot carries its own timestamp.
        return DeviceInfo(
            androidId = androidId,
            manufacturer = Build.MANUFACTURER,
            brand = Build.BRAND,
            model = Build.MODEL,
            device = Build.DEVICE,
            product = Build.PRODUCT,
            hardware = Build.HARDWARE,
            androidVersion = Build.VERSION.RELEASE,
            sdkInt = Build.VERSION.SDK_INT,
            securityPatch = Build.VERSION.SECURITY_PATCH,
            fingerprint = Build.FINGERPRINT,
            supportedAbis = Build.SUPPORTED_ABIS.toList(),
            collectedAtEpochMillis = System.currentTimeMillis(),
            serialNumber = readSerialNumber()
        )
    }

    /**
     * Tenta ler o número serial apenas se o dispositivo e as permissões
     * atuais permitirem. Aparelhos ou builds sem acesso retornam nulo.
     */
    @SuppressLint("HardwareIds")
    private fun readSerialNumber(): String? = try {
        // Build.getSerial exists from API 26 and throws SecurityException without the required
        // phone-state permission; older releases expose the Build.SERIAL field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Build.getSerial()
        } else {
            Build.SERIAL
        }
    } catch (_: SecurityException) {
        // Only SecurityException becomes null, and any other exception propagates to the caller of
        // getDeviceInfo.
        null
    }
}
