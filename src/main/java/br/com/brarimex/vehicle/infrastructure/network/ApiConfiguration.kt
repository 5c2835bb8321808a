package br.com.brarimex.vehicle.infrastructure.network

object ApiConfiguration {
    const val BASE_URL = "https://api.fleet.example"

    /**
     * The system property vehicle.api.baseUrl points the app at another server, such as the
     * stand-in from stubs/ on this machine; BASE_URL otherwise.
     */
    val baseUrl: String
        get() = System.getProperty("vehicle.api.baseUrl")?.trimEnd('/') ?: BASE_URL

    /**
     * Leading slashes are trimmed, so "/trips" and "trips" give the same URL without "//".
     */
    fun endpoint(path: String): String {
        return "$baseUrl/${path.trimStart('/')}"
    }
}
