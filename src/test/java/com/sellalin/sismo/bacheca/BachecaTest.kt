/*
 * Tests the town noticeboard in two modes: against the fake service, Controfigura, with the
 * network marked verified, and in local trial mode when the service address is empty. Screen tests
 * read the lanes, like and unlike, report, publish, renew and withdraw. They also check that a 503
 * from the service shows the saved copy, kept only for its own town. Direct tests call
 * ClienteBacheca and MemoriaBacheca for the author key, one like per device and the 72-hour life
 * of local messages. Names such as "Giulia R." are messages the tests expect from the fake data.
 * The @After step sets the "bacheca" failure back to 0, so a 503 set by one test does not leak
 * into the next.
 */
package com.sellalin.sismo.bacheca

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import com.sellalin.sismo.prova.Controfigura
import com.sellalin.sismo.prova.GeocoderFinto
import com.sellalin.sismo.prova.Ospite
import com.sellalin.sismo.prova.ServiziFinti
import com.sellalin.sismo.prova.aspetta
import com.sellalin.sismo.prova.aspettaChePassi
import com.sellalin.sismo.prova.testo
import com.sellalin.sismo.prova.tocca
import com.sellalin.sismo.prova.vede
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J39: la bacheca del comune, con il servizio (la controfigura) e in prova locale; e le sue regole. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderFinto::class])
class BachecaTest {

    @get:Rule
    val regola = Ospite.regola()

    @Before
    fun prima() {
        ServiziFinti.avvia()
        Controfigura.reteVerificata()
        Ospite.saltaPrimoAvvio()
    }

    @After
    fun dopo() = Controfigura.guasto("bacheca", 0)

    /**
     * Several text fields share the screen, so each one is found by being editable and by its
     * exact content description.
     */
    private fun scrivi(etichetta: String, valore: String) =
        regola.onNode(hasSetTextAction() and hasContentDescription(etichetta)).performScrollTo().performTextInput(valore)

    private fun pubblicaStoBene(nome: String) {
        regola.tocca(testo("bacheca.scrittura.apri"))
        scrivi(testo("bacheca.firma.campo_nome"), nome)
        scrivi(testo("bacheca.firma.campo_recapito"), "lucia@esempio.example")
        scrivi(testo("bacheca.scrittura.campo_testo"), "Sto bene, sono a casa.")
        regola.tocca(testo("bacheca.scrittura.pubblica"))
    }

    /** Apre la bacheca e sceglie il comune scrivendolo. */
    private fun apriLAquila() {
        Ospite.avvia("BACHECA")
        scegliComuneScritto("L'Aquila")
        // Waiting for a known message confirms that the L'Aquila board has loaded before the test
        // goes on.
        regola.aspetta("Giulia R.")
    }

    private fun scegliComuneScritto(comune: String) {
        regola.tocca(testo("bacheca.comune.cambia"))
        scrivi(testo("bacheca.comune.etichetta"), comune)
        // More than one node carries the choose text; the last one is scrolled to and tapped.
        regola.onAllNodes(hasText(testo("bacheca.comune.scegli"))).onLast().performScrollTo().performClick()
    }

