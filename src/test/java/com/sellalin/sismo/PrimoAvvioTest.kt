package com.sellalin.sismo

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.nav.Rotte
import com.sellalin.sismo.prova.Ospite
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: il primo avvio passa da onestà e spiegazioni, poi Pace; il secondo va dritto a Pace. */
@RunWith(RobolectricTestRunner::class)
class PrimoAvvioTest {

    @get:Rule
    val regola = Ospite.regola()

    private fun testo(chiave: String) = CatalogoTesti.testo(chiave)!!

    @Test
    fun primoAvvioPoiPace() {
        val avvio = Ospite.avvia()
        val attivita = avvio.get()

        // Onestà: il tasto resta bloccato finché non si legge fino in fondo.
        val conferma = regola.onNodeWithText(testo("interfaccia.primo_avvio.conferma"))
        conferma.assertIsNotEnabled()
        regola.onNode(hasScrollAction()).performTouchInput { repeat(12) { swipeUp() } }
        conferma.assertIsEnabled().performClick()

        // Le due spiegazioni, ognuna con "Consenti" e il permesso concesso.
        for (chiave in listOf("interfaccia.permessi.notifiche", "interfaccia.permessi.posizione")) {
            regola.onNodeWithText(testo(chiave)).assertIsDisplayed()
            regola.onNodeWithText(testo("interfaccia.permessi.consenti")).performScrollTo().performClick()
            regola.waitForIdle()
            Ospite.concediPermessiRichiesti(attivita)
            regola.waitForIdle()
        }

        // Pace: un tasto grande per ogni rotta del tempo di pace.
        regola.onNodeWithText(testo("interfaccia.pace.titolo")).assertIsDisplayed()
        for (rotta in Rotte.inTempoDiPace) {
            regola.onAllNodesWithText(Rotte.nome(rotta)).onFirst().performScrollTo().assertIsDisplayed()
        }
        avvio.pause().stop().destroy()

        // Secondo avvio: dritto a Pace.
        Ospite.avvia()
        regola.onNodeWithText(testo("interfaccia.pace.titolo")).assertIsDisplayed()
    }
}
