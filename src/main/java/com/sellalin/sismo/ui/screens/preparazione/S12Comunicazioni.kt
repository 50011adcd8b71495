package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.comunicati.ClienteComunicati
import com.sellalin.sismo.comunicati.ComunicatoUfficiale
import com.sellalin.sismo.comunicati.ConfigurazioneComunicati
import com.sellalin.sismo.comunicati.EsitoComunicati
import com.sellalin.sismo.comunicati.scaduto
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dati.StatoRete
import com.sellalin.sismo.gestore.ComunicazioneGestore
import com.sellalin.sismo.gestore.MemoriaGestore
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.theme.LocalColoriSismo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** `d MMMM yyyy` ("17 maggio 2026") in italiano, a partire dal `dataRiferimentoMs` del servizio. */
private val FORMATO_DATA_COMUNICATO = SimpleDateFormat("d MMMM yyyy", Locale.ITALY)

/**
 * Un comunicato come lo mostra la scheda: viene dal servizio oppure dall'esempio in
 * `comunicati.elenco` del catalogo.
 */
private data class Comunicato(
    val autorita: String,
    val ora: String,
    val titolo: String,
    val testo: String,
    val collegamento: String,
)

/**
 * S12 — Comunicazioni: i comunicati ufficiali del servizio, filtrabili per testo. Finché il servizio non
 * fornisce un elenco si mostra l'esempio del catalogo. Sopra compaiono i messaggi del Gestore, se ce ne sono.
 */
