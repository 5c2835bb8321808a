package br.com.brarimex.vehicle.infrastructure.network

object ApiConfiguration {
    const val BASE_URL = "https://api.fleet.example"

    /**
     * Leading slashes are trimmed, so "/trips" and "trips" give the same URL without "//".
     */
    fun endpoint(path: String): String {
        return "$BASE_URL/${path.trimStart('/')}"
    }
}
