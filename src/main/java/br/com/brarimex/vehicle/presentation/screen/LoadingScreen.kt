/*
 * Renders a centered column that switches between a spinner state and a failure state on the
 * isLoading flag. The caller owns both flags and the retry callback. The screen keeps no state of
 * its own, so it only redraws when those inputs change.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginBackground
import br.com.brarimex.vehicle.ui.theme.loginText

/**
 * Loading screen shown while vehicles are loading or after loading failed.
 *
 * @param isLoading Whether vehicle loading is still running.
 * @param errorMessage Message displayed after a failed loading attempt.
 * @param onRetry Callback invoked when the user taps the retry button.
 */
@Composable
fun LoadingScreen(isLoading: Boolean, errorMessage: String?, onRetry: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize().background(loginBackground),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // isLoading takes priority: while it is true, a non-null errorMessage is not shown.
            if (isLoading) {
                CircularProgressIndicator(color = loginAccent)
                Text(
                    text = stringResource(R.string.loading_vehicles),
                    color = loginText,
                    style = MaterialTheme.typography.bodyLarge
                )
            } else {
                // A null errorMessage falls back to the generic loading_failed text. The
                // horizontal padding keeps long messages off the screen edges.
                Text(
                    text = errorMessage ?: stringResource(R.string.loading_failed),
                    modifier = Modifier.padding(horizontal = 24.dp),
                    color = loginText,
                    style = MaterialTheme.typography.bodyLarge
                )
                // The retry tap is only forwarded. The screen does not switch back to the spinner
                // itself, so the caller must set isLoading to true again.
                Button(onClick = onRetry) { Text(stringResource(R.string.common_retry)) }
            }
        }
    }
}
