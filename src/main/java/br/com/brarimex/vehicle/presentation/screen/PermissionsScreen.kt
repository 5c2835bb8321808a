/*
 * Shows which permissions Android currently grants the app, offers ways to change them, and holds
 * a switch for Pix automatic entry. Grants are read during composition and cached with remember,
 * keyed on a refresh counter. The counter goes up when a permission request returns and whenever
 * the lifecycle owner resumes, which covers coming back from a system settings screen. The Pix
 * card stores its switch in VehiclePreferences and, when it is turned on without notification
 * access, shows a dialog that leads to the access settings.
 */
package br.com.brarimex.vehicle.presentation.screen

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.infrastructure.notification.PixNotificationAccess
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginSurface
import br.com.brarimex.vehicle.ui.theme.loginText

/**
 * True only for PERMISSION_GRANTED; any other result from checkSelfPermission counts as not
 * granted.
 */
private fun Context.isGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * What Android currently allows the app: location, notifications and Pix notification access,
 * with buttons to ask for them or open the system settings.
 */
@Composable
internal fun PermissionsTab(vehiclePreferences: VehiclePreferences) {
    val context = LocalContext.current
    // Bumped when a request returns or the app comes back from the system settings, so the states below are read again.
    var refresh by remember { mutableStateOf(0) }
    // The result map is ignored: whatever the user chose, the states are simply read again.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { refresh += 1 }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: a different owner disposes this effect and registers a fresh
    // observer. ObserverDisposable is the result the effect returns for its disposal, which runs
    // then and when the tab leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) refresh += 1 }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    // Fine location is checked first, so having both reads as precise; coarse alone reads as
    // approximate, and neither reads as not allowed.
    val locationState = remember(refresh) {
        when {
            context.isGranted(Manifest.permission.ACCESS_FINE_LOCATION) -> R.string.settings_precise_allowed
            context.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION) -> R.string.settings_approximate_allowed
            else -> R.string.settings_not_allowed
        }
    }
    val notificationsAllowed = remember(refresh) {
        // From API 33, posting notifications needs the POST_NOTIFICATIONS runtime permission;
        // below that there is no such permission, so the app-wide notification setting is read
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.isGranted(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }
    ScrollingTab {
        Text(stringResource(R.string.settings_permissions), color = loginText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.settings_managed_by_android), color = loginMuted)
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = loginSurface),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                PermissionRow(stringResource(R.string.settings_location), stringResource(locationState))
                PermissionRow(
                    stringResource(R.string.settings_notifications),
                    stringResource(if (notificationsAllowed) R.string.settings_allowed else R.string.settings_not_allowed),
                )
                // Unlike the two rows above, this value is not remembered and is read again on
                // every recomposition.
                PermissionRow(
                    stringResource(R.string.settings_pix_notification_access),
                    stringResource(if (PixNotificationAccess.isGranted(context)) R.string.settings_allowed else R.string.settings_not_allowed),
                )
            }
        }
        // Asks for both location levels so the user may grant either, and adds POST_NOTIFICATIONS
        // only on API 33 and later. Example: on API 31 the array has two entries, on API 34 three.
        Button(
            onClick = {
                val permissions = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissions += Manifest.permission.POST_NOTIFICATIONS
                launcher.launch(permissions.toTypedArray())
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = loginAccent, contentColor = loginText),
        ) { Text(stringResource(R.string.settings_request_permissions)) }
        // Opens this app's details page in the system settings; the ON_RESUME observer refreshes
        // the states when the user comes back.
        TextButton(onClick = {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            )
        }) { Text(stringResource(R.string.settings_open_permission_settings)) }
        TextButton(onClick = { context.startActivity(PixNotificationAccess.settingsIntent()) }) {
            Text(stringResource(R.string.settings_open_pix_notification_access))
        }
    }
}

@Composable
private fun PermissionRow(label: String, state: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = loginMuted, style = MaterialTheme.typography.bodySmall)
        Text(state, color = loginText, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * The Pix auto-entry switch. Turning it on without notification access explains, step by step,
 * how to grant it before opening the system screen.
 */
@Composable
internal fun PixAutoEntryCard(vehiclePreferences: VehiclePreferences) {
    val context = LocalContext.current
    // Read from the preferences once, when the card enters composition; after that the switch
    // drives both this state and the stored value.
    var enabled by remember { mutableStateOf(vehiclePreferences.isPixAutoEntryEnabled) }
    var showAccessDialog by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = loginSurface),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(stringResource(R.string.settings_pix_auto_entry), color = loginMuted, style = MaterialTheme.typography.bodySmall)
                Text(stringResource(R.string.settings_pix_auto_entry_description), color = loginText, style = MaterialTheme.typography.bodyLarge)
            }
            // On each toggle the preference is written first, then the local state, and then
            // requestRescan gets the new value. The dialog opens only when switching on without
            // notification access: switching off never shows it, and switching on with access
            // already granted goes straight through.
            Switch(
                checked = enabled,
                onCheckedChange = { checked ->
                    vehiclePreferences.isPixAutoEntryEnabled = checked
                    enabled = checked
                    PixNotificationAccess.requestRescan(context, checked)
                    showAccessDialog = checked && !PixNotificationAccess.isGranted(context)
                },
            )
        }
    }
    // Dismissing or cancelling only closes the dialog; the switch and the stored preference stay
    // on. Confirming closes the dialog before starting the settings activity.
    if (showAccessDialog) {
        AlertDialog(
            onDismissRequest = { showAccessDialog = false },
            title = { Text(stringResource(R.string.pix_permission_dialog_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stringResource(R.string.pix_permission_dialog_message))
                    Text(stringResource(R.string.pix_permission_tutorial_step_one))
                    Text(stringResource(R.string.pix_permission_tutorial_step_two))
                    Text(stringResource(R.string.pix_permission_tutorial_step_three))
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showAccessDialog = false
                    context.startActivity(PixNotificationAccess.settingsIntent())
                }) { Text(stringResource(R.string.settings_open_pix_notification_access)) }
            },
            dismissButton = { TextButton(onClick = { showAccessDialog = false }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
}
