/*
 * Builds an earthquake simulation screen where the user picks magnitude, depth, distance,
 * direction, time of day, physical setting and two optional answers, each held as remembered
 * Compose state. On each recomposition these choices are assembled into a ScenarioSimulato and
 * passed, with the current location and a place description, to MotoreSimulazione.componi, so the
 * outcome box follows the current selection. The start button hands that same scenario and result
 * to onAvvia. Private helpers lay out button grids, answer lists, headings, text lines and
 * bordered boxes, and read labels and lists from CatalogoTesti with fallbacks.
 */
package com.sellalin.sismo.simulazione

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dominio.Contesto
import com.sellalin.sismo.dominio.QualitaFonte
import com.sellalin.sismo.dominio.eNoto
import com.sellalin.sismo.nav.LocalPosizione
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.common.t
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/*
 * Schermata della Simulazione.
 *
 * Ogni scelta e' un TastoGrande con una descrizione accessibile e ogni testo mostrato
 * viene dal catalogo tramite t().
 */

private val MAGNITUDI = listOf(2.0, 3.0, 4.0, 4.5, 5.0, 6.0)
private val PROFONDITA = listOf(2.0, 10.0, 30.0)
private val DISTANZE = listOf(0.0, 2.0, 5.0, 15.0, 40.0)
/**
 * The order of each option list is the order of its buttons. Each setting label is looked up by
 * the constant's name, as in "simulazione.contesto_CHIUSO".
 */
private val CONTESTI = listOf(Contesto.CHIUSO, Contesto.LETTO, Contesto.APERTO, Contesto.AUTO, Contesto.IGNOTO)

/**
 * @param onAvvia riceve sia lo scenario sia il risultato appena mostrato a schermo,
 * cosicché chi ospita questa schermata non debba rifare nessun calcolo.
 */
