/*
 * Shared pieces for the preparation screens: helpers that read texts from CatalogoTesti without
 * ever throwing (falling back to a placeholder, an empty list or a given default), a remembered
 * Archivio, and a save helper that writes and then reads back every value. The composables draw
 * with LocalColoriSismo colors and pass their text to daLeggere. Avviso shares state through
 * LocalStatoAvvisi: each warning registers with its counter while it is in composition, reports
 * when it is closed, and starts again when the revision changes. TastoSalvaArchivio shows the
 * result of salvaEControlla only while the values on screen still match the saved ones.
 */
package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.ui.common.LocalStatoAvvisi
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.common.daLeggere
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/** oltre questa lunghezza un avviso si mostra ridotto e si apre al tocco. */
private const val SOGLIA_AVVISO_LUNGO = 90

/** apre il catalogo dei testi una volta, in modo sicuro: se non si riesce si procede senza. */
@Composable
internal fun catalogoPronto() {
    // loading runs inside remember keyed on the context, so it repeats only when the context
    // changes; any exception is swallowed and the screen still draws, with dalCatalogo supplying
    // its placeholder where a text cannot be read.
    val contesto = LocalContext.current
    remember(contesto) { runCatching { CatalogoTesti.carica(contesto) }; true }
}

/**
 * one Archivio per context, kept across recompositions; a new context builds a new one.
 */
@Composable
internal fun ricordaArchivio(): Archivio {
    val contesto = LocalContext.current
    return remember(contesto) { Archivio(contesto) }
}

/** testo dal catalogo, senza mai far cadere la schermata se manca una chiave. */
internal fun dalCatalogo(percorso: String): String =
    runCatching { CatalogoTesti.testo(percorso) }.getOrNull()
        ?: "[manca nel catalogo: $percorso]"

/**
 * runs blocco and returns vuoto if it throws, so letturaSicura(0) { "x".toInt() } gives 0.
 */
internal inline fun <T> letturaSicura(vuoto: T, blocco: () -> T): T =
    runCatching { blocco() }.getOrDefault(vuoto)

/** lista di testi dal catalogo; vuota se la chiave non esiste. */
internal fun listaDalCatalogo(percorso: String): List<String> {
    // a missing key, or any exception from the catalogue, ends here with an empty list.
    val array = runCatching { CatalogoTesti.array(percorso) }.getOrNull() ?: return emptyList()
    // walks the array by index and drops entries whose optString is empty, so ["a", "", "b"]
    // becomes [a, b].
    return (0 until array.length()).mapNotNull { i -> array.optString(i).takeIf { it.isNotEmpty() } }
}

// --- pezzi grafici -----------------------------------------------------------

/** testo di paragrafo: grande, a tutta larghezza, con descrizione per il lettore di schermo. */
@Composable
internal fun Paragrafo(testo: String, modifier: Modifier = Modifier) {
    // the caller's modifier comes first and full width is added after it; the same text is used
    // for the description and for daLeggere.
    val c = LocalColoriSismo.current
    Text(
        text = testo,
        color = c.testo,
        style = MaterialTheme.typography.bodyLarge,
        modifier = modifier
            .fillMaxWidth()
            .semantics { contentDescription = testo }
            .daLeggere(testo)
    )
}

/** titolo di una sezione. */
@Composable
internal fun TitoloSezione(testo: String, modifier: Modifier = Modifier) {
    // same construction as Paragrafo, only with the larger headline style.
    val c = LocalColoriSismo.current
    Text(
        text = testo,
        color = c.testo,
        style = MaterialTheme.typography.headlineMedium,
        modifier = modifier
            .fillMaxWidth()
            .semantics { contentDescription = testo }
            .daLeggere(testo)
    )
}

/**
 * riquadro con bordo spesso attorno al contenuto; senza [colore] il bordo
 * prende il colore del testo.
 */
@Composable
internal fun Riquadro(
    modifier: Modifier = Modifier,
    colore: Color? = null,
    contenuto: @Composable ColumnScope.() -> Unit
) {
    // the border is applied before the padding, so the 16dp padding sits inside the 3dp border;
    // children are spaced 10dp apart.
    val c = LocalColoriSismo.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .border(BorderStroke(3.dp, colore ?: c.testo), RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = contenuto
    )
}

/**
 * avviso con bordo e fondo colorati; i testi lunghi si aprono al tocco e il
 * tasto di chiusura lo nasconde.
 */
