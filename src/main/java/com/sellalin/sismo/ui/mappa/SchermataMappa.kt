package com.sellalin.sismo.ui.mappa

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.StatoRete
import com.sellalin.sismo.dominio.EventoSismico
import com.sellalin.sismo.dominio.PosizioneUtente
import com.sellalin.sismo.ui.common.Paragrafo
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.t
import com.sellalin.sismo.ui.grafici.G3Mappa
import com.sellalin.sismo.ui.screens.preparazione.Avviso
import com.sellalin.sismo.ui.screens.preparazione.Riquadro
import com.sellalin.sismo.ui.theme.ModoSchermo
import com.sellalin.sismo.ui.theme.LocalColoriSismo
import com.sellalin.sismo.ui.theme.LocalModoSchermo
import kotlinx.coroutines.delay

/**
 * Mappa delle aree di attesa, dentro `ImpalcaturaSchermata` oppure in una
 * colonna semplice. Tocco su un'area: scheda dell'area. In tonalita' notte
 * rossa la mappa e' sostituita da un messaggio; il resto della schermata
 * resta uguale in ogni tonalita'.
 */
@Composable
fun SchermataMappa(
    posizione: PosizioneUtente?,
    epicentro: EventoSismico?,
    onChiudi: (() -> Unit)? = null,
    inColonna: Boolean = false,
) {
    val c = LocalColoriSismo.current
    val modo = LocalModoSchermo.current
    // Read once and kept across recompositions; changes to the list after the first composition
    // are not picked up here.
    val aree = remember { AreeMappa.elenco() }
    // Plain remember, unlike mappaIngrandita: the chosen area is lost when the activity is
    // recreated, while the enlarged state survives.
    var areaScelta by remember { mutableStateOf<AreaSulTerritorio?>(null) }
    // Stato "mappa ingrandita", conservato con rememberSaveable.
    var mappaIngrandita by rememberSaveable { mutableStateOf(false) }
    // Disponibilita' della rete, riletta ogni 2 secondi.
    val reteDisponibile by produceState(initialValue = StatoRete.disponibile) {
        // produceState cancels this loop when the screen leaves composition. The initial value is
        // read at once, so the first frame does not wait 2 seconds. A change in the network shows
        // up at most about 2 seconds later.
        while (true) {
            value = StatoRete.disponibile
            delay(2_000)
        }
    }
    // Il punto d'attesa si marca solo se l'area piu' vicina e' dentro la
    // copertura del comune dell'utente; altrimenti nessun punto.
    val vicina = if (posizione != null)
        AreeMappa.piuVicina(posizione.latitudine, posizione.longitudine)
    else null
    // The point is marked only with a position whose nearest area lies inside the coverage of the
    // user's comune; without a position, no nearest area is looked up and no point is marked.
    val puntoAttesa = if (posizione != null &&
        AreeMappa.dentroCopertura(posizione.comune, vicina) &&
        vicina != null
    ) {
        vicina.area.lat!! to vicina.area.lon!!
    } else null

    // Contenuto della schermata; viene montato dentro l'impalcatura, oppure
    // direttamente in una `Column` quando `inColonna` e' vero.
    val corpo: @Composable ColumnScope.() -> Unit = {
        // Via di fuga in testa.
        ViaDiFuga(posizione)

        if (aree.isEmpty()) {
            // With no areas, the map, the enlarge button and the legend are all skipped. The
            // escape route, the selected area, the G3Mappa hint and the closing text still appear.
            Avviso(t("aree_attesa.nota_vuoto"))
        } else if (modo == ModoSchermo.NOTTE_ROSSA) {
            // In tonalita' notte rossa la mappa non e' mostrata.
            Avviso(t("mappa.notte_rossa"))
        } else {
            Paragrafo(t("mappa.tessere_da_rete"))
            // 760 dp when enlarged, 400 dp otherwise. clipToBounds keeps tiles and markers from
            // drawing past the box when the map is panned.
            MappaTessere(
                aree = aree,
                utente = posizione,
                sismico = epicentro,
                modo = modo,
                onAreaToccata = { a -> areaScelta = a },
                // Altezza secondo l'ingrandimento, contenuto ritagliato ai bordi.
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (mappaIngrandita) 760.dp else 400.dp)
                    .clipToBounds(),
            )
            // Tasto "schermo intero" / "chiudi".
            TastoGrande(
                testo = t(
                    if (mappaIngrandita) "mappa.schermo_intero_chiudi"
                    else "mappa.schermo_intero"
                ),
                colore = c.azione,
                vector = if (mappaIngrandita) Icons.Filled.CloseFullscreen else Icons.Filled.OpenInFull,
                onClick = { mappaIngrandita = !mappaIngrandita },
            )
            Text(
                t("mappa.attribuzione"),
                style = MaterialTheme.typography.bodyMedium,
                color = c.testo
            )
            // Avviso quando la rete non e' disponibile.
            if (!reteDisponibile) {
                Riquadro(colore = c.attenzione) {
                    Paragrafo(t("rete.no_rete"))
                }
            }
            // Legenda dei marcatori.
            Riquadro {
                Paragrafo(t("mappa.tocca_marcatore"))
                Paragrafo(t("mappa.legenda"))
                Paragrafo(legendaComuni(aree))
            }
        }

        // Scheda dell'area toccata; alla chiusura la scelta si azzera.
        areaScelta?.let { a ->
            SchedaArea(a) { areaScelta = null }
        }

        // Indicazione verso il punto d'attesa.
        G3Mappa(posizione, epicentro, puntoAttesa)

        // Aree senza coordinate: elencate per comune, con la fonte delle
        // coordinate quando presente.
        val senzaCoordinate = aree.filter { !it.haCoordinate }
        if (senzaCoordinate.isNotEmpty()) {
            Text(
                t("mappa.senza_coordinate_titolo"),
                style = MaterialTheme.typography.headlineMedium,
                color = c.testo,
            )
            Paragrafo(t("mappa.senza_coordinate_spiega"))
            // Groups keep the order in which each comune first appears, and names inside a group
            // keep the list order.
            senzaCoordinate.groupBy { it.comune }.forEach { (comune, lista) ->
                Riquadro(colore = c.testo) {
                    Text(comune, style = MaterialTheme.typography.bodyLarge, color = c.testo)
                    lista.forEach { a ->
                        Paragrafo("• ${a.nome}")
                    }
                    // Only the first non-blank source of the comune is shown; if every source is
                    // blank, no source line appears.
                    lista.firstOrNull { it.coordinateFonte.isNotBlank() }
                        ?.let { Paragrafo(it.coordinateFonte) }
                }
            }
        }

        Paragrafo(t("aree_attesa.avvertenza_generale"))

        if (onChiudi != null) {
            // Shown only when the caller supplies a close action.
            TastoGrande(
                testo = t("preparazione.chiudi"),
                colore = c.azione,
                onClick = onChiudi
            )
        }
        Spacer(Modifier.height(24.dp))
    }

    // In a column there is no title bar or back page, and items are spaced 12 dp apart.
    if (inColonna) {
        // Colonna semplice, senza impalcatura propria.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { corpo() }
    } else {
        ImpalcaturaSchermata(titolo = t("mappa.titolo")) {
            corpo()
        }
    }
}

/**
 * Legenda della mappa: i comuni che hanno aree con coordinate, senza doppioni,
 * in ordine e separati da " · ".
 */
private fun legendaComuni(aree: List<AreaSulTerritorio>): String =
    aree.filter { it.haCoordinate }
        .map { it.comune }
        .distinct()
        .sorted()
        .joinToString(" · ") { comune ->
            // Iniziale maiuscola davanti al nome del comune.
            "${comune.first().uppercaseChar()} $comune"
        }

/**
 * Riquadro bordato: un contorno del colore indicato attorno al contenuto.
 */
@Composable
private fun Riquadro(colore: Color, contenuto: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(BorderStroke(3.dp, colore), RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        contenuto()
    }
}

/** Contenuto del riquadro mostrato quando la mappa non ha rete. */
internal val contenutoSenzaRete: @Composable ColumnScope.() -> Unit = {
    Paragrafo(t("mappa.senza_rete"))
}
