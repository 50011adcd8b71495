package com.sellalin.sismo.ui.screens.emergenza

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dominio.Contesto
import com.sellalin.sismo.dominio.LivelloLocale
import com.sellalin.sismo.dominio.eNoto
import com.sellalin.sismo.dominio.QualitaFonte
import com.sellalin.sismo.ui.common.daLeggere
import com.sellalin.sismo.ui.theme.LocalColoriSismo
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

// Spazio fra i blocchi quando si tagliano a righe intere (terzo gradino).
private val SPAZIO_MINIMO_GRADINO_TRE = 4.dp

@Composable
fun catalogoPronto(): Boolean {
    // Il catalogo si carica una volta per contesto; true se il caricamento è riuscito.
    val contesto = LocalContext.current
    // Any exception while loading becomes false. The result is kept for each context, so
    // recomposition does not reload the catalog.
    return remember(contesto) { runCatching { CatalogoTesti.carica(contesto) }.isSuccess }
}

/** Intestazione di sezione: oltre a leggerla, TalkBack la annuncia come intestazione. */
@Composable
fun TitoloAzione(testo: String, colore: Color, modifier: Modifier = Modifier) {
    Text(
        testo,
        style = MaterialTheme.typography.headlineLarge,
        color = colore,
        modifier = (
            modifier
                .fillMaxWidth()
                .semantics {
                    heading()
                    contentDescription = testo
                }
        ).daLeggere(testo),
    )
}

@Composable
fun RigaGrande(testo: String, modifier: Modifier = Modifier) {
    val sismo = LocalColoriSismo.current
    Text(
        testo,
        style = MaterialTheme.typography.bodyLarge,
        color = sismo.testo,
        modifier = (
            modifier
                .fillMaxWidth()
                .semantics { contentDescription = testo }
        ).daLeggere(testo),
    )
}

/**
 * Sceglie stili, spazio e altezze di titolo e gesti perché stiano in [altezzaUtile]:
 * prima gli stili pieni, poi quelli ridotti; se neppure questi ci stanno, ogni blocco
 * viene tagliato a righe intere finché entra.
 */