    @Test
    fun leggePubblicaVotaSegnalaRinnovaERitira() {
        apriLAquila()
        // Le tre corsie: il messaggio scaduto e quello ritirato non si vedono.
        assertTrue(regola.vede("Paolo"))
        assertFalse(regola.vede("Messaggio scaduto"))
        regola.tocca(testo("bacheca.corsie.cerco.nome"))
        regola.aspetta("Anna T.", parziale = true)
        regola.tocca(testo("bacheca.corsie.aiuto.nome"))
        regola.aspetta("Associazione di quartiere")
        assertFalse(regola.vede("Messaggio ritirato"))
        regola.tocca(testo("bacheca.corsie.sto_bene.nome"))

        // Mi piace e poi tolto, sul messaggio di Giulia (due voti di altri).
        regola.tocca(testo("bacheca.mi_piace.tasto").replace("{n}", "2"))
        regola.aspetta(testo("bacheca.mi_piace.tasto").replace("{n}", "3"))
        regola.tocca(testo("bacheca.mi_piace.tasto").replace("{n}", "3"))
        regola.aspetta(testo("bacheca.mi_piace.tolto"))
        regola.aspetta(testo("bacheca.mi_piace.tasto").replace("{n}", "2"))

        // Segnalare il messaggio di un altro.
        regola.tocca(testo("bacheca.segnalazione.tasto"))
        regola.aspetta(testo("bacheca.segnalazione.fatto"))

        // Pubblicare: il messaggio passa dalla coda e torna con Rinnova e Ritira, perche' la chiave e' qui.
        pubblicaStoBene("Lucia Prova")
        regola.aspetta("Comparira' sulla bacheca", parziale = true)
        regola.aspetta("Lucia Prova")
        regola.tocca(testo("bacheca.scadenza.rinnova"))
        regola.aspetta(testo("bacheca.scadenza.rinnovato"))
        regola.tocca(testo("bacheca.scadenza.ritira"))
        regola.aspetta(testo("bacheca.scadenza.ritirato"))
        // aspettaChePassi waits until the withdrawn message leaves the screen.
        regola.aspettaChePassi("Lucia Prova")
        assertFalse(regola.vede(testo("bacheca.scadenza.rinnova")))
    }

    @Test
    fun senzaRispostaDelServizioMostraLaCopiaSalvata() {
        apriLAquila()
        // From here the fake service answers 503, so the refresh fails; the notice holding "guasto
        // simulato" and the offline note are expected.
        Controfigura.guasto("bacheca", 503)
        regola.tocca(testo("bacheca.rete.aggiorna"))
        regola.aspetta("guasto simulato", parziale = true)
        // substringBefore("{") keeps the fixed part of the template before its first placeholder,
        // matched as a partial text.
        assertTrue(regola.vede(testo("bacheca.rete.offline_lettura").substringBefore("{"), parziale = true))
        assertTrue(regola.vede("Giulia R."))
        // Un altro comune senza copia salvata: i messaggi de L'Aquila non restano sotto il suo nome.
        scegliComuneScritto("Norcia")
        regola.aspettaChePassi("Giulia R.")
    }

    @Test
    fun senzaServizioLaProvaLocaleRestaSulTelefono() {
        // Saved so the finally block can restore it; an empty value is what puts the screen in
        // local trial mode.
        val indirizzo = System.getProperty("sismo.bacheca")
        System.setProperty("sismo.bacheca", "")
        try {
            Ospite.avvia("BACHECA")
            assertTrue(regola.vede(testo("bacheca.cantiere.prova_locale_marchio"), parziale = true))
            scegliComuneScritto("Borgo di Prova")
            regola.aspetta("Borgo di Prova")

            pubblicaStoBene("Lucia Locale")
            regola.aspetta(testo("bacheca.scrittura.salvato_locale"))
            regola.aspetta("Lucia Locale")
            // A local message starts with 0 likes; one tap is expected to make it 1.
            regola.tocca(testo("bacheca.mi_piace.tasto").replace("{n}", "0"))
            regola.aspetta(testo("bacheca.mi_piace.tasto").replace("{n}", "1"))
            regola.tocca(testo("bacheca.scadenza.rinnova"))
            regola.aspetta(testo("bacheca.scadenza.rinnovato"))
            regola.tocca(testo("bacheca.scadenza.ritira"))
            regola.aspetta(testo("bacheca.scadenza.ritirato"))
            regola.aspettaChePassi("Lucia Locale")
        } finally {
            System.setProperty("sismo.bacheca", indirizzo)
        }
    }

