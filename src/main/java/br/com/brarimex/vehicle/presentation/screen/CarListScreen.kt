/*
 * Shows the user's registered cars, loading them once from CarService and rendering them in a
 * scrolling column. The load runs in a LaunchedEffect that fills two pieces of remembered state,
 * cars and errorMessage, and every recomposition reads them. Three outcomes are possible: an error
 * line, an empty-list message, or one card per car showing its plate and its odometer in the
 * country's distance unit. The add button does nothing here except pass the click to onAddCar.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.application.service.CarService
import br.com.brarimex.vehicle.domain.model.Car
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.presentation.format.CountryRegion
import br.com.brarimex.vehicle.ui.theme.loginAccent
import br.com.brarimex.vehicle.ui.theme.loginMuted
import br.com.brarimex.vehicle.ui.theme.loginSurface
import br.com.brarimex.vehicle.ui.theme.loginText

import java.util.concurrent.CancellationException

import kotlin.math.roundToLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CarListScreen(
    carService: CarService,
    countryCode: String,
    onAddCar: () -> Unit
) {
    // Captured during composition because stringResource is composable and cannot be called inside
    // the coroutine below, so the error text is resolved through this context instead.
    val context = LocalContext.current
    var cars by remember { mutableStateOf<List<Car>>(emptyList()) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on carService, so the load runs on first composition and again whenever a different
    // service instance is passed in. The coroutine is cancelled when the screen leaves
    // composition.
    LaunchedEffect(carService) {
        try {
            // The listCars call runs on the IO dispatcher. The result is assigned back on the
            // effect's own dispatcher, and that assignment triggers recomposition.
            cars = withContext(Dispatchers.IO) { carService.listCars() }
            // Clears any earlier failure so a later successful load hides the error line.
            errorMessage = null
            VehicleLogger.i("VehicleApp", "Car screen loaded: cars=${cars.size}")
        } catch (exception: CancellationException) {
            // Rethrown so that cancellation, for example when the screen leaves composition,
            // propagates instead of being logged and shown as a load failure. This catch must stay
            // ahead of the Exception catch, which would otherwise swallow it.
            throw exception
        } catch (exception: Exception) {
            VehicleLogger.e("VehicleApp", "Failed to load cars", exception)
            // The previous cars value is left untouched on failure, so on the first load the list
            // stays empty.
            errorMessage = context.getString(R.string.car_load_failed)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            text = stringResource(R.string.car_registered),
            color = loginText,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )

        Button(
            onClick = onAddCar,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = loginAccent, contentColor = Color.White),
            shape = RoundedCornerShape(14.dp)
        ) {
            Text(stringResource(R.string.common_add_vehicle))
        }

        errorMessage?.let { message ->
            Text(
                text = message,
                color = Color(0xFFB3261E),
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // The empty message needs both no error and an empty list. Because cars starts empty and
        // errorMessage starts null, this text also shows until the first load finishes. When an
        // error is set and the list is empty, the else branch iterates nothing, so only the error
        // line is visible.
        if (errorMessage == null && cars.isEmpty()) {
            Text(
                text = stringResource(R.string.car_empty),
                color = loginMuted,
                style = MaterialTheme.typography.bodyLarge
            )
        } else {
            // Every card is composed at once inside the scrolling Column rather than lazily.
            cars.forEach { car ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = loginSurface),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 18.dp, vertical = 16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                text = stringResource(R.string.car_plate_title),
                                color = loginMuted,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(
                                text = car.placa,
                                color = loginText,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // The odometer is held in kilometres, converted by CountryRegion for
                        // countryCode, then rounded to a whole number; for example, a converted
                        // 12345.6 is displayed as 12346.
                        Text(
                            text = stringResource(
                                R.string.car_odometer_value,
                                CountryRegion.distanceFromKm(car.odometer, countryCode).roundToLong(),
                                CountryRegion.distanceUnit(countryCode)
                            ),
                            color = loginAccent,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}
