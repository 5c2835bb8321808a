/*
 * Shows a fixed about tab inside ScrollingTab: a title, the version line, descriptive paragraphs
 * and a changelog entry, all taken from string resources. Headings use loginText and bold, body
 * text uses loginMuted. It holds no state and reads nothing but resources and build values.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import br.com.brarimex.vehicle.BuildConfig
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginText

@Composable
internal fun AboutTab() {
    ScrollingTab {
        Text(stringResource(R.string.about_title), color = loginText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        // The build's version name and code fill the two placeholders of about_version.
        Text(stringResource(R.string.about_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE), color = loginText)
        Text(stringResource(R.string.about_description), color = loginMuted)
        Text(stringResource(R.string.about_trip_tracking), color = loginMuted)
        Text(stringResource(R.string.about_branding_description), color = loginMuted)
        Text(stringResource(R.string.about_changelog_title), color = loginText, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.about_changelog_entry), color = loginMuted)
    }
}