@Composable
internal fun Avviso(
    testo: String,
    modifier: Modifier = Modifier,
    colore: Color? = null,
    /** mostra sempre l'intero testo, senza riduzione. */
    completo: Boolean = false
) {
    val c = LocalColoriSismo.current
    // with no colore the tint is the theme's attention color, used for border, background and
    // labels.
    val tinta = colore ?: c.attenzione
    // i testi lunghi si aprono al tocco, i brevi no.
    val lungo = !completo && testo.length > SOGLIA_AVVISO_LUNGO
    // keyed on testo, so a different text starts collapsed again; rememberSaveable keeps the state
    // across configuration changes.
    var espanso by rememberSaveable(testo) { mutableStateOf(false) }
    // lo stato di chiusura riparte a ogni nuova revisione degli avvisi.
    val stato = LocalStatoAvvisi.current
    val contatore = stato.contatore
    // every Avviso in composition calls entra once and esce when it leaves, or when the counter
    // instance changes and the effect restarts.
    DisposableEffect(contatore) {
        contatore.entra()
        onDispose { contatore.esce() }
    }
    // keyed on testo and revisione, so a new revision recomputes the initial value from
    // stato.aperti; when aperti is false the warning starts closed and nothing is drawn.
    var chiuso by rememberSaveable(testo, stato.revisione) { mutableStateOf(!stato.aperti) }
    // un avviso chiuso lo segnala al contatore.
    DisposableEffect(chiuso) {
        if (chiuso) contatore.chiudi()
        onDispose { }
    }
    // the return comes after both effects, so a hidden warning stays registered with the counter
    // and its closing is still reported.
    if (chiuso) return
    // used as the click label of the close box; the same key is read again for its content
    // description.
    val nomeChiusura = dalCatalogo("interfaccia.tasti.chiudi_avviso")
    // end padding is only 4dp because the 48dp close box brings its own space; the background is
    // the tint at 14% opacity.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .border(BorderStroke(4.dp, tinta), RoundedCornerShape(8.dp))
            .background(tinta.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
            .padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 12.dp)
            // contenitore unico per il lettore di schermo
            .semantics(mergeDescendants = true) { contentDescription = testo }
            .daLeggere(testo),
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) gives the text all the width left beside the fixed 48dp box; tapping toggles
        // only long texts, e.g. 120 characters exceeds 90 and becomes tappable.
        Column(
            modifier = Modifier
                .weight(1f)
                .then(if (lungo) Modifier.clickable { espanso = !espanso } else Modifier),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // when collapsed, the text is cut to two lines with an ellipsis; opened or short texts
            // have no line limit.
            Text(
                text = testo,
                color = c.testo,
                style = MaterialTheme.typography.bodyLarge,
                // ridotto a due righe finché non viene aperto
                maxLines = if (lungo && !espanso) 2 else Int.MAX_VALUE,
                overflow = TextOverflow.Ellipsis
            )
            if (lungo) {
                // the label switches between the open and collapse keys following espanso.
                Text(
                    text = dalCatalogo(
                        if (espanso) "preparazione.avviso_riduci" else "preparazione.avviso_apri"
                    ),
                    color = tinta,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
        // tasto di chiusura da 48dp
        Box(
            modifier = Modifier
                .size(48.dp)
                .clickable(onClickLabel = nomeChiusura) { chiuso = true }
                .semantics {
                    contentDescription = dalCatalogo("interfaccia.tasti.chiudi_avviso")
                },
            contentAlignment = Alignment.Center
        ) {
            // the visible mark also comes from the catalogue; the description above names the
            // action.
            Text(
                text = dalCatalogo("interfaccia.tasti.chiudi_avviso_segno"),
                color = tinta,
                style = MaterialTheme.typography.headlineMedium
            )
        }
    }
}

/** riga di fonte e data delle regole. */
@Composable
internal fun RigaFonte(fonte: String, data: String, modifier: Modifier = Modifier) {
    val c = LocalColoriSismo.current
    // the template's {fonte} and {data} are replaced; a template without them, or the missing-key
    // placeholder, passes through unchanged.
    val riga = dalCatalogo("preparazione.riga_fonte")
        .replace("{fonte}", fonte).replace("{data}", data)
    Text(
        text = riga,
        color = c.testo,
        style = MaterialTheme.typography.bodyMedium,
        modifier = modifier
            .fillMaxWidth()
            .semantics { contentDescription = riga }
            .daLeggere(riga)
    )
}

/**
 * campo di testo semplice: etichetta sempre visibile, bordo marcato.
 */
@Composable
internal fun CampoScritto(
    etichetta: String,
    valore: String,
    onCambia: (String) -> Unit,
    modifier: Modifier = Modifier,
    onInvio: (() -> Unit)? = null
) {
    val c = LocalColoriSismo.current
    // alla conferma si toglie il focus, così la tastiera si chiude.
    val focus = LocalFocusManager.current
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = etichetta,
            color = c.testo,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .semantics { contentDescription = etichetta }
                .daLeggere(etichetta)
        )
        // single line with the Done action, so confirming triggers onDone; the description is the
        // label while daLeggere receives the current value.
        BasicTextField(
            value = valore,
            onValueChange = onCambia,
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = c.testo),
            cursorBrush = SolidColor(c.testo),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                focus.clearFocus()
                onInvio?.invoke()
            }),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .border(BorderStroke(3.dp, c.testo), RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 14.dp)
                .semantics { contentDescription = etichetta }
                .daLeggere(valore)
        )
    }
}

