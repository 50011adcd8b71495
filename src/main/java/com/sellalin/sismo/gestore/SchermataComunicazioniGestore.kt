/*
 * Shows the manager's messages screen. On opening it shows the copy already saved by
 * MemoriaGestore. When ConfigurazioneGestore reports the service as configured, it also fetches
 * through ClienteGestore on the IO dispatcher, stores any successful result with the current time
 * and replaces the shown copy. A remembered counter drives the fetch: it runs once at first
 * composition and again each time the refresh button raises the counter. Every label passes
 * through dalCatalogo, and the page is built from small bordered blocks and text rows in the
 * palette's colours, with messages listed newest first.
 */
package com.sellalin.sismo.gestore

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.common.daLeggere
import com.sellalin.sismo.ui.theme.LocalColoriSismo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// La schermata dei messaggi del gestore.
//
// Nessun aggiornamento da solo: i messaggi si scaricano all'apertura della
// schermata e solo col tasto di aggiornamento (niente timer).
//
// Le scritte arrivano dal catalogo dei testi, i colori dalla palette dell'app.

/** Rotta di navigazione della schermata. */
const val ROTTA = "GESTORE"

/**
 * The day pattern writes the full month name in Italian, and the hour pattern below is 24-hour
 * with two-digit minutes; both are shared by giorno and ora.
 */
private val FORMATO_GIORNO = SimpleDateFormat("d MMMM yyyy", Locale.ITALY)
private val FORMATO_ORA = SimpleDateFormat("HH:mm", Locale.ITALY)

/**
 * La schermata. Si apre leggendo la copia già salva (veloce, niente rete);
 * se il servizio è configurato prova anche a scaricare messaggi nuovi e,
 * se arrivano, sostituisce la copia e mostra l'ultimo in cima. Il tasto
 * di aggiornamento ripete il tentativo in qualsiasi momento.
 */
@Composable
fun SchermataComunicazioniGestore() {
    val contesto = LocalContext.current
    val sismo = LocalColoriSismo.current

    // Il catalogo: scritte ed etichette vengono da lì (una volta sola).
    remember(contesto) {
        // Keyed on the context, the load runs once per context; runCatching swallows a failed load
        // so the screen still draws, and dalCatalogo then shows its bracketed placeholders instead
        // of texts.
        runCatching { CatalogoTesti.carica(contesto) }
        true
    }

    // Remembered per context, so every recomposition reuses the same storage object.
    val memoria = remember(contesto) { MemoriaGestore.ottieni(contesto) }
    // Read synchronously on first composition and may be null when nothing was ever saved;
    // statoLettura and the message list both handle that null.
    var copia by remember { mutableStateOf(memoria.leggiCopia()) }
    // Stays null until the first attempt ends, and null adds no error or configuration text to the
    // status line.
    var esitoRete by remember { mutableStateOf<EsitoGestore?>(null) }
    var richiesta by remember { mutableStateOf(0) } // +1 per provare un nuovo aggiornamento
    var inCorso by remember { mutableStateOf(false) }

    // Keyed on richiesta, so it runs on entry with 0 and restarts whenever the button changes the
    // counter; the button is disabled while inCorso is true, which keeps attempts from
    // overlapping.
    LaunchedEffect(richiesta) {
        // Returns before inCorso is set, so in this case the flag stays false and the refresh
        // button is not drawn either.
        if (!ConfigurazioneGestore.servizioConfigurato()) {
            esitoRete = EsitoGestore.ServizioNonConfigurato
            return@LaunchedEffect
        }
        inCorso = true
        // The network read runs off the main thread, and the state below is written back after it
        // returns.
        val esito = withContext(Dispatchers.IO) { ClienteGestore.leggi() }
        esitoRete = esito
        // Only a successful read replaces the copy; on an error the previous copy stays on screen
        // and the error text is put in front of its status.
        if (esito is EsitoGestore.Ok) {
            // The same timestamp goes to storage and to the shown copy, so the "copy of" line
            // matches what was saved.
            val adesso = System.currentTimeMillis()
            memoria.salvaCopia(esito.messaggi, adesso)
            copia = CopiaGestore(adesso, esito.messaggi)
        }
        inCorso = false
    }

    // The scaffold gets an empty title because the heading is drawn by TitoloConHope as the first
    // child.
    ImpalcaturaSchermata("", scorrevole = true) {
        TitoloConHope(dalCatalogo("interfaccia.schermate.GESTORE"))

        // With no children this frame shows only its 3dp attention-coloured border around 16dp of
        // padding.
        RiquadroGestore(color = sismo.attenzione) {}

        AvvisoGestore(dalCatalogo("comunicazioni_gestore.solo_all_apertura"))
        RigaMinoreGestore(statoLettura(esitoRete, copia))

        // Checked again on each recomposition; when it is false there is no refresh button, and
        // the effect only records the not-configured outcome.
        if (ConfigurazioneGestore.servizioConfigurato()) {
            TastoGrande(
                testo = dalCatalogo("comunicazioni_gestore.rete.aggiorna"),
                colore = sismo.azione,
                abilitato = !inCorso,
                onClick = { richiesta += 1 }
            )
        }

        // A null copy and an empty message list both lead to the empty notice.
        val messaggi = copia?.messaggi.orEmpty()
        if (messaggi.isEmpty()) {
            AvvisoGestore(dalCatalogo("comunicazioni_gestore.vuoto"))
        } else {
            // Sorting produces a new list ordered by send time, newest first, and leaves the
            // stored order as it is.
            messaggi.sortedByDescending { it.inviatoMs }.forEach { SchedaMessaggio(it) }
        }

        Spacer(Modifier.height(24.dp))
    }
}

