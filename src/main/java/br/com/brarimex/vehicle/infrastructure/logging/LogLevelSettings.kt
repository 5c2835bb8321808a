/*
 * Switches for each log category; all are on by default except debug.
 */
package br.com.brarimex.vehicle.infrastructure.logging

data class LogLevelSettings(
    val error: Boolean = true,
    val info: Boolean = true,
    val debug: Boolean = false,
    val warn: Boolean = true,
    val sync: Boolean = true,
)