    @Test
    fun rinnovareORitirareVuoleLaChiaveDellAutore() {
        val bozza = BozzaMessaggio(Corsia.AIUTO, "Norcia", "Ada", "ada@esempio.example", "Serve acqua in piazza.")
        // The cast fails the test if publishing gives anything other than InCoda, which carries
        // the id and the author key.
        val fatto = ClienteBacheca.pubblica(bozza, "dispositivo-ada") as EsitoPubblicazione.InCoda
        assertTrue(ClienteBacheca.rinnova(fatto.id, "chiave-altrui") is EsitoAzione.Errore)
        assertTrue(ClienteBacheca.ritira(fatto.id, "chiave-altrui") is EsitoAzione.Errore)
        assertEquals(EsitoAzione.Ok, ClienteBacheca.rinnova(fatto.id, fatto.chiaveAutore))
        assertEquals(EsitoAzione.Ok, ClienteBacheca.ritira(fatto.id, fatto.chiaveAutore))
        // Ritirato non si ritira due volte.
        assertTrue(ClienteBacheca.ritira(fatto.id, fatto.chiaveAutore) is EsitoAzione.Errore)
    }

    @Test
    fun unMiPiaceSoloPerDispositivo() {
        // A repeat like from the same device leaves the count unchanged, a second device adds one,
        // and that device's removal brings the count back with the flag false.
        val primo = ClienteBacheca.mettiMiPiace("m-nor-001", "dispositivo-uno") as EsitoMiPiace.Ok
        assertEquals(EsitoMiPiace.Ok(primo.miPiace, true), ClienteBacheca.mettiMiPiace("m-nor-001", "dispositivo-uno"))
        assertEquals(EsitoMiPiace.Ok(primo.miPiace + 1, true), ClienteBacheca.mettiMiPiace("m-nor-001", "dispositivo-due"))
        assertEquals(EsitoMiPiace.Ok(primo.miPiace, false), ClienteBacheca.ritiraMiPiace("m-nor-001", "dispositivo-due"))
        // Sul telefono il voto si tiene una volta sola: tolto una volta, non c'e' piu'.
        val memoria = MemoriaBacheca.ottieni(ApplicationProvider.getApplicationContext())
        // Two marks and one removal leave nothing, so a like is kept once, not counted.
        memoria.segnaMiPiace("m-doppio")
        memoria.segnaMiPiace("m-doppio")
        memoria.togliMiPiace("m-doppio")
        assertFalse(memoria.haMessoMiPiace("m-doppio"))
    }

    @Test
    fun laProvaLocaleViveSettantaDueOreDalRinnovo() {
        // One hour in milliseconds; t0 is a fixed instant, so the test never depends on the clock.
        val ore = 3_600_000L
        val t0 = 1_800_000_000_000L
        val memoria = MemoriaBacheca.ottieni(ApplicationProvider.getApplicationContext())
        memoria.aggiungiProvaLocale(
            MessaggioBacheca("p-vita", Corsia.STO_BENE, "Vita", "Io", t0, t0 + 72 * ore, provaLocale = true),
        )
        // The query with lowercase "vita" still finds the message stored under "Vita"; the end is
        // exclusive, so it is visible 1 ms before 72 hours and gone at exactly 72 hours.
        assertEquals(1, memoria.messaggiProvaLocale("vita", t0 + 72 * ore - 1).size)
        assertTrue(memoria.messaggiProvaLocale("Vita", t0 + 72 * ore).isEmpty())
        // Il rinnovo riparte da adesso: 72 ore dal momento del rinnovo.
        assertTrue(memoria.rinnovaProvaLocale("p-vita", t0 + 48 * ore))
        assertEquals(1, memoria.messaggiProvaLocale("Vita", t0 + 119 * ore).size)
        // Pruning at 120 hours deletes the message, so even a query at t0 finds nothing and it is
        // gone for good, not only out of time.
        memoria.potaProvaLocale(t0 + 120 * ore)
        assertTrue(memoria.messaggiProvaLocale("Vita", t0).isEmpty())
    }
}
