/*
 * Tests moving between routes from the Pace root: forward through the route buttons, back through
 * the system back dispatcher or the "torna a" button, and finishing the activity at the root. A
 * second case starts on a route named at launch. The fixed w411dp-h891dp screen size keeps the
 * layout the same between runs. Labels are built from the catalogue, so the tests follow whichever
 * strings are loaded.
 */
package com.sellalin.sismo

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.nav.Rotte
import com.sellalin.sismo.prova.Ospite
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J2: tasti di Pace, indietro, "torna a" e l'indietro di sistema alla radice. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NavigazioneTest {

    @get:Rule
    val regola = Ospite.regola()

    @Before
    fun primoAvvioFatto() = Ospite.saltaPrimoAvvio()

    private fun testo(chiave: String) = CatalogoTesti.testo(chiave)!!
    /**
     * The label is a template, and {nome} is replaced with the route's shown name, so
     * tornaA("PACE") gives the text of the button back to Pace.
     */
    private fun tornaA(rotta: String) = testo("interfaccia.tasti.torna_a").replace("{nome}", Rotte.nome(rotta))
    /**
     * onFirst because the same text may appear on more than one node; scroll first because the
     * button may lie off screen.
     */
    private fun tocca(testo: String) = regola.onAllNodesWithText(testo).onFirst().performScrollTo().performClick()

    @Test
    fun daPaceAvantiEIndietro() {
        // get() returns the activity itself, needed for its back dispatcher and isFinishing.
        val attivita = Ospite.avvia().get()
        val pace = testo("interfaccia.pace.titolo")
        // Alla radice non c'e' "torna a".
        regola.onAllNodesWithText(tornaA("PACE")).assertCountEquals(0)

        tocca(Rotte.nome("S18"))
        regola.onNodeWithText(pace).assertDoesNotExist()
        regola.onNodeWithText(Rotte.nome("S18")).assertIsDisplayed()
        // From S18, one system back press is expected to return to Pace.
        attivita.onBackPressedDispatcher.onBackPressed()
        regola.onNodeWithText(pace).assertIsDisplayed()

        tocca(Rotte.nome("S21"))
        // The button on S21 names PACE as its target, so pressing it must land back on the root.
        regola.onNodeWithText(tornaA("PACE")).performClick()
        regola.onNodeWithText(pace).assertIsDisplayed()

        // Alla radice l'indietro di sistema chiude l'attivita'.
        assertFalse(attivita.isFinishing)
        // At the root nothing is left to pop, so the back press is expected to finish the
        // activity.
        attivita.onBackPressedDispatcher.onBackPressed()
        assertTrue(attivita.isFinishing)
    }

    @Test
    fun rottaDallIntentoETornaAS2() {
        // Starting with "S2" opens that route instead of Pace; on S2 itself no button leads back
        // to S2.
        Ospite.avvia("S2")
        regola.onAllNodesWithText(Rotte.nome("S3")).onFirst().assertExists()
        regola.onAllNodesWithText(tornaA("S2")).assertCountEquals(0)

        tocca(Rotte.nome("S3"))
        regola.onNodeWithText(testo("calma.titolo")).assertIsDisplayed()
        // S3 is recognised by calma.titolo; its return button names S2, and S2's S3 button must
        // show again afterwards.
        regola.onNodeWithText(tornaA("S2")).performClick()
        regola.onAllNodesWithText(Rotte.nome("S3")).onFirst().assertExists()
        regola.onNodeWithText(testo("calma.titolo")).assertDoesNotExist()
    }
}
