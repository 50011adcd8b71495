/*
 * Shows recent earthquakes near the user's position, using INGV event data. Whenever the position
 * changes, a launched effect fetches up to 500 events within 15 km from the last 14 days on the IO
 * dispatcher. The screen then picks one message: no position, loading, no events, the event
 * summary, or the fallback. Elenco uses only the last 72 hours for the headline, trend and
 * questionnaire. It passes the full 14-day list to Base and DaCasaTua. Text comes from catalog
 * keys whose placeholders are filled with plain string replaces, and numbers are formatted with
 * the Italian locale.
 */
package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.sellalin.sismo.dati.ArchivioLocale
import com.sellalin.sismo.dati.ClienteIngv
import com.sellalin.sismo.dati.EsitoIngv
import com.sellalin.sismo.dominio.EventoSismico
import com.sellalin.sismo.dominio.PosizioneUtente
import com.sellalin.sismo.ui.common.Azioni
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.common.daLeggere
import com.sellalin.sismo.ui.screens.emergenza.distanzaKm
import com.sellalin.sismo.ui.theme.LocalColoriSismo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Largest number of events asked of the client in one fetch.
 */
private const val LIMITE_LETTURA = 500
/**
 * Search radius sent to the client; the texts show it truncated to an integer, 15.
 */
private const val RAGGIO_KM = 15.0
/**
 * Distance in km, inclusive, within which an event counts as near the saved home.
 */
private const val VICINO_A_CASA_KM = 3.0
/**
 * The event id is appended directly to this prefix to build the questionnaire link.
 */
private const val INDIRIZZO_QUESTIONARIO = "https://www.hsit.it/xml-server.php?item=quest&action=compile&event_id="

/** Giorni di storico scaricati, usati anche come base per la media attesa. */
private const val BASE_GIORNI = 14

/** Finestra delle scosse recenti mostrate nel riepilogo. */
private const val FINESTRA_ORE = 72
/**
 * Integer division, so 72 / 24 gives "3"; a window that is not a whole number of days would be
 * truncated.
 */
private val FINESTRA_GIORNI = (FINESTRA_ORE / 24).toString()

/**
 * Vista delle scosse recenti vicino all'utente, sui dati del servizio eventi FDSN dell'INGV.
 */