private fun misuraGesti(
    misuratore: TextMeasurer,
    titolo: String,
    gesti: List<String>,
    vincoliLarghezza: Constraints,
    altezzaUtile: Int,
    stileTitoloPieno: TextStyle,
    stileGestoPieno: TextStyle,
    stileTitoloRidotto: TextStyle,
    stileGestoRidotto: TextStyle,
    spazioPienoPx: Int,
    spazioRidottoPx: Int,
    spazioMinimoPx: Int,
): MisuraGesti {
    fun misura(stileTitolo: TextStyle, stileGesto: TextStyle): List<TextLayoutResult> =
        listOf(misuratore.measure(titolo, stileTitolo, constraints = vincoliLarghezza)) +
            gesti.map { misuratore.measure(it, stileGesto, constraints = vincoliLarghezza) }

    // The total is the heights plus one gap between each pair of blocks; an empty list gives 0.
    fun totale(altezze: List<Int>, spazio: Int): Int =
        altezze.sum() + (altezze.size - 1).coerceAtLeast(0) * spazio

    val misurePiene = misura(stileTitoloPieno, stileGestoPieno)
    val pieno = totale(misurePiene.map { it.size.height }, spazioPienoPx) <= altezzaUtile
    val stileTitolo = if (pieno) stileTitoloPieno else stileTitoloRidotto
    val stileGesto = if (pieno) stileGestoPieno else stileGestoRidotto
    // These Dp gaps must match the caller's spazioPienoPx and spazioRidottoPx (12.dp and 8.dp), or
    // the measured total will differ from the laid-out column.
    var spazio = (if (pieno) 12 else 8).dp
    val spazioPx = if (pieno) spazioPienoPx else spazioRidottoPx
    val misure = if (pieno) misurePiene else misura(stileTitoloRidotto, stileGestoRidotto)
    var altezze = misure.map { it.size.height }
    val ciSta = totale(altezze, spazioPx) <= altezzaUtile
    var bastaDavvero = false
    if (!ciSta) {
        spazio = SPAZIO_MINIMO_GRADINO_TRE
        val righe = misure.map { it.lineCount.coerceAtLeast(1) }
        // Blocks with no text still count as one line, so every block can take part in the
        // line-by-line trimming.
        val rigaTitolo = misuratore.measure(
            "Ag", stileTitolo, maxLines = 1, constraints = vincoliLarghezza,
        ).size.height
        val rigaGesto = misuratore.measure(
            "Ag", stileGesto, maxLines = 1, constraints = vincoliLarghezza,
        ).size.height
        val altezzaRiga = listOf(rigaTitolo) + List(gesti.size) { rigaGesto }
        val righeMostrate = IntArray(righe.size)
        var usato = 0
        // Prima riga di ogni blocco, in ordine, finché c'è posto.
        for (i in righe.indices) {
            // The first line of each block is added in order, with the minimum gap before every
            // block but the title. At the first block that does not fit the loop stops, so later
            // blocks keep 0 lines even if they are shorter.
            val nuovo = altezzaRiga[i] + (if (i == 0) 0 else spazioMinimoPx) + usato
            if (nuovo > altezzaUtile) break
            righeMostrate[i] = 1
            usato = nuovo
        }
        // Poi una riga in più a giro per ogni blocco già iniziato, finché qualcosa cresce.
        var cresciuto = true
        while (cresciuto) {
            cresciuto = false
            for (i in righe.indices) {
                val mostrate = righeMostrate[i]
                // Only blocks that already show a line can grow. One line is added per block per
                // pass, so leftover space is spread across blocks instead of going to the title
                // alone.
                if (mostrate != 0 && mostrate < righe[i]) {
                    // No gap is added here because it was already counted when the block got its
                    // first line.
                    val nuovo = altezzaRiga[i] + usato
                    if (nuovo <= altezzaUtile) {
                        righeMostrate[i]++
                        cresciuto = true
                        usato = nuovo
                    }
                }
            }
        }
        altezze = righeMostrate.indices.map { righeMostrate[it] * altezzaRiga[it] }
        // True only when every block shows all of its lines, meaning the trimming cut nothing.
        bastaDavvero = righeMostrate.indices.all { righeMostrate[it] >= righe[it] }
    } else {
        bastaDavvero = true
    }
    // In the trimmed case ciSta stays false and the style is the reduced one, but the gap is the
    // minimum one.
    return MisuraGesti(stileTitolo, stileGesto, spazio, ciSta, altezze, bastaDavvero)
}

/**
 * Titolo e gesti di un'azione, adattati all'altezza disponibile, con in fondo il tasto
 * che nasconde o mostra i gesti. [riservaMinima] è lo spazio tolto all'altezza utile.
 */
