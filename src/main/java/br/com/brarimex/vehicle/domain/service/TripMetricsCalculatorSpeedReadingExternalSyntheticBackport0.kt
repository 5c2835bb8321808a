package br.com.brarimex.vehicle.domain.service

class `TripMetricsCalculator$SpeedReading$$ExternalSyntheticBackport0`
