package br.com.brarimex.vehicle.ui.theme

import androidx.compose.ui.graphics.Color

// The dark palette of the sign-in screens, which the other screens share.
val loginBackground = Color(0xFF0D1B2A)
val loginSurface = Color(0xFF1B2B3F)
val loginText = Color(0xFFFFFFFF)
val loginMuted = Color(0xFFB0BEC5)
val loginAccent = Color(0xFF1976D2)
