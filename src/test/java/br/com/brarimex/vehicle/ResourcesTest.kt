/*
 * Builds one Resources object per locale and walks the static int fields of the string, drawable
 * and mipmap id classes by reflection. A missing string throws, and a picture that fails to decode
 * fails an assertion named after its field.
 */
package br.com.brarimex.vehicle

import android.content.res.Configuration
import android.graphics.BitmapFactory
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

/** Every name in the hand-written R resolves: strings in both languages, and each picture. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /**
     * Copies the app's current configuration and changes only its locale, so every other qualifier
     * stays the same.
     */
    private fun resourcesIn(tag: String) = RuntimeEnvironment.getApplication().createConfigurationContext(
        Configuration(RuntimeEnvironment.getApplication().resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) },
    ).resources

    @Test
    fun everyStringResolvesInEnglishAndPortugueseAndEveryPictureDecodes() {
        val english = resourcesIn("en")
        val portuguese = resourcesIn("pt-BR")
        R.string::class.java.fields.forEach { field ->
            val id = field.getInt(null)
            // getString throws when an id has no value, which fails the test; the returned text
            // itself is not needed.
            english.getString(id)
            portuguese.getString(id)
        }
        // Shows that the Portuguese lookup did not fall back to the English text.
        assertNotEquals(english.getString(R.string.auth_sign_in), portuguese.getString(R.string.auth_sign_in))
        (R.drawable::class.java.fields + R.mipmap::class.java.fields).forEach { field ->
            assertNotNull(field.name, BitmapFactory.decodeResource(english, field.getInt(null)))
        }
    }
}
