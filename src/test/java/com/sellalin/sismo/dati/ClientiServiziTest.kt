/*
 * Exercises each network client against the local fake services, with one successful read and one
 * handled failure per client. ServiziFinti.avvia starts the fakes before every test. A test forces
 * a service to fail with Controfigura.guasto(name, code), and the teardown sets every service name
 * used here back to 0, so a forced failure does not reach the next test. Each result is a sealed
 * outcome that the test casts to the branch it expects, so a wrong branch fails with a
 * ClassCastException rather than an assertion.
 */
package com.sellalin.sismo.dati

import com.sellalin.sismo.bacheca.BozzaMessaggio
import com.sellalin.sismo.bacheca.ClienteBacheca
import com.sellalin.sismo.bacheca.Corsia
import com.sellalin.sismo.bacheca.EsitoLettura
import com.sellalin.sismo.bacheca.EsitoPubblicazione
import com.sellalin.sismo.comunicati.ClienteComunicati
import com.sellalin.sismo.comunicati.EsitoComunicati
import com.sellalin.sismo.gestore.ClienteGestore
import com.sellalin.sismo.gestore.EsitoGestore
import com.sellalin.sismo.iscrizione.ClienteIscrizione
import com.sellalin.sismo.iscrizione.EsitoIscrizione
import com.sellalin.sismo.meteo.ClienteMeteo
import com.sellalin.sismo.meteo.EsitoMeteo
import com.sellalin.sismo.prova.Controfigura
import com.sellalin.sismo.prova.ServiziFinti
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 8: ogni cliente, con la sua chiamata, contro la controfigura: una lettura e un errore che gestisce. */
@RunWith(RobolectricTestRunner::class)
class ClientiServiziTest {

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000 = 86,400,000), used to build look-back windows
     * such as 14 days before now.
     */
    private val giorno = 86_400_000L

    @Before
    fun prima() {
        ServiziFinti.avvia()
    }

    @After
    fun dopo() {
        // The list must name every service a test here can break; otherwise a 503 set in one test
        // would make later tests fail.
        for (s in listOf("ingv", "meteo", "gestore", "iscrizioni", "scuotimento")) Controfigura.guasto(s, 0)
    }

    @Test
    fun ingvEventiVicinoNessunoRitiratoEGuasto() {
        val ora = System.currentTimeMillis()
        // Asks for events within 15 km of the point since 14 days ago, and the cast requires the
        // Eventi branch.
        val vicini = ClienteIngv.eventiVicino(42.35, 13.40, 15.0, ora - 14 * giorno) as EsitoIngv.Eventi
        val id = vicini.eventi.map { it.id }
        // Entro 15 km e 14 giorni, dal piu' recente; niente esplosione di cava, niente scossa a 17 km.
        assertEquals("44500014", id.first())
        assertTrue("44500002" in id && "44500006" !in id && "44500007" !in id)
        // Comparing with a copy sorted on oraOrigineMs descending checks the order as well as the
        // content: newest first.
        assertEquals(vicini.eventi.sortedByDescending { it.oraOrigineMs }, vicini.eventi)
        // A point with nothing nearby in the last day must come back as the NessunEvento branch.
        assertTrue(ClienteIngv.eventiVicino(35.0, 5.0, 10.0, ora - giorno) is EsitoIngv.NessunEvento)
        assertTrue(ClienteIngv.evento("123") is EsitoIngv.Ritirato)
        Controfigura.guasto("ingv", 503)
        // With ingv forced to 503, the error must carry both the mapped type and the raw HTTP
        // code.
        val errore = ClienteIngv.eventi(ora - giorno) as EsitoIngv.Errore
        assertEquals(ErroreIngv.SERVIZIO_NON_DISPONIBILE, errore.tipo)
        assertEquals(503, errore.codiceHttp)
    }

    @Test
    fun meteoPrevisioneERiusoSeIlServizioCade() {
        val ora = System.currentTimeMillis()
        val letta = ClienteMeteo.previsione(42.35, 13.40, "1.0", ora) as EsitoMeteo.Previsione
        // The forecast read from the service must cover 12 hours, with a minimum no higher than
        // the maximum.
        assertEquals(12, letta.oreCoperte)
        assertTrue(letta.temperaturaMinima!! <= letta.temperaturaMassima!!)
        Controfigura.guasto("meteo", 503)
        // Scaduta la copia, il servizio cade: si riusa la risposta per lo stesso punto, non per un altro.
        val riuso = ClienteMeteo.previsione(42.35, 13.40, "1.0", ora + 3_600_000L) as EsitoMeteo.Previsione
        // An equal lettoMs shows that the second answer is the stored first read, even though it
        // was asked for an hour (3,600,000 ms) later.
        assertEquals(letta.lettoMs, riuso.lettoMs)
        // A different point has nothing stored, so the 503 comes back as NonLetto with the HTTP
        // reason.
        assertEquals(EsitoMeteo.NonLetto("HTTP 503"), ClienteMeteo.previsione(41.9, 12.5, "1.0", ora))
    }

    @Test
    fun comunicatiDalPiuRecenteERifiutoDelLimite() {
        val letti = ClienteComunicati.leggi() as EsitoComunicati.Ok
        assertEquals(listOf("c-003", "c-002", "c-001"), letti.elenco.map { it.id })
        // A limit of 0 is refused, and the service's message is handed to the caller unchanged.
        val rifiuto = ClienteComunicati.leggi(limite = 0) as EsitoComunicati.Errore
        assertEquals("Il limite deve essere un intero positivo.", rifiuto.messaggio)
    }

    @Test
    fun gestoreMessaggiInviatiEGuasto() {
        val letti = ClienteGestore.leggi() as EsitoGestore.Ok
        // The order is fixed as asserted, and the last message has a null title.
        assertEquals(listOf("g-002", "g-001", "g-003"), letti.messaggi.map { it.id })
        assertEquals(null, letti.messaggi.last().titolo)
        Controfigura.guasto("gestore", 500)
        assertTrue(ClienteGestore.leggi() is EsitoGestore.Errore)
    }

    @Test
    fun bachecaCorsieDelComuneEPubblicazioneRifiutata() {
        // The comune is passed in lower case with surrounding spaces, yet Norcia's message is
        // found.
        val letta = ClienteBacheca.leggi(" norcia ") as EsitoLettura.Ok
        assertEquals(listOf("m-nor-001"), letta.messaggiPerCorsia[Corsia.STO_BENE]?.map { it.id })
        // A lane with no messages maps to an empty list, not to a missing key.
        assertEquals(emptyList<Any>(), letta.messaggiPerCorsia[Corsia.AIUTO])
        // "Serve aiuto" senza testo: il servizio rifiuta e il suo motivo arriva a chi scrive.
        val bozza = BozzaMessaggio(Corsia.AIUTO, "Norcia", "Ada", "ada@esempio.example")
        val rifiutata = ClienteBacheca.pubblica(bozza, "dispositivo-ada") as EsitoPubblicazione.Rifiutata
        // The rejection text is also the assertion message, so a failure shows what the service
        // actually said.
        assertTrue(rifiutata.errore, rifiutata.errore.startsWith("Controlla il testo"))
    }

    @Test
    fun iscrizioneRegistrataESegretoSbagliato() {
        val fatta = ClienteIscrizione.iscrivi("dispositivo-prova-8", 42.35, 13.4, "segreto-8", null)
        assertTrue(fatta is EsitoIscrizione.Registrata)
        // Controfigura.iscrizioni() exposes what the fake stored, so the registration is checked
        // on the service side too.
        assertTrue("dispositivo-prova-8" in Controfigura.iscrizioni())
        val rifiutata = ClienteIscrizione.cancella("dispositivo-prova-8", "segreto-altrui") as EsitoIscrizione.Errore
        assertEquals("Il segreto non corrisponde a quello dell'iscrizione.", rifiutata.messaggio)
    }

    @Test
    fun scuotimentoNelPuntoEFuoriDaiContorni() {
        val misurato = MappaScuotimento.intensitaNelPunto("44500002", 42.35, 13.40) as EsitoScuotimento.Misurato
        assertEquals("44500002", misurato.eventId)
        // The MCS intensity read at the point must fall between 1 and 10.
        assertTrue(misurato.intensitaMcs in 1.0..10.0)
        // A point outside the shake map's contours gives an error of type PUNTO_FUORI_CONTORNI
        // instead of a value.
        val fuori = MappaScuotimento.intensitaNelPunto("44500002", 45.46, 9.19) as EsitoScuotimento.Errore
        assertEquals(ErroreIngv.PUNTO_FUORI_CONTORNI, fuori.tipo)
    }
}
