/*
 * Builds the shared Compose frame that wraps each screen. CorniceTastiFissi reads the emergency
 * numbers and regions from CatalogoTesti, sizes its buttons from the font scale and window height,
 * and provides composition locals for the bar, the screen voice and the alert state. It hands the
 * body to ContenutoCorniceTastiFissi and then overlays the Call or Screen panel that `pannello`
 * selects. Whether the key strip is hidden is kept with rememberSaveable and reset to hidden on
 * each screen change and on the first frame opened in the process. Panels go through
 * FondoPannello, which covers the frame, takes back presses and draws its own back arrow.
 */
package com.sellalin.sismo.ui.common

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.R
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dati.NumeroEmergenza
import com.sellalin.sismo.ui.theme.LocalColoriSismo
import com.sellalin.sismo.ui.theme.StatoSchermo

/**
 * Floors passed to misuraTasto: a button is never shorter than these, however small the text.
 * ALTEZZA_LARGA_STRETTA replaces ALTEZZA_LARGA when the frame is in its compact mode.
 */
private val ALTEZZA_LARGA = 64.dp
private val ALTEZZA_LARGA_STRETTA = 56.dp
private val ALTEZZA_BARRA = 56.dp
private val ALTEZZA_STRISCIA_MINIMA = 48.dp
private val ALTEZZA_STRISCIA_MASSIMA = 96.dp

/**
 * The language switch takes this same width, so the two ends of the top strip change together.
 */
private val LARGHEZZA_FRECCIA = 72.dp
private val LARGHEZZA_LINGUA = LARGHEZZA_FRECCIA

/**
 * Raw numbers turned into dp inside misuraTasto. The "_SP" values are multiplied by fontScale and
 * then read as dp, not as sp.
 */
private const val MARGINE_TASTO_DP = 20f
private const val INTERLINEA_CORPO_SP = 28f
private const val INTERLINEA_ETICHETTA_SP = 24f

private const val RIGHE_MASSIME_AVVISO = 3
private const val RIGHE_MASSIME_DATA = 2

// Margine laterale della cornice; la fascia dei tasti lo scavalca da bordo a bordo.
internal val MARGINE_CORNICE = 10.dp

// Vale per tutto il processo: segna che una cornice e' gia stata aperta.
private var corniceGiaAperta = false

/**
 * False by default; CorniceTastiFissi provides true to everything it draws, and BarraTastiFissi
 * reads it.
 */
val LocalBarraGiaPresente = compositionLocalOf { false }

/**
 * Null means no region is known. The frame matches it case-insensitively against the regions
 * without a central unit and passes it to the Call panel.
 */
val LocalRegione = compositionLocalOf<String?> { null }

/**
 * The default is a fresh StatoAvvisi() with no arguments; inside the frame it is replaced by one
 * built from the frame's saved alert state.
 */
val LocalStatoAvvisi = compositionLocalOf { StatoAvvisi() }

/**
 * Quanto deve essere alto un tasto: lo spazio delle righe attese alla
 * dimensione del carattere, piu il margine, ma mai meno del pavimento.
 * @param righeAttese righe di etichetta da far stare nel tasto
 */
private fun misuraTasto(
    pavimento: Dp,
    fattoreTesto: Float,
    righeAttese: Int = 1,
): Dp {
    // Needed height: one line at scale 1.0 gives 1*24*1+20 = 44 dp. Two lines at scale 2.0 give
    // 2*24*2+20 = 116 dp.
    val richiesta = (fattoreTesto * INTERLINEA_ETICHETTA_SP * righeAttese + MARGINE_TASTO_DP).dp
    // Behaves like max(richiesta, pavimento): 44 dp against a 56 dp floor gives 56, while 116 dp
    // stays 116.
    return if (richiesta > pavimento) richiesta else pavimento
}

/**
 * Allarga l'elemento di [margine] per lato oltre lo spazio del genitore,
 * cosi' che tocchi i bordi nonostante il margine della cornice.
 */
