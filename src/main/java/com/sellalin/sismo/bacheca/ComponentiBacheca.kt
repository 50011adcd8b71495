/*
 * Builds the board's shared Compose elements and the helpers that fetch their text. Text comes
 * from CatalogoTesti through dalCatalogo and listaCatalogoBacheca, which catch any failure, so a
 * bad path shows a visible marker or an empty list instead of crashing. AvvisoBacheca and
 * ParagrafoBacheca read the LocalStatoAvvisi state. A notice calls entra on the shared counter
 * while it is composed and esce when it leaves. Its closed flag starts from the aperti flag and is
 * recomputed when the revision changes, and paragraphs appear only while aperti is true. Texts
 * over 90 characters collapse to two lines and toggle on tap, and frasiScadenza turns remaining
 * milliseconds into a minutes, hours or days phrase.
 */
package com.sellalin.sismo.bacheca

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.ui.common.LocalStatoAvvisi
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/** Testo del catalogo per il percorso dato.
 *  Un percorso assente o rotto non fa cadere la bacheca: si vede il percorso stesso. */
fun dalCatalogo(percorso: String): String =
    runCatching { CatalogoTesti.testo(percorso) }.getOrNull()
        ?: "[manca nel catalogo: $percorso]"

/** Come [dalCatalogo], sostituendo il segnaposto `{segnaposto}` con il valore. */
fun dalCatalogo(percorso: String, segnaposto: String, valore: String): String =
    dalCatalogo(percorso).replace("{$segnaposto}", valore)

/** Elenco di voci dal catalogo; voci vuote scartate, un percorso assente o rotto → elenco vuoto. */
fun listaCatalogoBacheca(percorso: String): List<String> {
    // Any exception thrown by CatalogoTesti.array is caught like in dalCatalogo, and a null result
    // ends here with an empty list.
    val array = runCatching { CatalogoTesti.array(percorso) }.getOrNull() ?: return emptyList()
    // Indices run from 0 to length minus one, keeping order and dropping empty strings, so the
    // entries "a", "" and "b" give the list a, b.
    return (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotEmpty) }
}

/** Elemento comune di bacheca: riquadro a tutta larghezza con perimetro visibile. */
@Composable
fun RiquadroBacheca(
    modifier: Modifier = Modifier,
    color: Color? = null,
    contenuto: @Composable ColumnScope.() -> Unit,
) {
    // When color is null the 3dp border takes the theme text colour.
    val colori = LocalColoriSismo.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .border(BorderStroke(3.dp, color ?: colori.testo), RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) { contenuto() }
}

// Oltre questa lunghezza un testo resta ridotto a due righe, con i puntini,
// e si apre/riduce con un tocco.
private const val SOGLIA_AVVISO_LUNGO_BACHECA = 90

/** Avviso della preparazione con tasto interno di chiusura.
 *  Un avviso lungo si mostra ridotto e si apre/riduce toccandone il testo. */
