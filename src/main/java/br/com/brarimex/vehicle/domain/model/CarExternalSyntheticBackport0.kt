package br.com.brarimex.vehicle.domain.model

/** R8/D8 backport holder. Never referenced directly. */
internal class CarExternalSyntheticBackport0