internal fun Modifier.daBordoABordo(margine: Dp): Modifier =
    layout { misurabile, constraints ->
        val extra = margine.roundToPx() * 2
        // The child is allowed to be wider by two margins. A 10 dp margin at density 2 gives 20 px
        // per side, so extra = 40 px.
        val placeable = misurabile.measure(constraints.copy(maxWidth = constraints.maxWidth + extra))
        // The reported width is shrunk back by `extra` so the parent lays out as if nothing
        // changed. Placing the child at -margine then lets it overhang by one margin on each side.
        layout(placeable.width - extra, placeable.height) {
            placeable.place(-margine.roundToPx(), 0)
        }
    }

// Sotto questa altezza della finestra i tasti fissi si fanno piu' bassi.
private val ALTEZZA_MINIMA_PER_TASTI_INTERI = 780.dp

/**
 * Width of the alerts button at the right end of the top strip.
 */
private val LARGHEZZA_RIMETTI = 132.dp

// Opacita' del colore della fascia dei tasti fissi.
private const val VELATURA_FASCIA = 0.10f

/**
 * Tratto della fascia. Si sceglie in base al fondo dei colori dell'app:
 * chiaro su un fondo scuro, scuro su un fondo chiaro.
 */
@Composable
internal fun bordoFascia(): Color {
    val sismo = LocalColoriSismo.current
    // Background luminance below 0.5 counts as dark, and the other stroke colour is chosen for a
    // light background.
    return if (sismo.fondo.luminance() < 0.5f) Color(0xFF4F9BE0) else Color(0xFF0B4FA6)
}

/**
 * A 32 dp command icon tinted with the action colour. It has no description of its own because the
 * enclosing row carries one.
 */
@Composable
private fun SegnoComando(vettoriale: ImageVector) {
    val sismo = LocalColoriSismo.current
    Icon(vettoriale, contentDescription = null, tint = sismo.azione, modifier = Modifier.size(32.dp).padding(horizontal = 3.dp))
}

/**
 * Una striscia cliccabile con il comando "Nascondi".
 */
@Composable
private fun StrisciaChiudiSopra(onChiudi: () -> Unit) {
    val sismo = LocalColoriSismo.current
    // Label and explanation are joined into both the click label and the contentDescription, so
    // screen readers announce both.
    val etichetta = t("interfaccia.tasti.nascondi")
    val attr = t("interfaccia.tasti.nascondi_descrizione")

    // The full-width, 44 dp tall outer box is the touch target. The 220 by 32 dp bordered box
    // inside it is only the visible frame of the label.
    Box(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clickable(onClickLabel = "$etichetta. $attr") { onChiudi() }
            .semantics(mergeDescendants = false) { this.contentDescription = "$etichetta. $attr" },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .width(220.dp)
                .height(32.dp)
                .border(BorderStroke(3.dp, sismo.azione), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                etichetta,
                style = MaterialTheme.typography.labelLarge,
                color = sismo.azione,
            )
        }
    }
}

/**
 * Il nome in cima alla pagina. Se c'e' [onClick] e' anche un tasto. Quando il
 * nome e' quello dell'app alcune lettere prendono un colore proprio.
 *
 * Se la scritta non entra nella riga la si rimpicciolisce un gradino alla
 * volta, senza scendere sotto i due terzi circa della grandezza di partenza.
 */
