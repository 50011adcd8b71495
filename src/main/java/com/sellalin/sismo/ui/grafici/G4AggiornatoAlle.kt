/*
 * Renders a status card showing when data last arrived, how long ago that was, six 5-minute bars
 * and a network sign. G4AggiornatoAlle picks one of three layouts. With no state it shows a
 * placeholder. With a state but no last-update time it shows a "never received" frame. Otherwise
 * it shows the full card with time, elapsed text, bar canvas and status lines. A produceState
 * ticker refreshes the current time every 20 seconds, so elapsed minutes, bar count and wording
 * are recomputed. SegnoRete draws a filled circle in the action colour when the network is
 * reachable and a dashed outline in the warning colour when it is not.
 */
package com.sellalin.sismo.ui.grafici

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dominio.StatoDati
import com.sellalin.sismo.ui.theme.LocalColoriSismo
import kotlinx.coroutines.delay
import kotlin.math.ceil

/**
 * G4 Aggiornato alle: orario dell'ultimo aggiornamento, quanto fa,
 * barre da 5' e segno di stato della rete.
 */
@Composable
fun G4AggiornatoAlle(
    dati: StatoDati? = null,
    modifier: Modifier = Modifier,
) {
    val sismo = LocalColoriSismo.current
    val misuratore = rememberTextMeasurer()

    if (dati == null) {
        CorniceGrafico(
            titolo = TestiGrafici.g4Titolo,
            descrizioneVoce = "${TestiGrafici.g4Titolo}. ${TestiGrafici.g4SenzaStato}",
            modifier = modifier,
            // Content of the chart frame when there is no state to show.
            contenuto = {
                RiquadroDatoAssente(
                    TestiGrafici.g4SenzaStato
                )
            },
        )
        return
    }

    val ultimo = dati.ultimoAggiornamentoMs
    val rete = dati.reteDisponibile

    val statoRete = if (rete) TestiGrafici.g4ConRete else TestiGrafici.g4SenzaRete

    // Tempo reattivo: ricompone ogni 20 s la frase "da quanto" e la scala
    val adesso by produceState(initialValue = System.currentTimeMillis()) {
        // The loop never exits on its own; it stops when the producer coroutine is cancelled as
        // the composable leaves the composition. Each pass publishes the wall clock, then waits 20
        // s.
        while (true) {
            value = System.currentTimeMillis()
            delay(20_000L)
        }
    }
    // This is only set while the network is down and a drop time exists. Minutes are floored, so a
    // drop 210 s ago gives 3, and anything under one minute yields null, so the plain network
    // status is shown instead. Clamping keeps a drop time ahead of the clock from giving negative
    // minutes.
    val soloReteDa = dati.reteCadutaMs?.let { caduta ->
        if (!rete) {
            val min = ((adesso - caduta).coerceAtLeast(0L)) / 60_000L
            if (min >= 1) TestiGrafici.g4SenzaReteDa(min) else null
        } else {
            null
        }
    }
    // A blank error string counts as no error, so no empty text line is added.
    val errore = dati.errore?.takeIf { it.isNotBlank() }

    // With a state but no last-update time, the card skips the bars and shows only the
    // never-received box, the network sign and the status lines.
    if (ultimo == null) {
        CorniceGrafico(
            titolo = TestiGrafici.g4Titolo,
            descrizioneVoce = "${TestiGrafici.g4Titolo}. ${TestiGrafici.g4MaiRicevuto} ${soloReteDa ?: statoRete}",
            modifier = modifier,
        ) {
            RiquadroDatoAssente(TestiGrafici.g4MaiRicevuto)
            SegnoRete(rete = rete)
            RigaTesto(soloReteDa ?: statoRete)
            if (errore != null) RigaTesto(errore)
        }
        return
    }

    // An update time ahead of the clock is clamped to an age of zero; minutes are floored.
    val eta = (adesso - ultimo).coerceAtLeast(0L)
    val minuti = eta / 60_000L
    // Data counts as stale after five whole minutes, or at any age while the network is down.
    val reteVecchia = minuti >= 5L || !rete
    // blocchi da 5', saturati a 6
    val barrePiene = ceil(minuti / 5.0).toInt().coerceIn(0, 6)
    val tutti = 6

    val descrizione = buildString {
        append("${TestiGrafici.g4Titolo} ${oraHhMm(ultimo)}, ${quantoFa(ultimo, adesso)}. ")
        // When the drop duration is known, it replaces both the network status and the fresh or
        // stale word.
        if (soloReteDa != null) append(soloReteDa) else {
            append(statoRete)
            append(" ")
            append(if (reteVecchia) TestiGrafici.g4Vecchio else TestiGrafici.g4Fresco)
        }
        if (errore != null) append(" $errore")
    }

    CorniceGrafico(TestiGrafici.g4Titolo, descrizione, modifier) {
        // L'orario, in evidenza
        Text(
            text = oraHhMm(ultimo),
            color = sismo.testo,
            style = MaterialTheme.typography.displayLarge,
        )
        RigaTesto(quantoFa(ultimo, adesso))

        // Barre da 5' (piene = effettive)
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp),
        ) {
            val altezzaBarre = 26.dp.toPx()
            val topY = 2.dp.toPx()
            // Each bar gets one sixth of the width and is drawn pad narrower than its cell,
            // leaving a 4 dp gap to the right of every bar, the last one included.
            val cellaLarghezza = size.width / tutti
            val pad = 4.dp.toPx()
            val r = CornerRadius(pad, pad)

            for (i in 0 until tutti) {
                val x = i * cellaLarghezza
                val w = cellaLarghezza - pad
                if (i < barrePiene) {
                    // blocco effettivo: pieno
                    drawRoundRect(
                        color = sismo.testo,
                        topLeft = Offset(x, topY),
                        size = Size(w, altezzaBarre),
                        cornerRadius = r,
                    )
                } else {
                    // blocco mancante: vuoto, tratteggiato se la rete manca
                    val tratteggio = if (rete) null else trattini(6.dp, 5.dp)
                    drawRoundRect(
                        color = sismo.testo,
                        topLeft = Offset(x, topY),
                        size = Size(w, altezzaBarre),
                        cornerRadius = r,
                        style = Stroke(width = 2.dp.toPx(), pathEffect = tratteggio),
                    )
                }
            }

            // asse: adesso a sinistra, "mezz'ora fa" a destra
            val yTesto = topY + altezzaBarre + 14.dp.toPx()
            etichetta(misuratore, "adesso", 0f, yTesto, sismo.testo)
            // The right label changes wording at 30 minutes, although all six bars are already
            // full from 26 minutes, since ceil(26 / 5.0) = ceil(5.2) = 6.
            etichetta(
                misuratore = misuratore,
                testo = if (minuti >= 30) "piu' di mezz'ora" else "mezz'ora fa",
                x = size.width, y = yTesto, colore = sismo.testo, aDestra = true,
            )
        }

        SegnoRete(rete = rete)
        // Uses the same precedence as the spoken description: the drop duration if present,
        // otherwise the status followed by the fresh or stale word.
        RigaTesto(soloReteDa ?: if (reteVecchia) "$statoRete ${TestiGrafici.g4Vecchio}" else "$statoRete ${TestiGrafici.g4Fresco}")
        if (errore != null) RigaTesto(errore)
    }
}

/** Segno di rete: cerchio pieno = raggiungibile, cerchio vuoto tratteggiato = assente. */
@Composable
private fun SegnoRete(rete: Boolean, modifier: Modifier = Modifier) {
    val sismo = LocalColoriSismo.current
    val colore = if (rete) sismo.azione else sismo.attenzione
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(30.dp),
    ) {
        val raggio = 10.dp.toPx()
        // The circle sits 2 dp in from the left edge and is vertically centred in the 30 dp strip.
        val centro = Offset(2.dp.toPx() + raggio, size.height / 2f)
        if (rete) {
            drawCircle(color = colore, radius = raggio, center = centro)
        } else {
            // assenza di segnale: cerchio vuoto tratteggiato
            drawCircle(
                color = colore,
                radius = raggio,
                center = centro,
                style = Stroke(width = 3.dp.toPx(), pathEffect = trattini(5.dp, 4.dp)),
            )
        }
    }
}
