package br.com.brarimex.vehicle.presentation.component

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginBackground
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginText

/**
 * Cores dos campos de entrada da tela de login.
 * Campos somente leitura usam o fundo opaco; os demais, translúcido.
 */
@Composable
fun loginFieldColors(readOnly: Boolean = false): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = loginText,
    unfocusedTextColor = loginText,
    focusedContainerColor = if (readOnly) loginBackground else loginBackground.copy(alpha = 0.35f),
    unfocusedContainerColor = if (readOnly) loginBackground else loginBackground.copy(alpha = 0.35f),
    cursorColor = loginAccent,
    focusedBorderColor = loginAccent,
    unfocusedBorderColor = loginMuted.copy(alpha = 0.45f),
    focusedLabelColor = loginAccent,
    unfocusedLabelColor = loginMuted,
    focusedPlaceholderColor = loginMuted.copy(alpha = 0.7f),
    unfocusedPlaceholderColor = loginMuted.copy(alpha = 0.7f),
)