@Composable
private fun NomeParthenope(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    val sismo = LocalColoriSismo.current
    val nome = t("interfaccia.nome_app")
    // The coloured form applies only when the name matches case-insensitively and is ten
    // characters long. The substring indices below split exactly those ten characters.
    val nomeColorato =
        if (nome.equals("Parthenope", ignoreCase = true) && nome.length == 10) {
            buildAnnotatedString {
                withStyle(SpanStyle(color = sismo.testo)) { append(nome.substring(0, 4)) } // Part
                withStyle(SpanStyle(color = Color(0xFF7A3E9D))) { append(nome.substring(4, 5)) } // h
                withStyle(SpanStyle(color = sismo.testo)) { append(nome.substring(5, 7)) } // en
                withStyle(SpanStyle(color = Color(0xFF7A3E9D))) { append(nome.substring(7, 8)) } // o
                withStyle(SpanStyle(color = Color(0xFF0B4FA6))) { append(nome.substring(8, 9)) } // p
                withStyle(SpanStyle(color = Color(0xFF2FA3A0))) { append(nome.substring(9, 10)) } // e
            }
        } else {
            // Any other name, for example in another language, is drawn in the single text colour.
            buildAnnotatedString { withStyle(SpanStyle(color = sismo.testo)) { append(nome) } }
        }
    val descr = t("interfaccia.tasti.casa_descrizione")

    var modificaNome =
        modifier
            .height(52.dp)
            .border(BorderStroke(2.dp, sismo.azione), RoundedCornerShape(8.dp))
    // Without onClick the name is only a bordered label, with no click action or click label.
    if (onClick != null) modificaNome = modificaNome.clickable(onClick = onClick, onClickLabel = descr)
    Row(
        modificaNome.padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The scale is remembered across recompositions and only ever shrinks. Each overflowing
        // layout multiplies it by 0.94, which recomposes and lays the text out again. From 1.0 the
        // scale goes 0.94, 0.88, ... 0.690 after six steps, and a seventh step gives 0.648, after
        // which the `scala > 0.65` check stops any further shrinking.
        var scala by remember { mutableStateOf(1f) }
        Text(
            nomeColorato,
            style = MaterialTheme.typography.headlineMedium.copy(fontSize = MaterialTheme.typography.headlineMedium.fontSize * scala),
            maxLines = 1,
            textAlign = TextAlign.Center,
            onTextLayout = { r -> if (r.hasVisualOverflow && scala > 0.65f) scala *= 0.94f },
        )
    }
}

/**
 * La fascia alta: indietro, nome dell'app, lingua e, se ci sono avvisi da
 * leggere, il tasto per aprirli.
 */
@Composable
internal fun StrisciaAlta(
    onIndietro: () -> Unit,
    onNome: (() -> Unit)?,
    avvisiPresenti: Int,
    avvisiChiusi: Int,
    avvisiAperti: Boolean,
    onAvvisi: () -> Unit,
) {
    val sismo = LocalColoriSismo.current
    // One height is shared by the row and the alerts button, so the button fills the strip
    // vertically.
    val sopra = 56.dp
    Row(
        Modifier
            .fillMaxWidth()
            .background(sismo.fondo)
            .height(sopra),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val attr = t("interfaccia.tasti.indietro")
        val descr = t("interfaccia.tasti.indietro_descrizione")
        // The back button is filled with the action colour and its sign is drawn in the background
        // colour. This is the reverse of the arrow in the panels.
        Box(
            Modifier
                .width(LARGHEZZA_FRECCIA)
                .height(36.dp)
                .background(sismo.azione, RoundedCornerShape(8.dp))
                .border(BorderStroke(2.dp, sismo.azione), RoundedCornerShape(8.dp))
                .clickable(onClick = onIndietro, onClickLabel = "$attr. $descr")
                .semantics(mergeDescendants = false) { this.contentDescription = "$attr. $descr" },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                t("interfaccia.tasti.indietro_segno"),
                style = MaterialTheme.typography.titleLarge,
                color = sismo.fondo,
            )
        }
        // The name takes all the width left over by the fixed-width arrow, language switch and
        // alerts button.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { NomeParthenope(onClick = onNome) }
        TastoLingua()
        // Il tasto degli avvisi compare solo se ce ne sono a schermo; ad
        // avvisi aperti solo se almeno uno e' stato chiuso.
        if (avvisiPresenti > 0 && (!avvisiAperti || avvisiChiusi > 0)) {
            // Clipped to its 132 by 56 dp box so a long or enlarged label cannot spill over the
            // neighbouring controls. Example: with two alerts shown, the list open and none
            // closed, the button stays hidden; once one alert is closed it appears.
            TastoGrande(
                t("interfaccia.tasti.avvisi_apri"),
                sismo.azione,
                Modifier.width(LARGHEZZA_RIMETTI).height(sopra).clipToBounds(),
                evidenziato = false,
                descrizione = t("interfaccia.tasti.avvisi_apri_descrizione"),
                altezza = sopra,
                onClick = onAvvisi,
            )
        }
    }
}

