package br.com.brarimex.vehicle

import br.com.brarimex.vehicle.stubs.AndroidKeyStoreStandIn
import br.com.brarimex.vehicle.stubs.StubApiServer
import org.junit.rules.ExternalResource
import java.io.File

/**
 * Starts the API stand-in and points the app at it, with the device keystore stand-in installed,
 * before the activity under test launches.
 */
class ApiStandInRule(private val updateDirectory: () -> File? = { null }) : ExternalResource() {
    lateinit var server: StubApiServer

    override fun before() {
        AndroidKeyStoreStandIn.install()
        server = StubApiServer(updateDirectory = updateDirectory()).start()
        System.setProperty("vehicle.api.baseUrl", server.baseUrl)
    }

    override fun after() {
        // Compose applies snapshot changes from a UI dispatcher that lives as long as the JVM. A
        // callback it posted and Robolectric drops between tests stalls it for every later test.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        System.clearProperty("vehicle.api.baseUrl")
        server.stop()
    }
}
