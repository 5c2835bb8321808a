/*
 * Lists every recorded fill-up as a card, converting stored liters, kilometres and km per liter
 * into the selected country's units and currency. The history is read once on the IO dispatcher
 * when the tab enters composition, keyed on the service. There is no refresh key here, so a new
 * entry appears the next time the tab is composed. Coordinates are added to a card only when the
 * location-card preference is on and the entry has both values.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.application.service.FuelService
import br.com.brarimex.vehicle.domain.model.FuelHistoric
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.presentation.format.CountryRegion
import br.com.brarimex.vehicle.presentation.format.fuelTypeLabelRes
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginSurface
import br.com.brarimex.vehicle.ui.theme.loginText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every fill-up with its car, fuel, volume, price, distance and consumption in the country's
 * units; the location only while location cards are on.
 */
@Composable
internal fun FuelHistoryTab(
    fuelService: FuelService,
    vehiclePreferences: VehiclePreferences,
    countryCode: String,
) {
    // Passed to the number and currency formatters for their locale-dependent output.
    val context = LocalContext.current
    var history by remember { mutableStateOf<List<FuelHistoric>>(emptyList()) }
    // Keyed only on the service, so the list is fetched once per composition of the tab and not
    // after later saves.
    LaunchedEffect(fuelService) {
        history = withContext(Dispatchers.IO) { fuelService.listHistory() }
    }
    // Read from the preferences on each recomposition rather than held as state here.
    val showLocation = vehiclePreferences.showLocationCard
    ScrollingTab {
        Text(stringResource(R.string.fuel_history_title), color = loginText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.fuel_history_description), color = loginMuted)
        // Until the load finishes the list is empty, so the empty text also shows briefly while
        // loading.
        if (history.isEmpty()) {
            Text(stringResource(R.string.fuel_empty), color = loginMuted)
        }
        history.forEach { entry ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = loginSurface),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The car's plate fills the placeholder of the card's heading string.
                    Text(stringResource(R.string.fuel_car_value, entry.placa), color = loginText, fontWeight = FontWeight.Bold)
                    Text(stringResource(fuelTypeLabelRes(entry.fuelType)), color = loginMuted)
                    // Volume is stored in liters and converted to the country's unit, then shown
                    // with three decimals.
                    Text(
                        stringResource(R.string.fuel_liters, CountryRegion.volumeUnit(countryCode)) + ": " +
                            CountryRegion.formatNumber(CountryRegion.volumeFromLiters(entry.liters, countryCode), context, countryCode, decimals = 3),
                        color = loginMuted,
                    )
                    // The price label carries the country's currency code, and the value is
                    // formatted in that currency.
                    Text(
                        stringResource(R.string.fuel_total_price, CountryRegion.currencyCode(countryCode)) + ": " + CountryRegion.formatCurrency(entry.totalPrice, context, countryCode),
                        color = loginMuted,
                    )
                    // Distance is final minus initial odometer in kilometres, converted to the
                    // country's unit with no decimals; for example, 12500 minus 12000 gives 500 km
                    // before conversion.
                    Text(
                        stringResource(R.string.fuel_distance_driven) + ": " + CountryRegion.formatNumber(
                            CountryRegion.distanceFromKm(entry.finalOdometer - entry.initialOdometer, countryCode), context, countryCode, decimals = 0,
                        ) + " " + CountryRegion.distanceUnit(countryCode),
                        color = loginMuted,
                    )
                    Text(
                        stringResource(R.string.fuel_consumption_label) + ": " + (
                            entry.consumptionKmPerLiter?.let {
                                stringResource(
                                    R.string.fuel_consumption_value,
                                    CountryRegion.formatNumber(CountryRegion.consumptionFromKmPerLiter(it, countryCode), context, countryCode),
                                    CountryRegion.consumptionUnit(countryCode),
                                )
                            } ?: stringResource(R.string.fuel_consumption_unavailable)
                            ),
                        color = loginText,
                    )
                    // Copied to locals so that the null checks below smart-cast them for the
                    // format arguments.
                    val latitude = entry.latitude
                    val longitude = entry.longitude
                    if (showLocation && latitude != null && longitude != null) {
                        Text(stringResource(R.string.fuel_location_value, latitude, longitude), color = loginMuted)
                    }
                }
            }
        }
    }
}