/**
 * Scelta della lingua: cambiarla ricrea l'attivita'.
 */
@Composable
private fun TastoLingua() {
    val sismo = LocalColoriSismo.current
    val contesto = LocalContext.current
    // The current language is read once per composition, and each segment is compared with it to
    // decide which one is highlighted.
    val corrente = CatalogoTesti.lingua

    Row(
        Modifier
            .width(LARGHEZZA_LINGUA)
            .height(36.dp)
            .border(BorderStroke(2.dp, sismo.azione), RoundedCornerShape(8.dp)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Each language gets an equal share of the fixed 72 dp width through weight(1f).
        CatalogoTesti.Lingua.entries.forEachIndexed { indice, lingua ->
            val selezionata = lingua == corrente
            // The `when` tests 0 first. With a single language, that segment therefore gets only
            // its left corners rounded, even though it is also the last one.
            val forma =
                when (indice) {
                    // La prima lingua: angoli arrotondati a sinistra.
                    0 -> RoundedCornerShape(topStart = 6.dp, bottomStart = 6.dp)
                    // L'ultima lingua: angoli arrotondati a destra.
                    CatalogoTesti.Lingua.entries.lastIndex ->
                        RoundedCornerShape(topEnd = 6.dp, bottomEnd = 6.dp)
                    // Tutte le lingue in mezzo: nessun angolo arrotondato.
                    else -> RoundedCornerShape(0.dp)
                }
            // Clicking is disabled on the selected segment, so tapping the current language
            // neither changes it nor recreates the activity.
            Box(
                Modifier
                    .weight(1f)
                    .height(36.dp)
                    .background(
                        if (selezionata) sismo.azione else Color.Transparent,
                        forma,
                    ).clickable(
                        enabled = !selezionata,
                        onClick = {
                            CatalogoTesti.cambiaLingua(contesto, lingua)
                            (contesto as? Activity)?.recreate()
                        },
                        onClickLabel = lingua.etichetta,
                    ).semantics(mergeDescendants = false) { this.contentDescription = lingua.etichetta },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    lingua.etichetta,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (selezionata) sismo.fondo else sismo.azione,
                )
            }
        }
    }
}

/**
 * Il riquadro compatto dei comandi, mostrato quando la fascia dei tasti e'
 * nascosta: toccandolo la si riapre.
 */
@Composable
internal fun BoxImpostazioni(
    grande: Boolean,
    onApri: () -> Unit,
) {
    val sismo = LocalColoriSismo.current
    val descrizione = t("interfaccia.tasti.comandi") + ". " + t("interfaccia.tasti.comandi_descrizione")
    // The logo box is 82 dp per side when `grande` is set and 66 dp otherwise; the image is drawn
    // at 96% of that side.
    val lato = (if (grande) 82 else 66).dp
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Unlike the other buttons in this file, this row merges its children, so the icons and
        // logo are announced as one element with the combined description.
        Row(
            Modifier
                .clickable(onClickLabel = descrizione) { onApri() }
                .semantics(mergeDescendants = true) { this.contentDescription = descrizione },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SegnoComando(Icons.Filled.Call)
            SegnoComando(Icons.Filled.FlashlightOn)
            Spacer(Modifier.width(12.dp))
            Box(Modifier.size(lato), contentAlignment = Alignment.Center) {
                Image(
                    painterResource(R.drawable.ic_marchio_parthenope),
                    contentDescription = null,
                    modifier = Modifier.size(lato * 0.96f),
                )
            }
            Spacer(Modifier.width(12.dp))
            SegnoComando(Icons.Filled.RecordVoiceOver)
            SegnoComando(Icons.Filled.MenuBook)
        }
    }
}

/**
 * Un tasto grande seguito dal paragrafo che lo descrive.
 */
@Composable
internal fun VoceSchermo(
    titolo: String,
    descrizione: String,
    attiva: Boolean,
    onClick: () -> Unit,
) {
    val contorno = LocalColoriSismo.current.azione
    // Title and description are joined for accessibility, while the paragraph below repeats the
    // description as visible text.
    val attr = "$titolo. $descrizione"
    TastoGrande(
        testo = titolo,
        colore = contorno,
        evidenziato = attiva,
        descrizione = attr,
        onClick = onClick,
    )
    Paragrafo(descrizione)
}