@Composable
fun S12Comunicazioni(onChiudi: (() -> Unit)? = null) {
    catalogoPronto()
    val c = LocalColoriSismo.current
    // Remembered so the configuration is checked only once while the screen stays composed.
    val servizioPresente = remember { ConfigurazioneComunicati.servizioConfigurato() }
    var cerca by remember { mutableStateOf("") }

    // Catalogo d'esempio, mostrato finché il servizio non fornisce un elenco.
    val elencoCatalogo: List<Comunicato> = remember { leggiComunicatiCatalogo() }

    // Elenco dal servizio: null finché non arriva.
    val ctx = LocalContext.current
    var elencoServizio by remember { mutableStateOf<List<Comunicato>?>(null) }

    // I messaggi che il Gestore ti ha mandato, letti una volta dalla memoria; vuoto se la lettura fallisce.
    val messaggiGestore: List<ComunicazioneGestore> = remember {
        // Any failure while reading the memory gives an empty list, which hides the manager
        // section entirely.
        runCatching {
            MemoriaGestore.ottieni(ctx).leggiCopia()?.messaggi ?: emptyList()
        }.getOrDefault(emptyList())
    }
    // Caricamento del servizio in corso.
    var caricando by remember { mutableStateOf(false) }
    // Keyed on a remembered value, so this runs once per entry into the screen. With no service or
    // no network it never retries, and the catalogue example stays on screen.
    LaunchedEffect(servizioPresente) {
        if (!servizioPresente || !StatoRete.disponibile) return@LaunchedEffect
        caricando = true
        // The read runs on the IO dispatcher. The state updates after it resume on the effect's
        // own dispatcher.
        val esito = withContext(Dispatchers.IO) { ClienteComunicati.leggi() }
        caricando = false
        // Only an Ok result replaces the example; any other outcome keeps the catalogue. If every
        // bulletin has expired, the result is an empty list, not null, so the empty-list note
        // appears instead of the example.
        if (esito is EsitoComunicati.Ok) elencoServizio = esito.elenco
            .filter { !it.scaduto() }   // i comunicati scaduti non si mostrano
            .map { it.aComunicato() }
    }
    // L'elenco del servizio se è arrivato, altrimenti il catalogo d'esempio.
    val elenco: List<Comunicato> = elencoServizio ?: elencoCatalogo

    // Filtro per testo su titolo/testo/autorità, mentre si scrive.
    val comunicatiTrovati = remember(cerca, elenco) { filtra(elenco, cerca) }

    ImpalcaturaSchermata(
        titolo = dalCatalogo("interfaccia.schermate.S12"),
        scorrevole = true,
    ) {
        Paragrafo(dalCatalogo("preparazione.comunicati_vista.istruzione"))

        if (messaggiGestore.isNotEmpty()) {
            TitoloSezione(dalCatalogo("comunicati.dal_gestore_titolo"))
            messaggiGestore.forEach { RigaDalGestore(it) }
        }

        Avviso(dalCatalogo("cerco_persona.avviso_ricerca_comunicati"), colore = c.allarme)

        CampoScritto(
            etichetta = dalCatalogo("preparazione.comunicati_vista.campo_ricerca"),
            valore = cerca,
            onCambia = { cerca = it },
        )

        // Piccolo segnale di caricamento, non un blocco.
        if (caricando) Paragrafo("…")

        // Elenco vuoto → nota al posto dell'elenco; nessun risultato → nota della ricerca.
        if (elenco.isEmpty()) {
            // This branch is checked first so an empty source is never reported as "no search
            // results".
            Avviso(testo = dalCatalogo("comunicati.nota_vuoto"))
        } else if (comunicatiTrovati.isEmpty()) {
            Avviso(testo = dalCatalogo("preparazione.comunicati_vista.nessun_risultato"))
        } else {
            // Un riquadro per comunicato.
            comunicatiTrovati.forEach { RigaComunicato(it) }
        }

        Riquadro { Paragrafo(dalCatalogo("comunicati.nota_promemoria")) }

        // Chiudi, solo se c'è dove tornare.
        if (onChiudi != null) {
            // The same catalogue text serves as both label and accessibility description.
            TastoGrande(
                testo = dalCatalogo("preparazione.chiudi"),
                onClick = onChiudi,
                colore = c.azione,
                descrizione = dalCatalogo("preparazione.chiudi"),
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Legge `comunicati.elenco` dal catalogo; se mancante torna vuoto. */
private fun leggiComunicatiCatalogo(): List<Comunicato> {
    // A null result means no example list, and the screen falls back to the empty-list note.
    val a: JSONArray = letturaSicura(null) {
        CatalogoTesti.array("comunicati.elenco")
    } ?: return emptyList()
    val risultato = ArrayList<Comunicato>()
    for (i in 0 until a.length()) {
        // Entries that are not objects are skipped. Missing keys become empty strings through
        // optString.
        val o: JSONObject = a.optJSONObject(i) ?: continue
        risultato += Comunicato(
            autorita = o.optString("autorita"),
            ora = o.optString("ora"),
            titolo = o.optString("titolo"),
            testo = o.optString("testo"),
            collegamento = o.optString("collegamento"),
        )
    }
    return risultato
}

/** Mappa un comunicato del servizio: autorita = la `fonte`, ora = la data di riferimento resa in italiano
 *  lungo oppure il testo "data sconosciuta" del catalogo se manca, e il collegamento così com'è. */
private fun ComunicatoUfficiale.aComunicato(): Comunicato = Comunicato(
    autorita = fonte,
    ora = dataRiferimentoMs?.let { FORMATO_DATA_COMUNICATO.format(Date(it)) } ?: dalCatalogo("comunicati.data_sconosciuta"),
    titolo = titolo,
    testo = testo,
    collegamento = collegamento,
)

/**
 * Filtra i comunicati per testo: il titolo, il testo o l'autorità contengono il testo cercato (senza
 * distinguere maiuscole/minuscole); spazi ai lati ignorati. Campo vuoto = tutti.
 */
private fun filtra(elenco: List<Comunicato>, cerca: String): List<Comunicato> {
    // Example: "  Sisma " becomes "sisma". Blank input shows the whole list unchanged.
    val q = cerca.trim().lowercase()
    if (q.isEmpty()) return elenco
    return elenco.filter {
        it.titolo.lowercase().contains(q) || it.testo.lowercase().contains(q) || it.autorita.lowercase().contains(q)
    }
}

/** Una riga di comunicato ufficiale: titolo, testo, autorità con ora e, se c'è, il collegamento come testo. */
@Composable
private fun RigaComunicato(comunicato: Comunicato) {
    Riquadro {
        TitoloSezione(comunicato.titolo)
        Paragrafo(comunicato.testo)
        RigaFonte(comunicato.autorita, comunicato.ora)
        // Catalogue entries without a link carry an empty string, so nothing is shown for them.
        if (comunicato.collegamento.isNotEmpty()) Paragrafo(comunicato.collegamento)
    }
}

/** Un messaggio che il Gestore ti ha mandato: riquadro col colore d'azione, con mittente e orario. */
@Composable
private fun RigaDalGestore(messaggio: ComunicazioneGestore) {
    val c = LocalColoriSismo.current
    Riquadro(colore = c.azione) {
        // Un messaggio senza titolo mostra solo il testo.
        if (!messaggio.titolo.isNullOrBlank()) TitoloSezione(messaggio.titolo!!)
        Paragrafo(messaggio.testo)
        // Both placeholders are filled in; a missing sender falls back to the catalogue's text.
        Paragrafo(
            dalCatalogo("comunicati.dal_gestore_riga")
                .replace("{mittente}", messaggio.mittente ?: dalCatalogo("comunicati.dal_gestore_senza_mittente"))
                .replace("{quando}", quando(messaggio.inviatoMs)),
        )
    }
}

/** Istante in italiano: "18 luglio 2026, 10:05". */
private fun quando(ms: Long): String =
    SimpleDateFormat("d MMMM yyyy, HH:mm", Locale.ITALY).format(Date(ms))

/** Contenuto di riquadro: la regola sui comunicati, dal catalogo testi. */
internal val regolaComunicati: @Composable ColumnScope.() -> Unit = {
    Paragrafo(
        dalCatalogo("comunicati.regola")
    )
}