/** Un messaggio del gestore, nella sua cornice. */
@Composable
private fun SchedaMessaggio(messaggio: ComunicazioneGestore) {
    val sismo = LocalColoriSismo.current
    RiquadroGestore(color = sismo.attenzione) {
        // This label appears on every card, whatever the message holds.
        RigaMinoreGestore(dalCatalogo("comunicazioni_gestore.etichetta.sempre"))

        // A message without a sender shows the catalogue's missing-origin label instead.
        RigaMinoreGestore(
            messaggio.mittente
                ?: dalCatalogo("comunicazioni_gestore.etichetta.provenienza_mancante")
        )

        messaggio.titolo?.let { TitoloGestore(it) }

        ParagrafoGestore(messaggio.testo)

        // The placeholders are replaced in the catalogue template; a template without them is
        // shown unchanged, and a missing key shows the bracketed path.
        RigaMinoreGestore(
            dalCatalogo("comunicazioni_gestore.etichetta.mandato_il")
                .replace("{data}", giorno(messaggio.inviatoMs))
                .replace("{ora}", ora(messaggio.inviatoMs))
        )
        // The recipient line is added only when destinatoA is not null.
        messaggio.destinatoA?.let { destinatario ->
            RigaMinoreGestore(
                dalCatalogo("comunicazioni_gestore.etichetta.mandato_a")
                    .replace("{destinatario}", destinatario)
            )
        }
    }
}

/** La frase "come sta" sotto l'avviso della copia: ultima lettura + eventuale errore. */
private fun statoLettura(esito: EsitoGestore?, copia: CopiaGestore?): String {
    // The base text gives the time of the last saved copy, or the no-copy sentence when there is
    // none.
    var testo = if (copia != null) {
        dalCatalogo("comunicazioni_gestore.rete.copia_delle")
            .replace("{data}", giorno(copia.scaricataMs))
            .replace("{ora}", ora(copia.scaricataMs))
    } else {
        dalCatalogo("comunicazioni_gestore.rete.nessuna_copia")
    }
    // Not-configured replaces the whole sentence, while an error is prefixed: a template "E
    // {motivo}" with reason "x" gives "E x " followed by the base text. Ok and null keep the base
    // text.
    if (esito is EsitoGestore.ServizioNonConfigurato) {
        testo = dalCatalogo("comunicazioni_gestore.rete.non_configurato")
    } else if (esito is EsitoGestore.Errore) {
        testo = dalCatalogo("comunicazioni_gestore.rete.errore")
            .replace("{motivo}", esito.messaggio) + " " + testo
    }
    return testo
}

/**
 * Una scritta dal catalogo; se manca si vede subito il percorso tra
 * parentesi, così si capisce cosa aggiungere.
 */
fun dalCatalogo(percorso: String): String =
    runCatching { CatalogoTesti.testo(percorso) }.getOrNull()
        ?: "[manca nel catalogo: $percorso]"