/**
 * Dentro la cornice la barra c'e' gia'; fuori non si disegna nulla.
 */
@Composable
fun BarraTastiFissi() {
    if (LocalBarraGiaPresente.current) return
}

/**
 * La cornice comune alle schermate: fascia alta, contenuto, tasti fissi e
 * i pannelli Chiama e Schermo.
 */
@Composable
fun CorniceTastiFissi(
    statoSchermo: StatoSchermo,
    titoloSchermata: String,
    onChiedi: () -> Unit,
    faseAcuta: Boolean = false,
    onIndietro: (() -> Unit)? = null,
    sottotitolo: String? = null,
    onNome: (() -> Unit)? = null,
    onAltro: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    contenuto: @Composable BoxScope.() -> Unit,
) {
    // The voice, reader and torch are created here once per frame and passed down, so the content
    // and the panels share the same instances.
    val c = LocalColoriSismo.current
    val contesto = LocalContext.current
    val voce = remember { VoceSchermata() }
    val lettore = ricordaLettoreVoce()
    val torcia = ricordaTorcia()
    val regione = LocalRegione.current

    // Quale dei due pannelli e' aperto.
    val pannello = remember { mutableStateOf(PannelloAperto.NESSUNO) }

    // Messaggio da mostrare nella cornice, per esempio quando una chiamata non parte.
    val avviso = remember { mutableStateOf<String?>(null) }

    // Kept with plain remember, so the counter starts again after activity recreation, unlike the
    // saveable states just below.
    val contatoreAvvisi = remember { ContatoreAvvisi() }
    // Null when the context is not an Activity; it is passed down as it is.
    val attivita = LocalContext.current as? Activity

    // Starts as true, so the key strip begins hidden. Being saveable, it survives recreation such
    // as the one a language change triggers.
    val chiestoDiNascondere = rememberSaveable { mutableStateOf(true) }
    val avvisiAperti = rememberSaveable { mutableStateOf(true) }
    val revisioneAvvisi = rememberSaveable { mutableStateOf(0) }
    // The last title is saved as well, so a recreation that returns to the same screen is not
    // counted as a change.
    var ultimaSchermata by rememberSaveable { mutableStateOf(titoloSchermata) }

    // A ogni cambio di schermata la fascia dei tasti torna nascosta.
    LaunchedEffect(titoloSchermata) {
        // The effect also runs on first composition and after recreation. This comparison keeps it
        // from forcing the strip hidden when the title has not actually changed.
        if (titoloSchermata != ultimaSchermata) {
            ultimaSchermata = titoloSchermata
            chiestoDiNascondere.value = true
        }
    }

    // Keyed on Unit, so it runs each time the frame enters composition. The process-wide flag lets
    // only the first frame of the process force the strip hidden; later frames keep their restored
    // value.
    LaunchedEffect(Unit) {
        if (!corniceGiaAperta) {
            corniceGiaAperta = true
            chiestoDiNascondere.value = true
        }
    }

    // Dati del catalogo testi; se non si leggono si va avanti senza.
    val numeri = remember { runCatching { CatalogoTesti.numeri() }.getOrDefault(emptyList()) }
    // Any failure reading the catalog becomes an empty list or an empty string, so the frame still
    // draws without numbers or a verification date.
    val senza = remember { runCatching { CatalogoTesti.regioniSenzaCentraleUnica() }.getOrDefault(emptyList()) }
    val dataVerifica = remember { runCatching { CatalogoTesti.dataVerificaNumeri() }.getOrDefault("") }
    // The first number marked primario, or null when no number is marked.
    val numeroUnico = numeri.firstOrNull { it.primario }
    // False when no region is provided; otherwise it is true when the region appears in the list,
    // ignoring case.
    val regioneSenzaCentrale = regione != null && senza.any { it.equals(regione, ignoreCase = true) }

    // La fascia si puo' sempre nascondere: c'e' il tasto Nascondi e il riquadro per riaprirla.
    val siPuoNascondere = true

    // The user's font scale, 1.0 at the default size. It drives every height derived below.
    val fattoreTesto = LocalDensity.current.fontScale

    BoxWithConstraints(
        modifier.fillMaxSize().background(c.fondo)
            .pointerInput(siPuoNascondere) { corniceTastiFissiTap(siPuoNascondere, chiestoDiNascondere) },
    ) {
        // Con caratteri molto grandi o finestre basse i tasti si fanno piu' compatti.
        val altezzaStretta = fattoreTesto >= 1.5f || maxHeight < ALTEZZA_MINIMA_PER_TASTI_INTERI
        // At scale 1.3 labels are measured for two lines, but the frame stays non-compact unless
        // the window is under 780 dp tall. At scale 1.5 it is compact regardless of height.
        val righe = if (fattoreTesto >= 1.25f) 2 else 1

        // At scale 1.0 in a tall window: 44 dp against a 64 dp floor gives 64. At scale 1.6 the
        // frame is compact, so the floor is 56 and the height is 1.6*24+20 = 58.4 dp.
        val altezzaLarga = misuraTasto(if (altezzaStretta) ALTEZZA_LARGA_STRETTA else ALTEZZA_LARGA, fattoreTesto)
        // At scale 1.3 with two lines: 1.3*24*2+20 = 82.4 dp, above the 56 dp floor.
        val altezzaBarra = misuraTasto(ALTEZZA_BARRA, fattoreTesto, righe)
        val spaziatura = if (altezzaStretta) 6.dp else 8.dp
        val spaziaturaVerticale = if (altezzaStretta) 4.dp else 8.dp
        val altezzaNome = (fattoreTesto * 56f).dp
        val altezzaComandi = (fattoreTesto * 84f).dp
        // Capped at 96 dp. At scale 2.0 with two lines, 116 dp becomes 96.
        val altezzaStriscia =
            misuraTasto(ALTEZZA_STRISCIA_MINIMA, fattoreTesto, righe).coerceAtMost(ALTEZZA_STRISCIA_MASSIMA)

        // Read here so that a change to the hide state recomposes this frame.
        val nascosto = chiestoDiNascondere.value

        // StatoAvvisi is rebuilt on every recomposition from the saved open flag, the revision and
        // the remembered counter, so readers below always see current values.
        CompositionLocalProvider(
            LocalBarraGiaPresente provides true,
            LocalVoceSchermata provides voce,
            LocalStatoAvvisi provides StatoAvvisi(avvisiAperti.value, revisioneAvvisi.value, contatoreAvvisi),
        ) {
            ContenutoCorniceTastiFissi(
                marginePagina = spaziaturaVerticale,
                distanzaTasti = spaziatura,
                onIndietro = onIndietro,
                onAltro = onAltro,
                sottotitolo = sottotitolo,
                attivita = attivita,
                onNome = onNome,
                contatoreAvvisi = contatoreAvvisi,
                avvisiAperti = avvisiAperti,
                revisioneAvvisi = revisioneAvvisi,
                siPuoNascondere = siPuoNascondere,
                chiestoDiNascondere = chiestoDiNascondere,
                contenuto = contenuto,
                c = c,
                tettoAvviso = altezzaStriscia,
                nascosti = nascosto,
                dataVerifica = dataVerifica,
                altezzaLarga = altezzaLarga,
                regione = regione,
                regioneSenzaCentrale = regioneSenzaCentrale,
                numeroUnico = numeroUnico,
                contesto = contesto,
                faseAcuta = faseAcuta,
                avviso = avviso,
                pannello = pannello,
                altezzaBarra = altezzaBarra,
                onChiedi = onChiedi,
                torcia = torcia,
                statoSchermo = statoSchermo,
                lettore = lettore,
                titoloSchermata = titoloSchermata,
                voce = voce,
            )
        }

        // Drawn after the content inside the same box, so an open panel stacks on top of the whole
        // frame.
        when (pannello.value) {
            PannelloAperto.CHIAMA ->
                PannelloChiama(
                    regione = regione,
                    regioneSenzaCentrale = regioneSenzaCentrale,
                    dataVerifica = dataVerifica,
                    numeri = numeri,
                    altezzaChiudi = altezzaBarra,
                    onNumero = { numero ->
                        if (!Azioni.preparaChiamata(contesto, numero)) {
                            avviso.value = t("interfaccia.chiama.non_riesco")
                            // L'avviso sta nella cornice, sotto il pannello: lo si chiude perche' si veda.
                            pannello.value = PannelloAperto.NESSUNO
                        }
                    },
                    onChiudi = { pannello.value = PannelloAperto.NESSUNO },
                )
            PannelloAperto.SCHERMO ->
                PannelloSchermo(
                    stato = statoSchermo,
                    altezzaChiudi = altezzaBarra,
                    onChiudi = { pannello.value = PannelloAperto.NESSUNO },
                )
            PannelloAperto.NESSUNO -> Unit
        }
    }
}