@Composable
fun TitoloEGesti(
    titolo: String,
    colore: Color,
    gesti: List<String>,
    modifier: Modifier = Modifier,
    riservaMinima: Dp = 0.dp,
) {
    val sismo = LocalColoriSismo.current
    val misuratore = rememberTextMeasurer()
    val densita = LocalDensity.current
    var nascoste by remember { mutableStateOf(false) }
    val stileTitoloPieno = MaterialTheme.typography.headlineLarge
    val stileGestoPieno = MaterialTheme.typography.bodyLarge
    val stileTitoloRidotto = MaterialTheme.typography.headlineMedium
    val stileGestoRidotto = MaterialTheme.typography.bodyMedium
    val spazioPienoPx = with(densita) { 12.dp.roundToPx() }
    val spazioRidottoPx = with(densita) { 8.dp.roundToPx() }
    val spazioMinimoPx = with(densita) { SPAZIO_MINIMO_GRADINO_TRE.roundToPx() }
    val riservaPx = with(densita) { riservaMinima.roundToPx() }
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Only the width is bounded, so measuring gives each text's natural height for the
        // available width.
        val vincoli = Constraints(maxWidth = constraints.maxWidth)
        val larghezza = constraints.maxWidth
        // Altezza utile: quella del contenitore meno la riserva in fondo.
        val disponibile = (constraints.maxHeight - riservaPx).coerceAtLeast(0)
        // Measurement is redone only when text, width, height or reserve change, not when the
        // gestures are hidden or shown.
        val misura = remember(titolo, gesti, larghezza, constraints.maxHeight, riservaPx) {
            val base = misuraGesti(
                misuratore, titolo, gesti, vincoli, disponibile,
                stileTitoloPieno, stileGestoPieno, stileTitoloRidotto, stileGestoRidotto,
                spazioPienoPx, spazioRidottoPx, spazioMinimoPx,
            )
            // Se con la riserva non entra tutto, si rimisura sull'altezza intera.
            if (riservaPx != 0 && !base.bastaDavvero) {
                misuraGesti(
                    misuratore, titolo, gesti, vincoli, constraints.maxHeight,
                    stileTitoloPieno, stileGestoPieno, stileTitoloRidotto, stileGestoRidotto,
                    spazioPienoPx, spazioRidottoPx, spazioMinimoPx,
                )
            } else {
                base
            }
        }
        val stileTitolo = misura.stileTitolo
        val stileGesto = misura.stileGesto
        val spazio = misura.spazio
        val ciSta = misura.ciSta
        // Altezza mostrata di ogni blocco (titolo per primo), usata quando non ci sta tutto.
        val altezzeFinali = misura.altezzeFinali
        Column(verticalArrangement = Arrangement.spacedBy(spazio)) {
            Text(
                titolo,
                style = stileTitolo,
                color = colore,
                modifier = (
                    (if (ciSta) Modifier.fillMaxWidth()
                    else Modifier.fillMaxWidth().height(with(densita) { altezzeFinali[0].toDp() }).clipToBounds())
                        .semantics {
                            heading()
                            contentDescription = titolo
                        }
                ).daLeggere(titolo),
            )
            if (!nascoste)
            gesti.withIndex().forEach { (i, gesto) ->
                Text(
                    gesto,
                    style = stileGesto,
                    color = sismo.testo,
                    modifier = (
                        (if (ciSta) Modifier.fillMaxWidth()
                        else Modifier.fillMaxWidth().height(with(densita) { altezzeFinali[i + 1].toDp() }).clipToBounds())
                            .semantics { contentDescription = gesto }
                    ).daLeggere(gesto),
                )
            }
            // When the gestures are hidden, the label offers to show them.
            ComandoIstruzioni(nascoste = nascoste, onCambia = { nascoste = !nascoste })
        }
    }
}

@Composable
fun RigaMedia(testo: String, modifier: Modifier = Modifier) {
    val sismo = LocalColoriSismo.current
    Text(
        testo,
        style = MaterialTheme.typography.bodyMedium,
        color = sismo.testo,
        modifier = (
            modifier
                .fillMaxWidth()
                .semantics { contentDescription = testo }
        ).daLeggere(testo),
    )
}

/** Cosa evitare di fare, nel colore d'attenzione. */
@Composable
fun Divieto(testo: String, modifier: Modifier = Modifier) {
    val sismo = LocalColoriSismo.current
    Text(
        testo,
        style = MaterialTheme.typography.bodyMedium,
        color = sismo.attenzione,
        modifier = (
            modifier
                .fillMaxWidth()
                .semantics { contentDescription = testo }
        ).daLeggere(testo),
    )
}

/** Riga da chiamare, nel colore d'azione. */
@Composable
fun RigaChiamare(testo: String, modifier: Modifier = Modifier) {
    val sismo = LocalColoriSismo.current
    Text(
        testo,
        style = MaterialTheme.typography.bodyLarge,
        color = sismo.azione,
        modifier = (
            modifier
                .fillMaxWidth()
                .semantics { contentDescription = testo }
        ).daLeggere(testo),
    )
}

/** Distanza in km fra due punti (formula dell'emisenoverso). */
fun distanzaKm(latA: Double, lonA: Double, latB: Double, lonB: Double): Double {
    // Mean radius of the Earth in km.
    val r = 6371.0
    val dLat = Math.toRadians(latB - latA)
    val dLon = Math.toRadians(lonB - lonA)
    val a = sin(dLat / 2).pow(2) +
        cos(Math.toRadians(latA)) * cos(Math.toRadians(latB)) *
        sin(dLon / 2).pow(2)
    // The clamp keeps rounding from passing asin a value just above 1, which would give NaN.
    // Example: one degree of latitude gives 6371 × 0.017453 ≈ 111.2 km.
    return 2 * r * asin(minOf(1.0, sqrt(a)))
}

