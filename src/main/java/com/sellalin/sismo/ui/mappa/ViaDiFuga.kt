/*
 * Shows the user the closest area and the way to it. ViaDiFuga always shows the title. It stops
 * with notices when the position is missing or outside coverage; otherwise it lists the area,
 * distance, direction and source, and draws FrecciaVersoArea. The arrow combines the bearing from
 * AreeMappa.piuVicina with the heading from ricordaAzimut, which is read as Compose state, so a
 * new heading redraws it.
 */
package com.sellalin.sismo.ui.mappa

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dominio.PosizioneUtente
import com.sellalin.sismo.ui.common.Paragrafo
import com.sellalin.sismo.ui.common.t
import com.sellalin.sismo.ui.grafici.distanzaLeggibile
import com.sellalin.sismo.ui.grafici.etichetta
import com.sellalin.sismo.ui.grafici.nomeDirezione
import com.sellalin.sismo.ui.screens.preparazione.Avviso
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * Indica l'area più vicina alla posizione dell'utente: nome, distanza, direzione e una
 * freccia orientata con la bussola quando l'azimut è disponibile.
 */
@Composable
internal fun ViaDiFuga(utente: PosizioneUtente?) {
    val colori = LocalColoriSismo.current

    Text(t("mappa.direzione_titolo"), style = MaterialTheme.typography.headlineMedium, color = colori.testo)

    if (utente == null) {
        Avviso(t("grafici.g3.senza_posizione"))
        return
    }
    val vicina = AreeMappa.piuVicina(utente.latitudine, utente.longitudine)
    // dentroCopertura receives vicina even when it is null, and the extra null test lets the code
    // after the return use vicina as non-null.
    if (!AreeMappa.dentroCopertura(utente.comune, vicina) || vicina == null) {
        // Fuori copertura niente freccia: si dice, con la distanza dell'area più
        // vicina quando c'è.
        Avviso(t("mappa.fuori_copertura"))
        Avviso(t("aree_attesa.nota_vuoto"))
        vicina?.let {
            Paragrafo(
                t("mappa.fuori_copertura_vicina")
                    .replace("{distanza}", distanzaLeggibile(it.distanzaKm))
                    .replace("{comune}", it.area.comune),
            )
        }
        return
    }

    // A null heading adds the missing-compass note below and leaves the disc unrotated.
    val azimut by ricordaAzimut(utente)
    Paragrafo("${vicina.area.nome} — ${vicina.area.comune}")
    Paragrafo("${distanzaLeggibile(vicina.distanzaKm)} verso ${nomeDirezione(vicina.direzioneGradi)}.")
    Paragrafo(t("mappa.linea_aria"))

    FrecciaVersoArea(vicina.direzioneGradi, azimut)
    if (azimut == null) Paragrafo(t("mappa.bussola_assente"))

    Paragrafo(t("mappa.percorso_onesto"))
    Paragrafo("${vicina.area.documento} — ${vicina.area.data}")
    if (utente.eUltimaNota) Paragrafo(t("mappa.posizione_vecchia"))
}

/**
 * Disco con la «N» ruotata dell'opposto dell'azimut misurato e freccia verso la
 * direzione dell'area. Senza azimut il disco non ruota.
 */
@Composable
private fun FrecciaVersoArea(direzioneGradi: Double, azimutMisurato: Float?) {
    val colori = LocalColoriSismo.current
    val misuratore = rememberTextMeasurer()
    val spiegazione = "Freccia verso ${nomeDirezione(direzioneGradi)}."

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(170.dp)
            .semantics { contentDescription = spiegazione },
    ) {
        val cx = size.width / 2
        val cy = size.height / 2
        // Keeps a 16 dp margin inside the smaller side: when the canvas is wider than 170 dp the
        // radius is 69 dp, and the N sits 14 dp inside the top of the ring.
        val raggio = size.minDimension / 2 - 16.dp.toPx()

        drawCircle(colori.testo, radius = raggio, center = Offset(cx, cy), style = Stroke(width = 2.dp.toPx()))

        // Compose rotates clockwise, so turning by minus the heading keeps the N toward north, and
        // the arrow adds the area's bearing. With heading 90 and bearing 90 the arrow turns 0 and
        // points straight up; with heading 0 and bearing 90 it points right.
        val ruotaDi = -(azimutMisurato ?: 0f)
        // La "N" gira col disco.
        withTransform({ rotate(ruotaDi, Offset(cx, cy)) }) {
            etichetta(misuratore, "N", cx, cy - raggio + 14.dp.toPx(), colori.testo)
        }
        // La freccia dell'area, dentro lo stesso disco.
        withTransform({ rotate(ruotaDi + direzioneGradi.toFloat(), Offset(cx, cy)) }) {
            val lato = 16.dp.toPx()
            // Unrotated, the path points up: the tip is 24 dp inside the ring, the base corners
            // are 16 dp to each side and 16 dp below centre, and the notch is 0.4 × 16 = 6.4 dp
            // below centre.
            val punta = cy - (raggio - 24.dp.toPx())
            drawPath(
                Path().apply {
                    moveTo(cx, punta)
                    lineTo(cx - lato, cy + lato)
                    lineTo(cx, cy + lato * 0.4f)
                    lineTo(cx + lato, cy + lato)
                    close()
                },
                color = colori.azione,
            )
        }
    }
}
