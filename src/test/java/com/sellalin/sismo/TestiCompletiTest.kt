/*
 * Opens every route in each catalogue language and collects each on-screen line that holds a
 * missing-text marker. The test fails with the full list rather than at the first hit. Fake
 * services, the Geocoder shadow and a fixed position near L'Aquila give data to screens that need
 * a place. The @After step restores Italian and stops the fake services.
 */
package com.sellalin.sismo

import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.nav.Rotte
import com.sellalin.sismo.prova.GeocoderFinto
import com.sellalin.sismo.prova.Ospite
import com.sellalin.sismo.prova.ServiziFinti
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 4: nessuna rotta, in nessuna delle due lingue, mostra il segno del testo mancante. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderFinto::class], qualifiers = "w411dp-h891dp")
class TestiCompletiTest {

    @get:Rule
    val regola = Ospite.regola()

    private val contesto: Context get() = ApplicationProvider.getApplicationContext()

    @After
    fun via() {
        CatalogoTesti.carica(contesto, CatalogoTesti.Lingua.ITALIANO)
        ServiziFinti.ferma()
    }

    @Test
    fun ogniRottaInEntrambeLeLingue() {
        ServiziFinti.avvia()
        Ospite.mettiPosizione(42.35, 13.40, "L'Aquila", "Abruzzo")
        Ospite.saltaPrimoAvvio()
        val mancanti = mutableListOf<String>()
        // cambiaLingua is used for each language in turn; the @After step reloads Italian
        // afterwards.
        for (lingua in CatalogoTesti.Lingua.entries) {
            CatalogoTesti.cambiaLingua(contesto, lingua)
            // A line counts as missing if it holds either the localized prefix from the catalogue
            // or the fixed literal marker.
            val segni = listOf(CatalogoTesti.testo("interfaccia.manca.prefisso")!!, "[manca nel catalogo")
            for (rotta in Rotte.tutte + Rotte.CHI_E) {
                // For CHI_E, takeIf yields null, so the activity starts at its default screen and
                // the page is reached by tapping the app name.
                val avvio = Ospite.avvia(rotta.takeIf { it != Rotte.CHI_E })
                // Chi siamo si apre dal nome dell'app in cima.
                if (rotta == Rotte.CHI_E) regola.onNodeWithText(CatalogoTesti.testo("interfaccia.nome_app")!!).performClick()
                // Si riapre la fascia dei tasti fissi, per leggere anche quelli.
                val comandi = regola.onAllNodes(hasContentDescription(CatalogoTesti.testo("interfaccia.tasti.comandi")!!, substring = true))
                // The commands strip is tapped only when a node with that description exists; the
                // substring match allows extra text around it.
                if (comandi.fetchSemanticsNodes().isNotEmpty()) comandi.onFirst().performClick()
                regola.waitForIdle()
                // Each matching line is tagged with language code and route, so the failure
                // message says where it appeared.
                Ospite.testiSulloSchermo(regola).filter { riga -> segni.any { it in riga } }
                    .forEach { mancanti += "${lingua.codice} $rotta: $it" }
                avvio.pause().stop().destroy()
            }
        }
        // Comparing with an empty string makes the failure print every entry; distinct drops
        // repeats, such as the same line reported twice on one screen.
        assertEquals("", mancanti.distinct().joinToString("\n"))
    }
}
