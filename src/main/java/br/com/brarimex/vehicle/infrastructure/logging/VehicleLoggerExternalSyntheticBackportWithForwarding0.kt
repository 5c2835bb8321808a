package br.com.brarimex.vehicle.infrastructure.logging