/**
 * Fondo pieno che copre la cornice: assorbe i tocchi, chiude col tasto
 * indietro e porta la freccia per tornare.
 */
@Composable
private fun FondoPannello(
    onChiudi: () -> Unit,
    contenuto: @Composable BoxScope.() -> Unit,
) {
    val sismo = LocalColoriSismo.current
    val sorgente = remember { MutableInteractionSource() }
    // While a panel is composed, the system back gesture closes the panel instead of leaving the
    // screen.
    BackHandler { onChiudi() }
    Box(
        Modifier
            .fillMaxSize()
            .background(sismo.fondo)
            .clickable(interactionSource = sorgente, indication = null) {},
    ) {
        contenuto()
        // The arrow is drawn after the content, so it sits above it in the top-left corner.
        FrecciaPannello(onChiudi)
    }
}

@Composable
private fun FrecciaPannello(onChiudi: () -> Unit) {
    val sismo = LocalColoriSismo.current
    // Back and close texts are joined into one spoken description.
    val descrizione = t("interfaccia.tasti.indietro") + ". " + t("interfaccia.tasti.chiudi")
    Box(
        Modifier
            .padding(start = 10.dp, top = 8.dp)
            .width(LARGHEZZA_FRECCIA)
            .height(36.dp)
            .background(sismo.fondo, RoundedCornerShape(8.dp))
            .border(BorderStroke(2.dp, sismo.azione), RoundedCornerShape(8.dp))
            .clickable(onClickLabel = descrizione) { onChiudi() }
            .semantics { this.contentDescription = descrizione },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            t("interfaccia.tasti.indietro_segno"),
            style = MaterialTheme.typography.titleMedium,
            color = sismo.azione,
        )
    }
}

