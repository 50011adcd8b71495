/*
 * Robolectric tests for the IT/EN language switch, built on the shared CatalogoTesti singleton
 * that both the UI and the tests read strings from. The first test presses the English button and
 * compares strings read before and after the switch. It then relaunches with the catalogue forced
 * back to Italian, to check that the choice is restored on launch. The second test wraps the
 * context so that only the first asset read fails, and checks that the catalogue falls back to
 * Italian. Ospite supplies the Compose rule and launches the activity.
 */
package com.sellalin.sismo

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.nav.Rotte
import com.sellalin.sismo.prova.Ospite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.FileNotFoundException

/** J3: il tasto IT/EN ricarica i testi nell'altra lingua e la scelta resta; ripiego sull'italiano. */
@RunWith(RobolectricTestRunner::class)
class LinguaTest {

    @get:Rule
    val regola = Ospite.regola()

    /**
     * A getter, so the application context is fetched at each use rather than once when the test
     * instance is built.
     */
    private val contesto: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * The catalogue is process-wide state, so without this reset an English catalogue would leak
     * into the next test.
     */
    @After
    fun tornaItaliano() = CatalogoTesti.carica(contesto, CatalogoTesti.Lingua.ITALIANO)

    @Test
    fun tastoLinguaPassaAllIngleseEResta() {
        Ospite.saltaPrimoAvvio()
        val avvio = Ospite.avvia()
        // Read before the switch, so the Italian strings can later be compared with the English
        // ones from the same keys.
        val titoloIt = CatalogoTesti.testo("interfaccia.pace.titolo")!!
        val rottaIt = Rotte.nome("S18")
        regola.onNodeWithText(titoloIt).assertIsDisplayed()

        // The button is found by the English language's own label as content description; onFirst
        // picks one node if several carry it.
        regola.onAllNodesWithContentDescription(CatalogoTesti.Lingua.INGLESE.etichetta).onFirst().performClick()
        regola.waitForIdle()

        // Same key re-read after the click: a different value proves the catalogue itself was
        // reloaded, not only the screen.
        val titoloEn = CatalogoTesti.testo("interfaccia.pace.titolo")!!
        val rottaEn = Rotte.nome("S18")
        assertNotEquals(titoloIt, titoloEn)
        assertNotEquals(rottaIt, rottaEn)
        regola.onNodeWithText(titoloEn).assertIsDisplayed()
        // Route names also come from the catalogue, so finding S18 under its English name shows
        // the Pace list was redrawn.
        regola.onAllNodesWithText(rottaEn).onFirst().performScrollTo().assertIsDisplayed()
        regola.onNodeWithText(titoloIt).assertDoesNotExist()

        // Un nuovo avvio (processo nuovo: catalogo di partenza in italiano) resta in inglese.
        avvio.pause().stop().destroy()
        // Forcing Italian imitates a fresh process; an English title after launch means the saved
        // choice was read back on start.
        CatalogoTesti.carica(contesto, CatalogoTesti.Lingua.ITALIANO)
        Ospite.avvia()
        regola.onNodeWithText(titoloEn).assertIsDisplayed()
    }

    @Test
    fun fileIngleseIlleggibileRipiegaSullItaliano() {
        CatalogoTesti.carica(contesto, CatalogoTesti.Lingua.ITALIANO)
        val italiano = CatalogoTesti.testo("interfaccia.pace.titolo")
        // Il primo file aperto (quello inglese) non si legge; l'italiano si'.
        val senzaInglese = object : ContextWrapper(contesto) {
            // Counts getAssets calls: aperture++ == 0 is true only on the first call, so only the
            // first file open fails.
            var aperture = 0
            override fun getAssets(): AssetManager {
                if (aperture++ == 0) throw FileNotFoundException(CatalogoTesti.Lingua.INGLESE.file)
                return super.getAssets()
            }
        }
        // English is requested but the expected outcome is the Italian text, with lingua reporting
        // ITALIANO as the language actually loaded.
        CatalogoTesti.carica(senzaInglese, CatalogoTesti.Lingua.INGLESE)
        assertEquals(italiano, CatalogoTesti.testo("interfaccia.pace.titolo"))
        assertEquals(CatalogoTesti.Lingua.ITALIANO, CatalogoTesti.lingua)
    }
}
