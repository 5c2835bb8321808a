/*
 * Runs on the plain JVM and checks the rules of several services and formatters through their
 * outputs: validation messages, which car a trip log is stored under, which GPS fixes count toward
 * distance, and how notification texts, phone numbers and plates are read or reshaped. Each test
 * builds its subject afresh. The trip-log test supplies its own in-memory ActiveCarSelection and
 * TripLogRepository, which record what the service hands them, so no state is shared between
 * tests.
 */
package br.com.brarimex.vehicle.domain

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import br.com.brarimex.vehicle.application.service.ActiveCarSelection
import br.com.brarimex.vehicle.application.service.AuthService
import br.com.brarimex.vehicle.application.service.InternationalPhoneNumber
import br.com.brarimex.vehicle.application.service.TripLogService
import br.com.brarimex.vehicle.domain.model.PixBank
import br.com.brarimex.vehicle.domain.model.PixReceipt
import br.com.brarimex.vehicle.domain.model.TripLog
import br.com.brarimex.vehicle.domain.model.location.Distance
import br.com.brarimex.vehicle.domain.model.location.LocationFix
import br.com.brarimex.vehicle.domain.model.shared.Position
import br.com.brarimex.vehicle.domain.repository.TripLogRepository
import br.com.brarimex.vehicle.domain.service.PixReceiptBankServiceRegistry
import br.com.brarimex.vehicle.domain.service.TripMetricsCalculator
import br.com.brarimex.vehicle.presentation.format.LicensePlateInputFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules the services and formats enforce, on the JVM alone. */
class RulesTest {
    @Test
    fun registrationRejectsEachBadDetailWithItsMessage() {
        val auth = AuthService()
        // Each call changes one detail of an otherwise valid registration and returns the thrown
        // message, so each assertion below isolates one failing rule. The confirmation defaults to
        // the password, so only an explicit mismatch trips that rule.
        fun message(name: String = "Ana", email: String = "ana@example.com", phone: String = "+5511999999999", password: String = "secret123", confirmation: String = password) =
            assertThrows(IllegalArgumentException::class.java) { auth.validateRegistration(name, email, phone, password, confirmation) }.message
        assertEquals("Enter your name.", message(name = " "))
        // An address with no dot after the @ part is refused.
        assertEquals("Enter a valid email address.", message(email = "ana@example"))
        assertEquals("Enter a valid international phone number including its country code, e.g. +55 11 99999-9999.", message(phone = "11999"))
        assertEquals("Password must contain at least 8 characters.", message(password = "short"))
        assertEquals("Passwords do not match.", message(confirmation = "secret124"))
        // Spaces and parentheses around the digits are accepted here, and finishing without an
        // exception is the assertion.
        auth.validateRegistration("Ana", "ana@example.com", "+55 (11) 99999-9999", "secret123", "secret123")
    }

    @Test
    fun aZeroCarIdUsesTheActiveCarAndRemembersWhicheverWasUsed() {
        // The fake keeps the id in a local variable, so the test can read afterwards what the
        // service remembered.
        var active: Long? = null
        val selection = object : ActiveCarSelection {
            override fun getActiveCarId() = active
            override fun setActiveCarId(carId: Long) { active = carId }
        }
        val stored = mutableListOf<Long>()
        val logs = object : TripLogRepository {
            // Records every carId it receives and returns a growing id, so the test can see which
            // car each log was stored under.
            override fun insertTripLog(carId: Long, dateTime: String, position1: Position?, position2: Position?, startedAt: String, velocityKmh: Double?, speedLimitKmh: Double?): Long {
                stored += carId
                return stored.size.toLong()
            }
            override fun getTripLogs(): List<TripLog> = emptyList()
            override fun updateTripLog(id: Long, carId: Long, dateTime: String) = 1
            override fun deleteTripLog(id: Long) = 1
        }
        val service = TripLogService(logs, selection)
        // With no active car yet, id 0 is refused, and nothing is stored, as the final list of two
        // entries shows.
        assertEquals("Select a vehicle.", assertThrows(IllegalArgumentException::class.java) { service.createTripLog(0L, "2026-01-02 08:30") }.message)
        service.createTripLog(7L, "2026-01-02 08:30")
        // After 7 was used, id 0 falls back to 7.
        service.createTripLog(0L, "2026-01-02 09:30")
        assertEquals(listOf(7L, 7L), stored)
        // The explicit id 7 also became the active car.
        assertEquals(7L, active)
    }

    /**
     * Builds a fix on the equator east of the origin, at the given number of seconds. fix(20.0,
     * 1.0) is 20 m east at one second. Accuracy defaults to 5 m, and no sensor speed is given by
     * default.
     */
    private fun fix(metersEast: Double, seconds: Double, accuracy: Double? = 5.0, speed: Double? = null) = LocationFix(
        // About 1.1 m per 0.00001° of longitude at the equator.
        position = Position(0.0, metersEast / 111_195.0),
        accuracyMeters = accuracy,
        elapsedRealtimeNanos = (seconds * 1e9).toLong(),
        speedMetersPerSecond = speed,
    )