@Composable
fun AvvisoBacheca(
    testo: String,
    modifier: Modifier = Modifier,
    color: Color? = null,
) {
    val colori = LocalColoriSismo.current
    val colore = color ?: colori.attenzione
    // The comparison is strict, so a 90-character text shows in full with no toggle, while 91
    // characters collapses.
    val lungo = testo.length > SOGLIA_AVVISO_LUNGO_BACHECA
    // The key is testo, so a new text starts collapsed; the flag is saved with rememberSaveable.
    var aperto by rememberSaveable(testo) { mutableStateOf(false) }
    // The same state object supplies the counter, the aperti flag and the revision used as a key
    // below.
    val avvisi = LocalStatoAvvisi.current
    val contatore = avvisi.contatore
    // This is keyed on the counter, so entra runs once on entering composition and esce on
    // leaving. It sits before the early return, so a notice that is closed but still composed
    // stays counted.
    DisposableEffect(contatore) {
        contatore.entra()
        onDispose { contatore.esce() }
    }
    // La revisione è tra le chiavi: lo stato di chiusura si ricalcola quando cambiano gli avvisi.
    var chiuso by rememberSaveable(testo, avvisi.revisione) { mutableStateOf(!avvisi.aperti) }
    // This runs whenever chiuso changes, including at the first composition, when chiuso is
    // already true if aperti was false. Only the true case calls chiudi, and there is nothing to
    // undo on dispose.
    DisposableEffect(chiuso) {
        if (chiuso) contatore.chiudi()
        onDispose { }
    }
    // Returning after both effects keeps the counter registration alive while nothing is drawn.
    if (chiuso) return
    Row(
        modifier = modifier
            .fillMaxWidth()
            .border(BorderStroke(4.dp, colore), RoundedCornerShape(8.dp))
            .background(colore.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
            .padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 12.dp)
            .semantics(mergeDescendants = true) { contentDescription = testo },
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the text column all width left beside the 48dp close box. Only long
        // notices get the tap handler, so short ones have no extra click target.
        Column(
            modifier = Modifier
                .weight(1f)
                .let { if (lungo) it.clickable { aperto = !aperto } else it },
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The ellipsis only takes effect in the collapsed case, where maxLines is 2.
            Text(
                text = testo,
                color = colori.testo,
                style = MaterialTheme.typography.bodyLarge,
                // lungo e ridotto: due righe e puntini; altrimenti tutto.
                maxLines = if (!lungo || aperto) Int.MAX_VALUE else 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The hint under a long notice reads the apri or riduci catalogue entry, matching the
            // current aperto state.
            if (lungo) {
                Text(
                    text = dalCatalogo(
                        if (aperto) "preparazione.avviso_riduci"
                        else "preparazione.avviso_apri"
                    ),
                    color = colore,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        // A 48dp square is the close target. Tapping sets chiuso, which triggers the effect above
        // and removes the notice on the next composition. The click label and the description
        // share one catalogue path, and the visible glyph comes from a separate one.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clickable(onClickLabel = dalCatalogo("interfaccia.tasti.chiudi_avviso")) { chiuso = true }
                .semantics(mergeDescendants = false) {
                    contentDescription = dalCatalogo("interfaccia.tasti.chiudi_avviso")
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = dalCatalogo("interfaccia.tasti.chiudi_avviso_segno"),
                color = colore,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
    }
}

/** Titolo di bacheca. */
@Composable
fun TitoloBacheca(testo: String, modifier: Modifier = Modifier) {
    // The description repeats the title so screen readers announce it as one unit.
    Text(
        text = testo,
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) { contentDescription = testo },
        color = LocalColoriSismo.current.testo,
        style = MaterialTheme.typography.headlineMedium,
    )
}

/** Paragrafo di corpo; non si mostra finché gli avvisi non sono aperti. */
@Composable
fun ParagrafoBacheca(testo: String, modifier: Modifier = Modifier) {
    val colori = LocalColoriSismo.current
    val statoAvvisi = LocalStatoAvvisi.current
    // Returning before emitting means the paragraph takes no space at all until aperti becomes
    // true.
    if (!statoAvvisi.aperti) return
    Text(
        text = testo,
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) { contentDescription = testo },
        color = colori.testo,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/** Riga minore; se lunga si mostra ridotta e si apre/riduce con un tocco. */
@Composable
fun RigaMinoreBacheca(testo: String, modifier: Modifier = Modifier) {
    val colori = LocalColoriSismo.current
    // It uses the same 90-character threshold as the notices, so both element types collapse at
    // the same length.
    val lungo = testo.length > SOGLIA_AVVISO_LUNGO_BACHECA
    var aperto by rememberSaveable(testo) { mutableStateOf(false) }
    // Unlike AvvisoBacheca, the whole column here takes the tap and merges its semantics under
    // testo. The hint uses the action colour rather than the warning colour.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .let { if (lungo) it.clickable { aperto = !aperto } else it }
            .semantics(mergeDescendants = true) { contentDescription = testo },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = testo,
            color = colori.testo,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = if (!lungo || aperto) Int.MAX_VALUE else 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (lungo) {
            Text(
                text = dalCatalogo(
                    if (aperto) "preparazione.avviso_riduci"
                    else "preparazione.avviso_apri"
                ),
                color = colori.azione,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/** Campo di testo con etichetta; su una sola riga il tasto Fatto toglie il fuoco. */
@Composable
fun CampoBacheca(
    etichetta: String,
    valore: String,
    onCambia: (String) -> Unit,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
) {
    val colori = LocalColoriSismo.current
    val gestoreFuoco = LocalFocusManager.current
    // A maxLines of zero or less is treated as 1, so it also yields a single-line field.
    val monoriga = maxLines.coerceAtLeast(1) == 1
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = etichetta,
            color = colori.testo,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.semantics(mergeDescendants = false) {
                contentDescription = etichetta
            },
        )
        // The Done IME action is requested only in single-line mode, and its onDone clears focus
        // so the keyboard closes. Multi-line fields keep the default options.
        BasicTextField(
            value = valore,
            onValueChange = onCambia,
            readOnly = false,
            singleLine = monoriga,
            maxLines = maxLines.coerceAtLeast(1),
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = colori.testo),
            cursorBrush = SolidColor(colori.testo),
            keyboardOptions = if (monoriga) KeyboardOptions(imeAction = ImeAction.Done) else KeyboardOptions.Default,
            keyboardActions = KeyboardActions(onDone = { gestoreFuoco.clearFocus() }),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .border(BorderStroke(3.dp, colori.testo), RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 14.dp)
                .semantics(mergeDescendants = false) { contentDescription = etichetta },
        )
    }
}

/** Il tempo che resta alla scadenza, detto a parole: minuti, poi ore (fino a 48), poi giorni,
 *  arrotondando per eccesso. */
fun frasiScadenza(msAllaScadenza: Long): String {
    // Division truncates to whole minutes, so 119999 ms gives 1, and a deadline already past
    // clamps to 0.
    val minuti = (msAllaScadenza / 60_000).coerceAtLeast(0)
    // Below 60 minutes the count is shown as is. From 60 up to 2880 minutes, hours round up, so 61
    // minutes gives 2 and 2880 gives 48. Beyond that, days round up, so 2881 minutes gives (2881 +
    // 1439) / 1440 = 3.
    return when {
        minuti < 60 -> dalCatalogo("bacheca.scadenza.sparisce_fra_minuti", "minuti", minuti.toString())
        minuti <= 60 * 48 -> dalCatalogo("bacheca.scadenza.sparisce_fra_ore", "ore", ((minuti + 59) / 60).toString())
        else -> dalCatalogo("bacheca.scadenza.sparisce_fra_giorni", "giorni", ((minuti + 60 * 24 - 1) / (60 * 24)).toString())
    }
}
