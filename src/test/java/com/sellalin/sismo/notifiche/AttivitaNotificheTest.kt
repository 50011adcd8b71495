/*
 * Opens AttivitaNotifiche on its own. Tapping the monitoring switch must turn ServizioSorveglianza
 * on and start it, and the close button must finish the activity. All labels come from
 * CatalogoTesti, and the `!!` makes a missing catalogue key fail at once instead of searching for
 * null.
 */
package com.sellalin.sismo.notifiche

import android.app.Application
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.prova.Ospite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J37: il foglio degli avvisi accende la sorveglianza e il suo tasto lo chiude. */
@RunWith(RobolectricTestRunner::class)
class AttivitaNotificheTest {

    @get:Rule
    val regola = Ospite.regola()

    @Test
    fun interruttoreAccendeLaSorveglianzaEChiudiFinisce() {
        val app: Application = ApplicationProvider.getApplicationContext()
        val attivita = Robolectric.buildActivity(AttivitaNotifiche::class.java).setup().get()
        regola.onNodeWithText(CatalogoTesti.testo("notifiche.impostazioni.titolo")!!).assertExists()

        regola.onNodeWithText(CatalogoTesti.testo("notifiche.impostazioni.sorveglianza")!!).performClick()
        // Waiting for idle lets the click's effects settle before the service state is read.
        regola.waitForIdle()
        assertTrue(ServizioSorveglianza.accesa(app))
        // Robolectric records started services, so the next one must be the monitoring service.
        assertEquals(ServizioSorveglianza::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        // performScrollTo brings the close button into view before the click.
        regola.onNodeWithText(CatalogoTesti.testo("notifiche.impostazioni.chiudi")!!).performScrollTo().performClick()
        regola.waitForIdle()
        // isFinishing is true once the close button has called finish.
        assertTrue(attivita.isFinishing)
    }
}