    @Test
    fun tripDistanceCountsOnlyCredibleMovement() {
        val calculator = TripMetricsCalculator(Position(0.0, 0.0), Distance.ZERO)
        // Three settling fixes report no distance and no speed.
        (0..2).forEach { assertEquals(0.0, calculator.process(fix(it * 20.0, it.toDouble()))!!.distanceIncrement.meters, 0.0) }
        // The fourth fix is 20 m beyond the third, one second later, and is the first to count. 20
        // m in 1 s is 20 m/s, or 72 km/h.
        val moving = calculator.process(fix(60.0, 3.0))!!
        assertEquals(20.0, moving.distanceIncrement.meters, 0.5)
        assertEquals(72.0, moving.speed!!.kilometersPerHour, 1.0)
        // Poor accuracy, a missing accuracy and an impossible jump are rejected.
        assertNull(calculator.process(fix(80.0, 4.0, accuracy = 16.0)))
        // The same point with no accuracy at all is rejected too, so an accuracy value is
        // required.
        assertNull(calculator.process(fix(80.0, 4.0, accuracy = null)))
        // This is 4,940 m from the last accepted fix (60 m) in one second, about 17,784 km/h.
        assertNull(calculator.process(fix(5_000.0, 4.0)))
        // Crawling below 5 km/h adds nothing but moves the anchor; a sensor speed over 260 km/h is
        // rejected; driving on from the anchor adds again.
        assertEquals(0.0, calculator.process(fix(61.0, 5.0, speed = 1.0))!!.distanceIncrement.meters, 0.0)
        // A sensor speed of 80 m/s is 288 km/h, so the fix is refused even though its position is
        // near.
        assertNull(calculator.process(fix(90.0, 6.0, speed = 80.0)))
        // The crawl moved the anchor to 61 m, so 81 m adds 20 m more. The total is 20 + 0 + 20 =
        // 40 m.
        assertEquals(40.0, calculator.process(fix(81.0, 6.0, speed = 20.0))!!.totalDistance.meters, 0.5)
    }

    @Test
    fun pixNotificationsAreReadPerBank() {
        fun parse(bank: PixBank, text: String) = PixReceiptBankServiceRegistry.forBank(bank).parse(text)
        // Amount before payer, with a thousands dot and a decimal comma: "1.234,56" becomes
        // 1234.56.
        assertEquals(PixReceipt("Maria Silva", 1234.56), parse(PixBank.C6, "Pix recebido: R$ 1.234,56, de Maria Silva, CPF ***.123.456-**"))
        assertEquals(PixReceipt("João Souza", 40.0), parse(PixBank.INTER, "Pix recebido de João Souza no valor de R$ 40,00"))
        assertEquals(PixReceipt("Ana Lima", 12.5), parse(PixBank.OTHER, "Você recebeu um Pix de Ana Lima, R$ 12,50"))
        // An outgoing Pix ("enviado") gives null, not a receipt.
        assertNull(parse(PixBank.C6, "Pix enviado: R$ 10,00 para João"))
        // A zero amount gives null with PixBank.OTHER.
        assertNull(parse(PixBank.OTHER, "Pix recebido de Ana Lima no valor de R$ 0,00"))
    }

    @Test
    fun phoneNumbersNormaliseToInternationalForm() {
        // The region is accepted in lower case, and a national US number gains +1.
        assertEquals("+16502530000", InternationalPhoneNumber.normalize("(650) 253-0000", "us"))
        assertEquals("+5511999999999", InternationalPhoneNumber.normalize("+55 (11) 99999-9999"))
        // Too few digits gives null, not a partial number.
        assertNull(InternationalPhoneNumber.normalize("12345", "US"))
        // An extension makes the whole number invalid.
        assertNull(InternationalPhoneNumber.normalize("+55 11 9999 ext 9"))
        // Country code 0 gives null.
        assertNull(InternationalPhoneNumber.normalize("+0 11 99999-9999"))
    }

    @Test
    fun platesAreFormattedPerCountry() {
        // Puts the cursor at the end of the typed text, as if the user had just typed the last
        // character.
        fun format(text: String, country: String) = LicensePlateInputFormatter.format(TextFieldValue(text, TextRange(text.length)), country)
        // The three-letter, four-digit form gets a hyphen, while the mixed form on the next line
        // stays unbroken.
        assertEquals("ABC-1234", format("abc1234", "BR").text)
        assertEquals("ABC1D23", format("abc1d23", "BR").text)
        assertEquals("1234 BCD", format("1234bcd", "ES").text)
        assertEquals("AB-123-CD", format("ab123cd", "FR").text)
        assertEquals("AB12 CDE", format("ab12cde", "GB").text)
        assertEquals("AB 123 CD", format("ab123cd", "IT").text)
        // Hyphens the user typed are dropped for US plates.
        assertEquals("7ABC123", format("7-abc-123", "US").text)
        // The cursor stays after the same letters and digits it followed.
        assertEquals(TextRange(4), format("abc1", "BR").selection)
    }
}