/** Spiegazione della qualità della fonte, dal catalogo; null se assente. */
fun spiegazioneQualita(qualita: QualitaFonte): String? {
    val elenco = CatalogoTesti.array("qualita_fonte") ?: return null
    for (i in 0 until elenco.length()) {
        // Entries that are not objects are skipped.
        val voce = elenco.optJSONObject(i) ?: continue
        // Entries are matched by the enum constant's name, and the first match wins. An empty
        // explanation gives null without looking at later entries.
        if (voce.optString("id") == qualita.name) {
            return voce.optString("spiegazione").ifEmpty { null }
        }
    }
    return null
}

/** Array del catalogo come lista di righe non vuote (vuota se il percorso non esiste). */
fun righeDalCatalogo(percorso: String): List<String> {
    val elenco = CatalogoTesti.array(percorso) ?: return emptyList()
    val out = mutableListOf<String>()
    for (i in 0 until elenco.length()) {
        // Missing or empty entries are dropped and order is kept. Non-string values come back as
        // their text form.
        elenco.optString(i).ifEmpty { null }?.let { out.add(it) }
    }
    return out
}

/** Etichetta d'interfaccia della schermata d'emergenza, dal catalogo;
 *  null se la chiave manca o è vuota. */
fun etichettaInterfaccia(chiave: String): String? =
    CatalogoTesti.testo("interfaccia.emergenza.$chiave")?.ifEmpty { null }

/**
 * Mappa il livello locale e le condizioni d'uso (contesto, «sulla costa») sulla chiave
 * dell'azione da mostrare; null quando l'intensità è nota e inferiore a 2.
 */
fun chiaveAzione(
    livello: LivelloLocale?,
    contesto: Contesto,
    suCosta: Boolean,
): String? {
    // The level counts as unknown when it is null, not known, or of unknown source quality.
    val n = livello?.takeIf { it.eNoto() && it.qualita != QualitaFonte.IGNOTO }?.n
    return when {
        // Sulla costa, con intensità ignota o almeno 3.
        suCosta && (n == null || n >= 3) -> "costa"
        // Intensità ignota: cosa fare durante la scossa, secondo il contesto.
        n == null -> when (contesto) {
            Contesto.APERTO -> "durante_aperto"
            Contesto.AUTO -> "durante_auto"
            Contesto.LETTO -> "durante_letto"
            Contesto.CHIUSO, Contesto.IGNOTO -> "durante_chiuso"
        }
        // Intensities of 4 or more share one action. Anything under 2, including 0 and negative
        // values, falls to null.
        n >= 4 -> "dopo_l4"
        n == 3 -> "dopo_l3"
        n == 2 -> "dopo_l2"
        else -> null
    }
}

/** Chiavi d'azione il cui titolo dice un pericolo da evitare. */
fun titoloDicePericolo(chiave: String): Boolean = when (chiave) {
    "durante_aperto", "durante_chiuso", "durante_letto", "polvere", "gas",
    "costa", "durante_auto", "dopo_l3", "dopo_l4" -> true
    else -> false
}

/** Tasto delle istruzioni (bordo e testo nel colore d'azione): mostra o nasconde i gesti. */
@Composable
fun ComandoIstruzioni(nascoste: Boolean, modifier: Modifier = Modifier, onCambia: () -> Unit) {
    val sismo = LocalColoriSismo.current
    // A missing key gives an empty label rather than null.
    val etichetta = CatalogoTesti.testo(
        if (nascoste) "interfaccia.tasti.istruzioni_apri" else "interfaccia.tasti.istruzioni_chiudi",
    ).orEmpty()
    val descrizione = CatalogoTesti.testo("interfaccia.tasti.istruzioni_descrizione").orEmpty()

    Box(
        modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .border(BorderStroke(2.dp, sismo.azione), RoundedCornerShape(8.dp))
            .heightIn(min = 48.dp)
            .clickable(onClickLabel = descrizione, onClick = { onCambia() })
            .semantics { contentDescription = etichetta },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            etichetta,
            style = MaterialTheme.typography.bodyLarge,
            color = sismo.azione,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        )
    }
}
