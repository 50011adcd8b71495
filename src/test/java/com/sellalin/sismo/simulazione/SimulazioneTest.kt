/*
 * Drives the simulation screen end to end. Each test launches the app at route "SIMULAZIONE", with
 * first run skipped, location granted and a fixed position. The test picks each scenario option
 * through its accessible label. It computes the expected level by passing the same scenario to
 * MotoreSimulazione.componi, then checks the preview, the start with its trial frame, S1, an
 * update and the exit. Simulazione holds global state, so it is reset both before and after each
 * test.
 */
package com.sellalin.sismo.simulazione

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.test.core.app.ApplicationProvider
import com.sellalin.sismo.MainActivity
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dominio.Contesto
import com.sellalin.sismo.dominio.PosizioneUtente
import com.sellalin.sismo.nav.Rotte
import com.sellalin.sismo.prova.GeocoderFinto
import com.sellalin.sismo.prova.Ospite
import com.sellalin.sismo.prova.premi
import com.sellalin.sismo.prova.verifica
import com.sellalin.sismo.prova.vede
import com.sellalin.sismo.ui.common.t
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J32: la simulazione costruita sulla sua schermata, avviata, aggiornata e chiusa. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderFinto::class])
class SimulazioneTest {

    /**
     * The rule must come from Ospite.regola so that screen effects run during waits.
     */
    @get:Rule val regola = Ospite.regola()
    private lateinit var attivita: MainActivity
    /**
     * The same coordinates set the device position and feed the expected-level computation.
     */
    private val lat = 42.35
    private val lon = 13.40

    @Before
    fun prepara() {
        // Clears any simulation left active by an earlier test.
        Simulazione.esci()
        Ospite.saltaPrimoAvvio()
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        Ospite.mettiPosizione(lat, lon, "L'Aquila", "Abruzzo")
        attivita = Ospite.avvia("SIMULAZIONE").get()
        regola.waitForIdle()
    }

    @After
    fun chiudi() = Simulazione.esci()

    private fun scegli(descrizione: String) {
        // The label must match the whole content description "label: value" of a clickable node,
        // such as "magnitude: 6,0". premi scrolls when it can, then clicks through the semantics
        // action.
        regola.premi(regola.onNode(hasContentDescription(descrizione) and hasClickAction()))
    }

    private fun indietro() {
        attivita.onBackPressedDispatcher.onBackPressed()
        regola.waitForIdle()
    }

    @Test
    fun scenarioAvviatoAggiornatoEChiuso() {
        scegli("${t("simulazione.etichetta_magnitudo")}: 6,0")
        scegli("${t("simulazione.etichetta_profondita")}: 2 km")
        scegli("${t("simulazione.etichetta_distanza")}: 0 km")
        scegli("${t("simulazione.etichetta_direzione")}: ${t(Direzione.EST.chiave)}")
        scegli("${t("simulazione.etichetta_ora")}: ${t(MomentoDelGiorno.SERA.chiave)}")
        scegli("${t("simulazione.etichetta_contesto")}: ${t("simulazione.contesto_APERTO")}")
        // Picks the last answer of each question, and its weight goes into the scenario below.
        val (sentita, caduto) = CatalogoTesti.domandeLivelloB()
        scegli("${sentita.domanda} ${sentita.risposte.last().testo}")
        scegli("${caduto.domanda} ${caduto.risposte.last().testo}")
        // Mirrors the choices made above: "2 km" becomes 2.0, "0 km" becomes 0.0 and "6,0" becomes
        // 6.0.
        val scenario = ScenarioSimulato(6.0, 2.0, 0.0, Direzione.EST, MomentoDelGiorno.SERA, Contesto.APERTO,
            sentita.risposte.last().peso, caduto.risposte.last().peso)
        // The expected level comes from the engine itself, with rilevataMs 0 and an empty third
        // argument, not from a fixed value.
        val atteso = MotoreSimulazione.componi(scenario, PosizioneUtente(lat, lon, rilevataMs = 0L), "").livello

        // Anteprima: livello, fonte, epicentro.
        regola.verifica(t("simulazione.esito_livello").replace("{livello}", atteso.nome))
        regola.verifica(t("simulazione.esito_provenienza").replace("{fonte}", CatalogoTesti.etichettaQualita(atteso.qualita)))
        regola.verifica(t("simulazione.esito_epicentro").replace("{km}", "0").replace("{direzione}", t(Direzione.EST.chiave)))

        // Avvio: S2 nella cornice della prova, con il livello della prova.
        regola.premi(t("simulazione.avvia"))
        regola.verifica(t("preparazione.prova.marchio"))
        assertEquals(scenario, Simulazione.scenario)
        assertEquals(atteso.n, Simulazione.livello?.n)
        // The S7 link must appear exactly when the level number is 3 or 4.
        assertEquals(atteso.n in 3..4, regola.vede(Rotte.nome("S7"), parziale = true))
        // S1: livello, magnitudo e luogo della prova.
        regola.premi(Rotte.nome("S1"))
        regola.verifica(atteso.nome)
        // Two spaces separate the magnitude from the place text.
        regola.verifica("M 6,0  " + t("simulazione.luogo_evento").replace("{km}", "0").replace("{direzione}", t(Direzione.EST.chiave)))

        // Si torna alla schermata e si cambia lo scenario: la prova in corso si aggiorna.
        indietro(); indietro()
        scegli("${t("simulazione.etichetta_magnitudo")}: 2,0")
        regola.premi(t("simulazione.aggiorna"))
        // Cambia solo cio' che si e' toccato: il resto resta quello della prova in corso.
        assertEquals(scenario.copy(magnitudo = 2.0), Simulazione.scenario)
        // Only the text before the {ora} placeholder is checked, so the time does not affect the
        // match.
        regola.verifica(t("simulazione.fascia_riassunto").replace("{magnitudo}", "2,0").substringBefore("{ora}"))
        // Le risposte date restano e contano piu' della magnitudo: il livello non cambia.
        assertEquals(atteso.n, Simulazione.livello?.n)

        // Uscita: si torna dove la prova era cominciata, senza cornice.
        regola.premi(t("simulazione.esci"))
        // After the exit the state is inactive, the frame is gone, and the start button is back on
        // the screen.
        assertFalse(Simulazione.attiva)
        assertFalse(regola.vede(t("preparazione.prova.marchio"), parziale = true))
        regola.verifica(t("simulazione.avvia"))
    }
}
