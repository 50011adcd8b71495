/*
 * Frames the whole app while the drill in Simulazione is active and passes content through
 * untouched otherwise. CorniceSimulazione picks one colour with coloreProva from the current
 * screen mode and hands it to the top banner, the content border and the bottom strip, so all
 * three match. The banner builds its notice from a reassurance string plus a scenario summary
 * filled from a translated template. Leaving the drill is left to the caller's onEsci.
 */
package com.sellalin.sismo.simulazione

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.common.t
import com.sellalin.sismo.ui.theme.LocalColoriSismo
import com.sellalin.sismo.ui.theme.LocalModoSchermo
import com.sellalin.sismo.ui.theme.ModoSchermo
import java.util.Locale

/**
 * Darker purple, used on the light SOLE background; the lighter one below is for BUIO.
 */
private val VIOLA_SU_CHIARO = Color(0xFF7A3E9D)
private val VIOLA_SU_SCURO = Color(0xFFB37FE0)
private val ALTEZZA_ESCI = 48.dp

/**
 * Avvolge tutta l'app durante la prova: fascia in alto, contenuto incorniciato e striscia in
 * fondo. A prova spenta mostra solo il contenuto.
 */
@Composable
fun CorniceSimulazione(onEsci: () -> Unit, contenuto: @Composable () -> Unit) {
    // With the drill off, content gets no frame, padding or extra layout around it.
    if (!Simulazione.attiva) {
        contenuto()
        return
    }
    val viola = coloreProva()
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FasciaProva(onEsci, viola)
        // weight(1f) gives the framed content all height left after banner and strip; the padding
        // before the border insets the stroke 6dp from the sides, the one after keeps content 4dp
        // inside the 4dp stroke.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 6.dp)
                .border(BorderStroke(4.dp, viola), RoundedCornerShape(6.dp))
                .padding(4.dp),
        ) { contenuto() }

        StrisciaProva(viola)
    }
}

/**
 * Il viola che segnala la prova, scelto in base al modo schermo; nella notte rossa usa il colore
 * del testo.
 */
@Composable
private fun coloreProva(): Color = when (LocalModoSchermo.current) {
    ModoSchermo.SOLE -> VIOLA_SU_CHIARO
    ModoSchermo.BUIO -> VIOLA_SU_SCURO
    // In NOTTE_ROSSA no purple is used; banner, border and strip take the theme's text colour
    // instead.
    ModoSchermo.NOTTE_ROSSA -> LocalColoriSismo.current.testo
}

/**
 * Striscia orizzontale in fondo alle schermate di prova, con il marchio ripetuto tre volte.
 */
@Composable
private fun StrisciaProva(color: Color) {
    val marchio = t("preparazione.prova.marchio")
    // mergeDescendants with one contentDescription turns the three Text children into a single
    // node for screen readers.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 2.dp)
            .semantics(mergeDescendants = true) { contentDescription = marchio },
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        repeat(3) {
            // Per l'accessibilità la riga intera si legge come un solo marchio.
            Text(text = marchio, color = color, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Fascia in alto: marchio della prova, tasto per uscire e avviso con il riassunto dello scenario.
 */
@Composable
private fun FasciaProva(onEsci: () -> Unit, color: Color) {
    val colori = LocalColoriSismo.current
    val marchio = t("preparazione.prova.marchio")
    val rassicurazione = t("preparazione.prova.avviso_permanente")
    val uscita = t("simulazione.esci")
    // Null when no scenario is set. Otherwise placeholders are replaced in the template, for
    // example magnitude 5.5 becomes "5,5" and {ora} becomes the lowercased translation of the
    // moment's key.
    val riassunto = Simulazione.scenario?.let { s ->
        t("simulazione.fascia_riassunto")
            .replace("{magnitudo}", magnitudoLeggibile(s.magnitudo))
            .replace("{ora}", t(s.momento.chiave).lowercase())
    }
    // listOfNotNull drops a missing summary, so without a scenario the notice is only the
    // reassurance text.
    val descrizione = listOfNotNull(rassicurazione, riassunto).joinToString(" ")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .border(BorderStroke(5.dp, color), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title's description carries the mark followed by the full notice, so the
            // banner's meaning is read out together with its heading.
            Text(
                text = marchio,
                modifier = Modifier.semantics { contentDescription = "$marchio. $descrizione" },
                color = colori.testo,
                style = MaterialTheme.typography.headlineLarge,
            )
            // weight(1f) lets the exit button take all row width left after the title, at a fixed
            // 48dp height.
            TastoGrande(
                testo = uscita,
                colore = color,
                modifier = Modifier.weight(1f),
                descrizione = t("simulazione.esci_descrizione"),
                altezza = ALTEZZA_ESCI,
                onClick = onEsci,
            )
        }
        // Visible copy of the same notice read out on the title above.
        Text(
            text = descrizione,
            color = colori.testo,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** 5.5 -> "5,5"; 6.0 -> "6,0": sempre un decimale, nel formato italiano. */
fun magnitudoLeggibile(m: Double): String = String.format(Locale.ITALY, "%.1f", m)
