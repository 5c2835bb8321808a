/*
 * Closed set of Pix bank identifiers; adding a value breaks every exhaustive when over it.
 */
package br.com.brarimex.vehicle.domain.model

enum class PixBank  {
    C6, INTER, OTHER
}
