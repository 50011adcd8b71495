package com.sellalin.sismo.ui.common

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dominio.QualitaFonte
import com.sellalin.sismo.ui.theme.LocalColoriSismo
import com.sellalin.sismo.ui.theme.LocalModoSchermo
import com.sellalin.sismo.ui.theme.ModoSchermo
import com.sellalin.sismo.ui.theme.aspettoTasto
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Altezze e spaziature comuni. */
val ALTEZZA_TASTO: Dp = 64.dp
val ALTEZZA_TASTO_CHIAMA: Dp = 72.dp
val DISTANZA_TASTI: Dp = 12.dp
/**
 * This is the usual Material minimum touch target of 48dp.
 */
private val MINIMO_TOCCABILE: Dp = 48.dp

/**
 * Traduzione a prova di guasto. Se il catalogo dei testi non restituisce la
 * chiave, restituisce il segnaposto seguito dalla chiave e, se manca anche
 * quello, la chiave stessa.
 */
fun t(chiave: String): String =
    runCatching { CatalogoTesti.testo(chiave) }.getOrNull()
        ?: runCatching { CatalogoTesti.testo("interfaccia.manca.prefisso") }
            .getOrNull()?.let { "$it $chiave" }
        ?: chiave

/**
 * Tiene i contenuti dentro le zone utili dello schermo: il colore del fondo va a
 * tutto schermo e questo involucro sposta il contenuto entro le aree sicure
 * ([WindowInsets.safeDrawing]). Lo stile delle icone della barra di stato
 * (chiare o scure) segue il modo di schermo attivo.
 */
@Composable
fun DentroLeAreeDiSistema(contenuto: @Composable BoxScope.() -> Unit) {
    val colori = LocalColoriSismo.current
    val modo = LocalModoSchermo.current
    val vista = LocalView.current
    if (!vista.isInEditMode) {
        // If the context is not an Activity there is no window, and the status bar icons keep
        // their current style.
        val finestra = (vista.context as? Activity)?.window
        if (finestra != null) {
            // This runs after every successful composition, so the icon style follows a change of
            // mode.
            SideEffect {
                // Icone scure della barra di stato solo nel modo "sole".
                WindowCompat.getInsetsController(finestra, vista).isAppearanceLightStatusBars =
                    modo == ModoSchermo.SOLE
            }
        }
    }
    // The outer box paints the background edge to edge. Only the inner box is inset by the system
    // bars and cutouts.
    Box(Modifier.fillMaxSize().background(colori.fondo)) {
        Box(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            content = contenuto,
        )
    }
}

/** Sfumatura verticale dal colore pieno alla stessa tinta scurita al 72%. */
private fun sfumaturaScendente(colore: Color): Brush =
    Brush.verticalGradient(
        listOf(
            colore,
            Color(colore.red * 0.72f, colore.green * 0.72f, colore.blue * 0.72f, colore.alpha),
        ),
    )

/**
 * Il tasto grande: colore pieno con sfumatura, testo contrastato (vedi [aspettoTasto]).
 *
 * [etichetta], se presente, costruisce il testo del tasto come [AnnotatedString]
 * a partire dal colore del testo.
 *
 * [vector], se presente, disegna un'icona accanto all'etichetta, tinta col colore
 * di testo del tasto e senza descrizione propria: il senso resta su [descrizione].
 * [soloIcona]=true mostra solo l'icona, più grande.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TastoGrande(
    testo: String,
    colore: Color,
    modifier: Modifier = Modifier,
    etichetta: ((Color) -> AnnotatedString)? = null,
    vector: ImageVector? = null,
    soloIcona: Boolean = false,
    descrizione: String = testo,
    evidenziato: Boolean = true,
    abilitato: Boolean = true,
    altezza: Dp = ALTEZZA_TASTO,
    minimoToccabile: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val modo = LocalModoSchermo.current
    // A disabled button is always drawn as not highlighted, whatever evidenziato says.
    val aspetto = aspettoTasto(colore, modo, evidenziato && abilitato)
    // Premuto, il tasto scambia sfondo e testo; in "Notte rossa" non si fa.
    val sorgente = remember { MutableInteractionSource() }
    val premuto by sorgente.collectIsPressedAsState()
    // In NOTTE_ROSSA the press is shown by the thicker border instead of by swapping colours.
    val invertito = premuto && modo != ModoSchermo.NOTTE_ROSSA
    // While pressed, background and text colours trade places.
    val sfondoTasto = if (invertito) aspetto.testo else aspetto.sfondo
    val testoTasto = if (invertito) aspetto.sfondo else aspetto.testo
    // In "Notte rossa", mentre lo si tiene premuto, il contorno passa da 2 a 5 dp.
    val spessoreBordo = if (modo == ModoSchermo.NOTTE_ROSSA && premuto) 5.dp else 2.dp
    val bordo = aspetto.bordo
    val forma = RoundedCornerShape(8.dp)
    // The gradient is used only at rest on a non-transparent background. While pressed the fill is
    // flat, so the swapped colour shows as one solid block. At rest it runs from the full colour
    // down to each channel times 0.72, so a red of 1.0 ends at 0.72.
    val interno = (if (aspetto.sfondo != Color.Transparent && !premuto)
        Modifier.background(sfumaturaScendente(sfondoTasto), forma)
    else Modifier.background(sfondoTasto, forma)
        ).let { if (bordo != null) it.border(BorderStroke(spessoreBordo, bordo), forma) else it }
        .combinedClickable(
            interactionSource = sorgente, indication = null, enabled = abilitato,
            onLongClick = onLongClick, onClick = onClick,
        )
        .padding(horizontal = 12.dp, vertical = 10.dp)
        .semantics(mergeDescendants = true) {
            // The merged node reads descrizione, which defaults to testo, because the icon carries
            // no description.
            contentDescription = descrizione
            role = Role.Button
        }
        .daLeggere(descrizione)

    // The click, border and semantics sit only on the inner box. With altezza 64dp and the inner
    // box at 48dp, the top 16dp of the cell does not react to touch.
    if (minimoToccabile) {
        // Cella alta [altezza] con il tasto, alto almeno MINIMO_TOCCABILE, appoggiato in basso.
        Box(
            modifier.fillMaxWidth().heightIn(min = altezza),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = MINIMO_TOCCABILE)
                    .then(interno),
                contentAlignment = Alignment.Center,
            ) {
                ContenutoTasto(testo, etichetta, vector, soloIcona, testoTasto)
            }
        }
        // Without this return, the button would be laid out a second time below.
        return
    }

    val mod = modifier
        .fillMaxWidth()
        .heightIn(min = altezza)
        .then(interno)
    // interno already carries background, border, click, padding and voice: applied once.
    Box(
        mod,
        contentAlignment = Alignment.Center,
    ) {
        ContenutoTasto(testo, etichetta, vector, soloIcona, testoTasto)
    }
}

/** Paragrafo di testo nel colore del tema, letto dalla voce. */
@Composable
fun Paragrafo(testo: String, modifier: Modifier = Modifier) {
    val colori = LocalColoriSismo.current
    Text(testo, color = colori.testo, style = MaterialTheme.typography.bodyLarge,
        modifier = modifier.daLeggere(testo))
}