@Composable
fun SchermataSimulazione(
    onAvvia: (ScenarioSimulato, RisultatoSimulazione) -> Unit,
) {
    val contesto = LocalContext.current
    // Loading runs once per Context because remember is keyed on it. Any exception from carica is
    // swallowed by runCatching, and the block returns true only so that remember has a value to
    // store.
    remember(contesto) {
        runCatching { CatalogoTesti.carica(contesto) }
        true
    }
    val colori = LocalColoriSismo.current
    val posizione = LocalPosizione.current

    // A button shows as selected only when its value equals the state, so these defaults must be
    // values from the lists: 4.0, 10.0 and 5.0.
    // Con una prova in corso si riparte dal suo scenario, cosi "aggiorna" cambia solo cio' che si tocca.
    val inCorso = Simulazione.scenario.takeIf { Simulazione.attiva }
    var magnitudo by remember { mutableStateOf(inCorso?.magnitudo ?: MAGNITUDI[2]) }
    var profondita by remember { mutableStateOf(inCorso?.profonditaKm ?: PROFONDITA[1]) }
    var distanza by remember { mutableStateOf(inCorso?.distanzaKm ?: DISTANZE[2]) }
    var direzione by remember { mutableStateOf(inCorso?.direzione ?: Direzione.NORD) }
    var momento by remember { mutableStateOf(inCorso?.momento ?: MomentoDelGiorno.NOTTE) }
    var contestoFisico by remember { mutableStateOf(inCorso?.contesto ?: Contesto.CHIUSO) }
    // Both answer weights start as null when no test is running, which DomandaB shows as "none"
    // selected.
    var sentita by remember { mutableStateOf(inCorso?.pesoSentita) }
    var caduto by remember { mutableStateOf(inCorso?.pesoCaduto) }

    // If reading the questions throws, the list is empty and the answers section shows only its
    // heading.
    val domande = remember { runCatching { CatalogoTesti.domandeLivelloB() }.getOrElse { emptyList() } }

    // Rebuilt from the current state on every recomposition; the arguments are positional, so
    // their order must match the ScenarioSimulato constructor.
    val scenario = ScenarioSimulato(
        magnitudo,
        profondita,
        distanza,
        direzione,
        momento,
        contestoFisico,
        sentita,
        caduto,
    )

    // Without a location the description cannot mention distance. Otherwise {km} gets the
    // truncated distance (5.0 gives "5") and {direzione} gets the translated direction label.
    val posizioneDescritta = if (posizione == null) {
        t("simulazione.luogo_evento_senza_posizione")
    } else {
        t("simulazione.luogo_evento")
            .replace("{km}", distanza.toInt().toString())
            .replace("{direzione}", t(direzione.chiave))
    }
    // Computed during composition, so the outcome shown in the box is the same object later passed
    // to onAvvia.
    val risultato = MotoreSimulazione.componi(scenario, posizione, posizioneDescritta)

    ImpalcaturaSchermata(titolo = t("simulazione.titolo"), scorrevole = true) {
        Riga(t("simulazione.sottotitolo"))

        Riquadro(colore = colori.attenzione) {
            Titolo(t("simulazione.avviso"))
        }

        Titolo(t("simulazione.sezione_scossa"))

        Scelta(etichetta = t("simulazione.etichetta_magnitudo"), opzioni = MAGNITUDI, selezione = magnitudo,
            valoreLeggibile = ::magnitudoLeggibile) { magnitudo = it }
        Scelta(etichetta = t("simulazione.etichetta_profondita"), opzioni = PROFONDITA, selezione = profondita,
            valoreLeggibile = ::chilometri) { profondita = it }
        Scelta(etichetta = t("simulazione.etichetta_distanza"), opzioni = DISTANZE, selezione = distanza,
            valoreLeggibile = ::chilometri) { distanza = it }
        Scelta(etichetta = t("simulazione.etichetta_direzione"), opzioni = Direzione.values().toList(),
            selezione = direzione, valoreLeggibile = { t(it.chiave) }) { direzione = it }
        Scelta(etichetta = t("simulazione.etichetta_ora"), opzioni = MomentoDelGiorno.values().toList(),
            selezione = momento, valoreLeggibile = { t(it.chiave) }) { momento = it }

        Titolo(t("simulazione.sezione_dove"))
        Scelta(etichetta = t("simulazione.etichetta_contesto"), opzioni = CONTESTI, selezione = contestoFisico,
            valoreLeggibile = { t("simulazione.contesto_${it.name}") }) { contestoFisico = it }

        Titolo(t("simulazione.sezione_risposte"))
        // Only the first two questions are used: the first sets sentita and the second sets
        // caduto. With fewer than two, no answer buttons appear.
        if (domande.size >= 2) {
            DomandaB(
                domanda = domande[0].domanda,
                opzioni = domande[0].risposte.map { it.testo to it.peso },
                selezione = sentita,
            ) { sentita = it }
            DomandaB(
                domanda = domande[1].domanda,
                opzioni = domande[1].risposte.map { it.testo to it.peso },
                selezione = caduto,
            ) { caduto = it }
        }

        Titolo(t("simulazione.sezione_esito"))
        Riquadro(colore = colori.esito) {
            val livello = risultato.livello
            // A level name appears only when eNoto() holds and the quality is not IGNOTO; any
            // other case shows the generic text.
            if (livello.eNoto() && livello.qualita != QualitaFonte.IGNOTO) {
                Titolo(t("simulazione.esito_livello").replace("{livello}", livello.nome))
            } else {
                Riga(t("simulazione.esito_senza_livello"))
            }
            Riga(t("simulazione.esito_provenienza").replace("{fonte}", etichettaFonte(livello.qualita)))
            if (posizione == null) {
                Riga(t("simulazione.esito_senza_posizione"))
            } else {
                Riga(t("simulazione.esito_epicentro")
                    .replace("{km}", distanza.toInt().toString())
                    .replace("{direzione}", t(direzione.chiave)))
            }
        }

        LimitiSimulazione()

        TastoGrande(
            testo = t(if (Simulazione.attiva) "simulazione.aggiorna" else "simulazione.avvia"),
            colore = colori.allarme,
        ) { onAvvia(scenario, risultato) }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun <T> Scelta(
    etichetta: String,
    opzioni: List<T>,
    selezione: T,
    valoreLeggibile: (T) -> String,
    onChange: (T) -> Unit,
) {
    val colori = LocalColoriSismo.current
    Text(
        text = etichetta, color = colori.testo,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Options are split into rows of three. The six magnitudes fill two full rows, while the five
    // distances give rows of three and two.
    opzioni.chunked(3).forEach { riga ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            riga.forEach { opzione ->
                TastoGrande(
                    testo = valoreLeggibile(opzione),
                    colore = colori.azione,
                    modifier = Modifier.weight(1f),
                    descrizione = "$etichetta: ${valoreLeggibile(opzione)}",
                    evidenziato = opzione == selezione,
                ) { onChange(opzione) }
            }
            // Riempie la riga incompleta così i tasti restano della stessa larghezza.
            repeat(3 - riga.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

@Composable
private fun DomandaB(
    domanda: String,
    opzioni: List<Pair<String, Int>>,
    selezione: Int?,
    onChange: (Int?) -> Unit,
) {
    val colori = LocalColoriSismo.current
    Text(
        text = domanda, color = colori.testo,
        style = MaterialTheme.typography.bodyLarge,
    )
    opzioni.forEach { (testo, peso) ->
        TastoGrande(
            testo = testo, colore = colori.azione,
            descrizione = "$domanda $testo",
            evidenziato = selezione == peso,
        ) { onChange(peso) }
    }
    // Reversibile: si può scegliere anche "nessuna di queste".
    TastoGrande(
        testo = t("simulazione.risposta_nessuna"), colore = colori.azione,
        descrizione = "$domanda ${t("simulazione.risposta_nessuna")}",
        evidenziato = selezione == null,
    ) { onChange(null) }
}

@Composable
private fun Titolo(testo: String) {
    val colori = LocalColoriSismo.current
    Text(
        text = testo,
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = testo },
        color = colori.testo,
        style = MaterialTheme.typography.headlineMedium,
    )
}

@Composable
private fun Riga(testo: String) {
    val colori = LocalColoriSismo.current
    Text(
        text = testo,
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = testo },
        color = colori.testo,
        style = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
private fun Riquadro(colore: Color, contenuto: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(BorderStroke(3.dp, colore), RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        contenuto()
    }
}

/** Lettura tollerante di una lista dal catalogo testi (percorso mancante => lista vuota). */
private fun listaCatalogo(percorso: String): List<String> {
    // The result is an empty list if array() throws or returns null. Empty entries are dropped, so
    // a blank item never produces an empty line.
    val array = runCatching { CatalogoTesti.array(percorso) }.getOrNull() ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optString(it).takeIf { s -> s.isNotEmpty() } }
}

/** Etichetta leggibile della [QualitaFonte] dal catalogo, cadendo sulla chiave i18n. */
private fun etichettaFonte(q: QualitaFonte): String =
    runCatching { CatalogoTesti.etichettaQualita(q) }.getOrNull()
        ?.takeIf { it.isNotBlank() }
        ?: t("qualita_fonte.${q.name}")

/**
 * toInt truncates toward zero, so 2.5 would show as "2"; all listed depths and distances are whole
 * numbers.
 */
private fun numeroIntero(v: Double) = v.toInt().toString()
/**
 * For example, chilometri(30.0) fills the {km} placeholder of the catalogue template with "30".
 */
private fun chilometri(v: Double) = t("simulazione.valore_km").replace("{km}", numeroIntero(v))

/** I limiti della simulazione: il titolo e poi una riga per ogni voce del catalogo. */
@Composable
private fun LimitiSimulazione() {
    Titolo(t("simulazione.limiti_titolo"))

    // If the path is missing, only the title is shown; otherwise there is one line per non-empty
    // entry.
    listaCatalogo("simulazione.limiti").forEach { Riga(it) }
}