@Composable
fun S22ScosseQui(utente: PosizioneUtente? = null) {
    catalogoPronto()
    val colori = LocalColoriSismo.current

    // Until the first fetch starts, esito is null and caricamento is false, so the when below
    // falls to its else branch.
    var esito by remember { mutableStateOf<EsitoIngv?>(null) }
    var caricamento by remember { mutableStateOf(false) }

    // Scarica gli eventi degli ultimi giorni nel raggio della posizione, a ogni cambio di posizione.
    LaunchedEffect(utente?.latitudine, utente?.longitudine) {
        // Without a position the effect ends without fetching and keeps any earlier esito; the
        // when still shows the missing-position notice, because it checks utente first.
        val pos = utente ?: return@LaunchedEffect
        caricamento = true
        // 14 days times 86,400,000 ms is 1,209,600,000 ms; the Long literal keeps the product in
        // Long arithmetic.
        esito = withContext(Dispatchers.IO) {
            ClienteIngv.eventiVicino(
                latitudine = pos.latitudine,
                longitudine = pos.longitudine,
                raggioKm = RAGGIO_KM,
                daMs = System.currentTimeMillis() - BASE_GIORNI * 86_400_000L,
                limite = LIMITE_LETTURA,
            )
        }
        caricamento = false
    }

    ImpalcaturaSchermata(titolo = dalCatalogo("scosse_qui.titolo"), scorrevole = true) {
        Paragrafo(dalCatalogo("scosse_qui.istruzione").replace("{giorni}", FINESTRA_GIORNI))

        // The order matters: a missing position wins over loading, and loading hides the result
        // left by a previous position. A null esito or any other EsitoIngv case reaches the else
        // branch.
        when {
            utente == null -> Avviso(dalCatalogo("scosse_qui.senza_posizione"))
            caricamento -> Paragrafo(dalCatalogo("scosse_qui.in_corso"))
            esito is EsitoIngv.NessunEvento -> Riquadro(colore = colori.esito) { NessunaScossa() }
            // The explicit cast is needed because esito is a delegated var, which Kotlin cannot
            // smart-cast.
            esito is EsitoIngv.Eventi -> Elenco((esito as EsitoIngv.Eventi).eventi)
            else -> Avviso(dalCatalogo("scosse_qui.non_letto"))
        }

        Avviso(dalCatalogo("scosse_qui.avvertenza"))

        // Attribuzione e licenza dei dati INGV.
        val attribuzione = ClienteIngv.ATTRIBUZIONE
        // The attribution is drawn dimmed, at 55% of the text colour's alpha.
        Text(
            text = attribuzione,
            modifier = Modifier.daLeggere(attribuzione),
            color = colori.testo.copy(alpha = 0.55f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Nessuna scossa entro il raggio nella finestra recente. */
@Composable
private fun ColumnScope.NessunaScossa() {
    TitoloSezione(
        dalCatalogo("scosse_qui.nessuna")
            .replace("{giorni}", FINESTRA_GIORNI)
            .replace("{raggio}", RAGGIO_KM.toInt().toString())
    )
}

// Finestre in ore per l'andamento.
private val FINESTRE_ORE = intArrayOf(6, 24, 72)

/**
 * Builds the summary from the 14-day list. If no event falls in the last 72 hours, it shows the
 * same box as the NessunEvento case and stops.
 */
@Composable
private fun Elenco(eventi: List<EventoSismico>) {
    val colori = LocalColoriSismo.current

    // Solo gli eventi della finestra recente contano per il riepilogo.
    val soglia = System.currentTimeMillis() - FINESTRA_ORE * 3_600_000L
    // The cutoff is 72 × 3,600,000 = 259,200,000 ms before now.
    val recenti = eventi.filter { it.oraOrigineMs >= soglia }

    if (recenti.isEmpty()) {
        Riquadro(colore = colori.esito) { NessunaScossa() }
        return
    }

    // Chooses the singular or the plural key; the {raggio} placeholder of either one is filled
    // later, in the section title.
    val quante = if (recenti.size == 1) {
        dalCatalogo("scosse_qui.quante_una").replace("{giorni}", FINESTRA_GIORNI)
    } else {
        dalCatalogo("scosse_qui.quante_tante").replace("{giorni}", FINESTRA_GIORNI)
            .replace("{n}", recenti.size.toString())
    }
    // On equal magnitudes, maxByOrNull keeps the first maximum in list order.
    val forte = recenti.maxByOrNull { it.magnitudo }
    val ultima = recenti.maxByOrNull { it.oraOrigineMs }

    Riquadro(colore = colori.attenzione) {
        TitoloSezione(quante.replace("{raggio}", RAGGIO_KM.toInt().toString()))
        if (forte != null) Paragrafo(riga("scosse_qui.la_piu_forte", forte))
        // The latest event gets its own line only when it is not also the strongest one, compared
        // by id.
        if (ultima != null && ultima.id != forte?.id) Paragrafo(riga("scosse_qui.ultima", ultima))
    }
    Andamento(recenti)
    // Base receives the whole 14-day list plus the 72-hour count. DaCasaTua also receives the
    // 14-day list, so its distances cover the full history.
    Base(eventi, recenti.size)
    DaCasaTua(eventi)
    // The questionnaire link points to the most recent event of the window.
    if (ultima != null) QuestionarioIstituto(ultima)
}

/**
 * L'andamento: quante scosse nelle ultime 6, 24 e 72 ore, più la profondità minima.
 */
@Composable
private fun Andamento(eventi: List<EventoSismico>) {
    if (eventi.isEmpty()) return
    val ora = System.currentTimeMillis()
    // Each window counts events no older than its hour limit, so the three windows are nested and
    // the counts never decrease from 6 h to 72 h.
    val conteggi = FINESTRE_ORE.map { ore ->
        eventi.count { it.oraOrigineMs >= ora - ore * 3_600_000L }
    }
    // Una finestra vuota si scrive a parole invece che con lo zero.
    val zero = dalCatalogo("scosse_qui.andamento_zero")

    Riquadro {
        TitoloSezione(dalCatalogo("scosse_qui.andamento_titolo"))
        val righe = dalCatalogo("scosse_qui.andamento_righe")
            .replace("{sei}", scritto(zero, conteggi[0]))
            .replace("{ventiquattro}", scritto(zero, conteggi[1]))
            .replace("{settantadue}", scritto(zero, conteggi[2]))
        Paragrafo(righe)
        Paragrafo(dalCatalogo("scosse_qui.andamento_nota"))
        // Profondità minima tra gli eventi con un valore noto.
        val menoProfonda = eventi.mapNotNull { it.profonditaKm.takeIf { p -> !p.isNaN() } }.minOrNull()
        if (menoProfonda != null) {
            TitoloSezione(dalCatalogo("scosse_qui.profondita_titolo"))
            Paragrafo(
                dalCatalogo("scosse_qui.profondita_testo")
                    .replace("{km}", "%.1f".format(Locale.ITALY, menoProfonda)),
            )
        }
    }
}

/**
 * A zero count is replaced by the given word; for example 0 gives the word, and 4 gives "4".
 */
private fun scritto(parola: String, n: Int): String = if (n == 0) parola else n.toString()

/**
 * Il questionario macrosismico dell'istituto: il tasto apre il questionario HSIT
 * già collegato all'evento.
 */
@Composable
private fun QuestionarioIstituto(evento: EventoSismico) {
    val colori = LocalColoriSismo.current
    val contesto = LocalContext.current
    Riquadro {
        TitoloSezione(dalCatalogo("scosse_qui.hsit_titolo"))
        Paragrafo(dalCatalogo("scosse_qui.hsit_testo"))
        TastoGrande(
            dalCatalogo("scosse_qui.hsit_tasto"),
            colori.azione,
            descrizione = dalCatalogo("scosse_qui.hsit_tasto"),
            evidenziato = false,
        ) {
            // The link is the prefix followed by the raw event id, with no encoding.
            Azioni.apriUrl(contesto, INDIRIZZO_QUESTIONARIO + evento.id)
        }
        Paragrafo(dalCatalogo("scosse_qui.hsit_nota"))
    }
}

/**
 * Distanza degli eventi dalla casa salvata nell'archivio locale, se l'archivio è aperto.
 */
@Composable
private fun DaCasaTua(eventi: List<EventoSismico>) {
    if (eventi.isEmpty()) return
    // remember has no keys, so the home is read once while this call stays in composition; later
    // changes in the archive are not picked up until it is recomposed anew.
    val casa = remember {
        // Returns early when the archive is closed or no home is stored.
        if (ArchivioLocale.eAperto()) ArchivioLocale.casa() else null
    } ?: return

    val conDistanza = eventi.map { e ->
        e to distanzaKm(casa.latitudine, casa.longitudine, e.latitudine, e.longitudine)
    }
    // Events at exactly 3.0 km count as near.
    val vicine = conDistanza.count { it.second <= VICINO_A_CASA_KM }
    val piuVicina = conDistanza.minByOrNull { it.second }

    Riquadro {
        TitoloSezione(dalCatalogo("scosse_qui.casa_titolo"))
        val chiave = if (vicine == 0) "scosse_qui.casa_nessuna_vicina" else "scosse_qui.casa_vicine"
        Paragrafo(
            dalCatalogo(chiave)
                .replace("{tot}", eventi.size.toString())
                .replace("{vicine}", vicine.toString())
                .replace("{km}", VICINO_A_CASA_KM.toInt().toString()),
        )
        if (piuVicina != null) {
            val (e, d) = piuVicina
            // Prints the day and the Italian month name, with no year and no time.
            val quando = SimpleDateFormat("d MMMM", Locale.ITALY)
                .format(Date(e.oraOrigineMs))
            Paragrafo(
                dalCatalogo("scosse_qui.casa_piu_vicina")
                    .replace("{km}", "%.1f".format(Locale.ITALY, d))
                    .replace("{mag}", "%.1f".format(Locale.ITALY, e.magnitudo))
                    .replace("{quando}", quando),
            )
        }
        Paragrafo(dalCatalogo("scosse_qui.casa_nota"))
    }
}

/**
 * La base: le scosse della finestra recente confrontate con quelle attese dalla media
 * dello storico scaricato.
 */
@Composable
private fun Base(eventi: List<EventoSismico>, inUltimeSettantadue: Int) {
    // With fewer than three events in 14 days, the section is skipped.
    if (eventi.size < 3) return // troppo poco per una media che valga qualcosa
    // Expected count is the 14-day total scaled to 3 days. For example, 28 events give 28 × 3 / 14
    // = 6.0. The line band is then 3.6 to 8.4: 3 recent events read as below, 9 as above, and 6 as
    // in line.
    val attese = eventi.size * (FINESTRA_ORE / 24.0) / BASE_GIORNI
    val chiave = when {
        inUltimeSettantadue < attese * 0.6 -> "scosse_qui.base_sotto"
        inUltimeSettantadue > attese * 1.4 -> "scosse_qui.base_sopra"
        else -> "scosse_qui.base_linea"
    }
    val quante = if (inUltimeSettantadue == 0) dalCatalogo("scosse_qui.base_nessuna")
    else if (inUltimeSettantadue == 1) dalCatalogo("scosse_qui.base_una")
    else dalCatalogo("scosse_qui.base_tante").replace("{n}", inUltimeSettantadue.toString())

    Riquadro {
        TitoloSezione(dalCatalogo("scosse_qui.base_titolo"))
        Paragrafo(
            dalCatalogo(chiave)
                .replace("{ora}", quante)
                .replace("{attese}", "%.1f".format(Locale.ITALY, attese)),
        )
        Paragrafo(dalCatalogo("scosse_qui.base_nota"))
    }
}

/**
 * Una riga con magnitudo, scala, ora, profondità e luogo dell'evento riempiti.
 */
private fun riga(chiave: String, e: EventoSismico): String {
    // MD and ML, in any letter case, are mapped to their catalog names; other scale codes are
    // shown as they are.
    val scala = when (e.tipoMagnitudo.uppercase(Locale.ITALY)) {
        "MD" -> dalCatalogo("scosse_qui.scala_md")
        "ML" -> dalCatalogo("scosse_qui.scala_ml")
        else -> e.tipoMagnitudo
    }
    // The time is formatted as HH:mm in the device time zone; magnitude and depth get one decimal
    // with a comma.
    return dalCatalogo(chiave)
        .replace("{m}", "%.1f".format(Locale.ITALY, e.magnitudo))
        .replace("{scala}", scala)
        .replace(
            "{ora}",
            SimpleDateFormat("HH:mm", Locale.ITALY).format(Date(e.oraOrigineMs)),
        )
        .replace("{prof}", "%.1f".format(Locale.ITALY, e.profonditaKm))
        .replace("{luogo}", e.luogo)
}