/**
 * La frase in chiaro con cui l'app dice da dove arrivano i dati (vedi
 * [etichettaQualita]). [istante], se presente, si aggiunge dopo una virgola
 * in formato orario HH:mm.
 */
@Composable
fun EtichettaFonte(qualita: QualitaFonte, istante: Long?, modifier: Modifier = Modifier) {
    val colori = LocalColoriSismo.current
    val etichetta = etichettaQualita(qualita)
    val riga = if (istante != null) {
        // The instant is in epoch milliseconds and is shown in the device's default time zone with
        // a 24-hour clock.
        val ora = SimpleDateFormat("HH:mm", Locale.ITALY)
            .format(Date(istante))
        "$etichetta, $ora"
    } else etichetta
    Text(riga, modifier = modifier.daLeggere(riga), color = colori.testo,
        style = MaterialTheme.typography.bodyMedium)
}

/** Etichetta leggibile della qualità della fonte, presa dal catalogo dei testi. */
private fun etichettaQualita(qualita: QualitaFonte): String =
    runCatching {
        // Entries that are not JSON objects are skipped, and the first matching id wins. A
        // matching entry without "etichetta" gives an empty string, not the fallback. The fallback
        // applies only when no entry matches or reading the array throws.
        val arr = CatalogoTesti.array("qualita_fonte") ?: return@runCatching null
        (0 until arr.length()).mapNotNull(arr::optJSONObject)
            .firstOrNull { it.optString("id") == qualita.name }
            ?.optString("etichetta")
    }.getOrNull() ?: t("qualita_fonte.${qualita.name}")

/**
 * Impalcatura comune delle schermate: fondo, margini, colonna con spazio regolare
 * tra gli elementi e titolo, letto anche dalla voce.
 *
 * [scorrevole]: la colonna scorre verticalmente. Senza [statoScorrimento] se ne
 * ricorda uno nuovo. [titolo] vuoto = nessun titolo.
 */
@Composable
fun ImpalcaturaSchermata(
    titolo: String,
    modifier: Modifier = Modifier,
    scorrevole: Boolean = false,
    statoScorrimento: ScrollState? = null,
    contenuto: @Composable ColumnScope.() -> Unit,
) {
    val colori = LocalColoriSismo.current
    val scorrimento = statoScorrimento ?: rememberScrollState()
    // The padding comes before the scroll and the clip, so the 20/16dp margins stay fixed and
    // scrolled content never paints into them.
    val base = modifier.fillMaxSize().background(colori.fondo)
        .padding(horizontal = 20.dp, vertical = 16.dp)
        .clipToBounds()
    CompositionLocalProvider(LocalVoceRaccoglie provides true) {
        Column(
            modifier = if (scorrevole) base.verticalScroll(scorrimento) else base,
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A title made only of spaces is treated as empty.
            if (titolo.isNotBlank()) {
                Text(titolo, color = colori.testo, style = MaterialTheme.typography.headlineLarge,
                    modifier = Modifier.daLeggere(titolo))
            }
            contenuto()
        }
    }
}

/**
 * Il contenuto di un tasto, centrato su una riga. Con [vector] disegna l'icona
 * tinta col colore di testo, più l'etichetta; con [soloIcona]=true solo l'icona,
 * più grande. Con [etichetta] il testo è quello costruito da essa.
 */
@Composable
private fun ContenutoTasto(
    testo: String,
    etichetta: ((Color) -> AnnotatedString)?,
    vector: ImageVector?,
    soloIcona: Boolean,
    colore: Color,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (vector != null) {
            // Icona decorativa: nessuna descrizione propria.
            Icon(
                imageVector = vector,
                contentDescription = null,
                tint = colore,
                modifier = Modifier.size(if (soloIcona) 30.dp else 24.dp).padding(end = 2.dp),
            )
            if (!soloIcona) Spacer(Modifier.width(10.dp)) // solo con icona e testo
        }
        // Text is also shown when soloIcona is set without an icon, so the button is never left
        // empty.
        if (!soloIcona || vector == null) {
            if (etichetta != null) {
                // No colour is passed here. The colours come from the AnnotatedString that
                // etichetta builds from colore.
                Text(etichetta(colore), textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge)
            } else {
                Text(testo, color = colore, textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