/** un salvataggio è creduto riuscito solo se poi si rilegge il valore scritto. */
internal fun salvaEControlla(memoria: Archivio, valori: Map<String, String>): EsitoSalvataggio {
    // all values are written first, then every key is read back; riuscito is true only if each
    // read equals what was written, and an empty map gives true.
    for ((chiave, valore) in valori) memoria.scrivi(chiave, valore)
    val riuscito = valori.all { (chiave, valore) -> memoria.leggi(chiave) == valore }
    return EsitoSalvataggio(valori, riuscito)
}

/**
 * tasto di salvataggio: racconta l'esito solo se i valori non sono cambiati
 * dopo il salvataggio.
 */
@Composable
internal fun TastoSalvaArchivio(
    valoriCorrenti: Map<String, String>,
    salvataggio: EsitoSalvataggio?,
    onSalva: () -> Unit,
    modifier: Modifier = Modifier
) {
    val c = LocalColoriSismo.current
    val nome = dalCatalogo("preparazione.salva")
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TastoGrande(
            testo = nome,
            descrizione = nome,
            colore = c.azione,
            onClick = onSalva
        )
        // data-class equality compares the maps regardless of key order, so editing any field
        // after saving hides the message until the next save.
        if (salvataggio != null && salvataggio.valori == valoriCorrenti) {
            if (salvataggio.riuscito) {
                // success uses the action color, failure the alarm color.
                Avviso(testo = dalCatalogo("preparazione.salvato"), colore = c.azione)
            } else {
                Avviso(
                    testo = dalCatalogo("preparazione.salvataggio_non_riuscito"),
                    colore = c.allarme
                )
            }
        }
    }
}

/**
 * casella di controllo autoprodotta: quadrato a bordo spesso, pieno quando
 * segnato, stato detto anche a parole.
 */
@Composable
internal fun Casella(
    etichetta: String,
    selezionato: Boolean,
    onCambia: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    val c = LocalColoriSismo.current
    // the state is also spoken in words, not only shown by the filled square.
    val stato = dalCatalogo(if (selezionato) "preparazione.segnato" else "preparazione.non_segnato")
    // the whole row toggles by passing the opposite of selezionato; clickable comes before
    // padding, so the padded area is part of the touch target, and the merged description reads as
    // "label, state".
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 68.dp)
            .border(BorderStroke(3.dp, c.testo), RoundedCornerShape(8.dp))
            .clickable { onCambia(!selezionato) }
            .padding(14.dp)
            .semantics(mergeDescendants = true) {
                contentDescription = "$etichetta, $stato"
            }
            .daLeggere("$etichetta, $stato"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // 36dp square with 6dp inner padding; when selected, the inner box fills the 24dp that
        // remain.
        Box(
            modifier = Modifier
                .size(36.dp)
                .border(BorderStroke(3.dp, c.testo), RoundedCornerShape(4.dp))
                .padding(6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            if (selezionato) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(c.testo, RoundedCornerShape(2.dp))
                )
            }
        }
        // weight(1f) pushes the state text to the right end of the row.
        Text(
            text = etichetta,
            color = c.testo,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = stato,
            color = c.testo,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