@Composable
private fun PannelloChiama(
    regione: String?,
    regioneSenzaCentrale: Boolean,
    dataVerifica: String,
    numeri: List<NumeroEmergenza>,
    altezzaChiudi: Dp,
    onNumero: (String) -> Unit,
    onChiudi: () -> Unit,
) {
    val c = LocalColoriSismo.current
    // The same onChiudi serves the back gesture, the arrow and the content's Close button.
    FondoPannello(onChiudi) {
        ImpalcaturaSchermata(t("interfaccia.chiama.titolo"), scorrevole = true) {
            // Il corpo pieno del pannello: apertura secondo la regione, un tasto per numero, Chiudi.
            PannelloChiamaContenuto(
                regione, regioneSenzaCentrale, dataVerifica, numeri, c, altezzaChiudi, onChiudi, onNumero,
            )
        }
    }
}

@Composable
private fun PannelloSchermo(
    stato: StatoSchermo,
    altezzaChiudi: Dp,
    onChiudi: () -> Unit,
) {
    val c = LocalColoriSismo.current
    FondoPannello(onChiudi) {
        // The panel title comes from the text catalog, and the scaffold is scrollable so every
        // choice stays reachable with large text.
        ImpalcaturaSchermata(t("interfaccia.schermo.titolo"), scorrevole = true) {
            // Le quattro scelte di schermo (automatico, sole, buio, notte rossa) e Chiudi.
            PannelloSchermoContenuto(stato, c, altezzaChiudi, onChiudi)
        }
    }
}