private fun giorno(ms: Long): String = FORMATO_GIORNO.format(Date(ms))
private fun ora(ms: Long): String = FORMATO_ORA.format(Date(ms))

// ─── I blocchi della pagina ───

/** Riquadro con la sola linea di bordo, senza fondo. */
@Composable
private fun RiquadroGestore(
    modifier: Modifier = Modifier,
    color: Color? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val sismo = LocalColoriSismo.current
    // A null colour falls back to the palette's text colour.
    val colore = color ?: sismo.testo
    // The border is applied before the padding, so the 16dp gap sits inside the border, and
    // children are spaced 10dp apart.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .border(BorderStroke(3.dp, colore), RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content
    )
}

/** Avviso: riquadro col bordo di attenzione e la scritta dentro. */
@Composable
private fun AvvisoGestore(testo: String, modifier: Modifier = Modifier) {
    val sismo = LocalColoriSismo.current
    // Its 4dp border is thicker than the 3dp frame; merged semantics make screen readers read the
    // box and its text as one item.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .border(BorderStroke(4.dp, sismo.attenzione), RoundedCornerShape(8.dp))
            .padding(16.dp)
            .semantics(mergeDescendants = true) { contentDescription = testo },
        contentAlignment = Alignment.TopStart
    ) {
        Text(text = testo, color = sismo.testo, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Same row pattern as the two below, but in headlineMedium; the description repeats the visible
 * text.
 */
@Composable
private fun TitoloGestore(testo: String, modifier: Modifier = Modifier) {
    val sismo = LocalColoriSismo.current
    Text(
        text = testo,
        modifier = modifier.fillMaxWidth().semantics { contentDescription = testo },
        color = sismo.testo,
        style = MaterialTheme.typography.headlineMedium
    )
}

/**
 * Public, unlike its neighbours, so it can be used outside this file.
 */
@Composable
fun ParagrafoGestore(testo: String, modifier: Modifier = Modifier) {
    val sismo = LocalColoriSismo.current
    Text(
        text = testo,
        modifier = modifier.fillMaxWidth().semantics { contentDescription = testo },
        color = sismo.testo,
        style = MaterialTheme.typography.bodyLarge
    )
}

@Composable
private fun RigaMinoreGestore(testo: String, modifier: Modifier = Modifier) {
    val sismo = LocalColoriSismo.current
    Text(
        text = testo,
        modifier = modifier.fillMaxWidth().semantics { contentDescription = testo },
        color = sismo.testo,
        style = MaterialTheme.typography.bodyMedium
    )
}

/** Il titolo della schermata con le lettere della parola "hope" colorate. */
@Composable
private fun TitoloConHope(testo: String) {
    val sismo = LocalColoriSismo.current
    // Only the first match counts, and case is ignored; the letters keep their original case
    // because they are cut from testo itself.
    val hope = testo.indexOf("hope", ignoreCase = true)
    val disegno = buildAnnotatedString {
        if (hope < 0) {
            withStyle(SpanStyle(color = sismo.testo)) { append(testo) }
        } else {
            // Ogni lettera di "hope" ha un colore fisso.
            withStyle(SpanStyle(color = sismo.testo)) { append(testo.substring(0, hope)) }
            // For "Per hope", hope is 4: "Per " keeps the text colour, indexes 4 to 7 get the
            // fixed colours (the first two share one), and the tail from index 8 is empty.
            withStyle(SpanStyle(color = Color(0xFF7A3E9D))) { append(testo.substring(hope, hope + 1)) }
            withStyle(SpanStyle(color = Color(0xFF7A3E9D))) { append(testo.substring(hope + 1, hope + 2)) }
            withStyle(SpanStyle(color = Color(0xFF0B4FA6))) { append(testo.substring(hope + 2, hope + 3)) }
            withStyle(SpanStyle(color = Color(0xFF2FA3A0))) { append(testo.substring(hope + 3, hope + 4)) }
            withStyle(SpanStyle(color = sismo.testo)) { append(testo.substring(hope + 4)) }
        }
    }
    Text(
        text = disegno,
        modifier = Modifier.daLeggere(testo),
        style = MaterialTheme.typography.headlineLarge
    )
}
