/*
 * Tests the CHIEDI assistant as the app opens it. Ready-made questions lead to a refusal with a
 * nearby card, to the emergency numbers, or to a route. Typed sentences are routed to emergency
 * screens or answered with a refusal. Opening over S2, or within a minute of a stored event, gives
 * the acute-phase mode with no text field. Spoken input runs through Robolectric shadows of
 * SpeechRecognizer and TextToSpeech. avvia stores the activity that indietro uses, so avvia must
 * run first in each test. scrivi types into the single editable field and presses the assistant's
 * button.
 */
package com.sellalin.sismo.assistente

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.sellalin.sismo.MainActivity
import androidx.test.core.app.ApplicationProvider
import com.sellalin.sismo.dati.ArchivioLocale
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dominio.EventoSismico
import com.sellalin.sismo.nav.Rotte
import com.sellalin.sismo.prova.Ospite
import com.sellalin.sismo.prova.premi
import com.sellalin.sismo.prova.verifica
import com.sellalin.sismo.ui.common.t
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** J31: l'assistente CHIEDI come lo apre l'app, con domande pronte, scritte e dette a voce. */
@RunWith(RobolectricTestRunner::class)
class ChiediTest {

    /**
     * Set by avvia; indietro uses it, so calling indietro before avvia throws.
     */
    @get:Rule val regola = Ospite.regola()
    private lateinit var attivita: MainActivity

    @Before
    fun prepara() = Ospite.saltaPrimoAvvio()

    private fun avvia(rotta: String = "CHIEDI") {
        attivita = Ospite.avvia(rotta).get()
        regola.waitForIdle()
    }

    private fun indietro() {
        attivita.onBackPressedDispatcher.onBackPressed()
        regola.waitForIdle()
    }

    private fun scrivi(frase: String) {
        // Matching on hasSetTextAction alone is enough because outside the acute phase there is
        // exactly one editable field, as asserted below.
        regola.onNode(hasSetTextAction()).performScrollTo().performTextInput(frase)
        regola.premi(Assistente.nomeTasto())
    }

    // S2 elenca le altre schermate d'emergenza; S5 mostra il blocco "intrappolato".
    private fun suS2() = regola.verifica(Rotte.nome("S4"))
    /**
     * S5 is recognised by the title of the "intrappolato" action, since it shows that block.
     */
    private fun suS5() = regola.verifica(CatalogoTesti.azione("intrappolato")!!.titolo)

    @Test
    fun domandePronteDannoRottaRifiutoONumeri() {
        avvia()
        // Keyed by action code; getValue throws for a missing code, which fails the test instead
        // of pressing nothing.
        val pronte = Assistente.domandePronte().associateBy { it.azione }
        // Un argomento vietato: rifiuto specifico e la scheda piu' vicina da aprire.
        val rientro = pronte.getValue("RIFIUTO_RIENTRO").testo
        // Computed before pressing, so the expected card comes from Recupero directly and not from
        // what the screen shows.
        val vicina = Recupero.piuVicina(rientro)!!.scheda
        regola.premi(rientro)
        regola.verifica(Assistente.rifiutoTitolo())
        regola.verifica(Assistente.rifiutoSpecifico("RIFIUTO_RIENTRO")!!)
        // The second refusal button, index 1, is the one expected to open the nearest card.
        regola.premi(Assistente.rifiutoTasti()[1])
        regola.verifica(vicina.testo)
        regola.premi(Assistente.etichetta("tasto_torna"))
        // I numeri.
        regola.premi(pronte.getValue("APRI_NUMERI").testo)
        // The first catalogue number must be shown as "number - chi".
        val primo = CatalogoTesti.numeri().first()
        regola.verifica("${primo.numero} - ${primo.chi}")
        regola.premi(Assistente.etichetta("tasto_torna"))
        // Una rotta.
        regola.premi(pronte.getValue("APRI_S2").testo)
        suS2()
    }

    @Test
    fun scrittoFuoriDallaFaseAcutaInstrada() {
        avvia()
        assertEquals(1, regola.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size)
        // Fuori dalla fase acuta (nessuna S2 nella pila) si puo' scrivere.
        scrivi("Sono intrappolato sotto le macerie")
        suS5()
        indietro()
        // Due espressioni di S6 (fumo, fuoco) contro una di S4 (ferito): vince il conteggio, non la precedenza.
        scrivi("C'e' fumo e fuoco in cucina, un ferito")
        regola.verifica(CatalogoTesti.azione("gas")!!.titolo)
        indietro()
        // Incerto (la parola e' negata): si chiede, e il si' apre la sua rotta.
        scrivi("non c'e' nessun ferito")
        // The negated word gives an uncertain match, so the disambiguation question is shown;
        // answering yes opens S2.
        regola.verifica(InstradatoreEmergenza.domandaDisambigua()!!.domanda)
        regola.premi(Assistente.etichetta("si"))
        suS2()
        indietro()
        scrivi("Il mio palazzo e' sicuro?")
        regola.verifica(Assistente.rifiutoSpecifico("RIFIUTO_EDIFICIO")!!)
    }

    @Test
    fun sopraS2FaseAcutaSenzaCampoScritto() {
        avvia("S2")
        // Il tasto Chiedi della cornice (fascia dei tasti da riaprire) apre CHIEDI sopra S2:
        // fase acuta, niente scrittura.
        regola.premi(regola.onNode(hasContentDescription(t("interfaccia.tasti.comandi"), substring = true) and hasClickAction()))
        regola.premi(CatalogoTesti.testo("interfaccia.tasti.chiedi")!!)
        regola.verifica(Assistente.etichetta("motore_fase_acuta"))
        // Opened over S2, the assistant is in acute phase and offers no field to type in.
        assertEquals(0, regola.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size)
    }

    @Test
    fun nelPrimoMinutoDallEventoMostratoSoloRispostePronte() {
        // The event time is ten seconds (10_000 ms) before now, inside the first minute, so the
        // acute-phase mode is expected without any S2 on the stack.
        ArchivioLocale.apri(ApplicationProvider.getApplicationContext())
        ArchivioLocale.salvaEventi(listOf(
            EventoSismico("E1", System.currentTimeMillis() - 10_000, 42.35, 13.40, 9.0, 4.2, "", "Prova", false)))
        avvia()
        regola.verifica(Assistente.etichetta("motore_fase_acuta"))
    }

    @Test
    fun detteAVoceRispondeConUnaSchedaLettaAdAltaVoce() {
        avvia()
        // The microphone permission is granted and on-device recognition reported available before
        // the speak button is pressed.
        shadowOf(attivita.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        // Il motore di sintesi del telefono e' pronto.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        val scheda = CatalogoTesti.scheda("SCH_MAGNITUDO")!!
        regola.premi(Assistente.etichetta("tasto_parla"))
        regola.verifica(Assistente.etichetta("ascolto_in_corso"))
        // Runs the work queued on the main looper, so a recogniser exists before results are
        // injected into it.
        ShadowLooper.idleMainLooper()
        val risultati = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("magnitudo e intensita"))
        }
        // The results are delivered to the latest recogniser, as if the user had said the phrase.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(risultati)
        regola.waitForIdle()
        val risposta = Assistente.rispostaDaScheda(scheda)
        regola.verifica(risposta.frasi.last())
        val detto = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        // Every sentence of the answer, in order, must have been spoken, and the last one must be
        // on screen.
        assertEquals(risposta.frasi, detto)
    }
}
