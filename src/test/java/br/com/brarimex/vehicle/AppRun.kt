package br.com.brarimex.vehicle

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start under the Robolectric host, as the README's run command gives it: the API
 * stand-in runs, MainActivity starts, and the screen it reaches is written to target/screen.png
 * with its text printed. -Dvehicle.run.email/-Dvehicle.run.password sign in first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    private val api = ApiStandInRule()
    private val compose = createAppRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    @Test
    fun run() {
        compose.waitForText("Sign in")
        val email = System.getProperty("vehicle.run.email")
        if (email != null) {
            compose.registerAccount(email = email, password = System.getProperty("vehicle.run.password", "secret123"))
            compose.waitForText("Spending at a glance")
        }
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.absolutePath}")
        println(compose.screenText())
    }
}
