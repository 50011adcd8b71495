package com.sellalin.sismo.ui.grafici

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dominio.EventoSismico
import com.sellalin.sismo.ui.theme.LocalColoriSismo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

/**
 * G2 - Sequenza: le scosse nel loro ordine di tempo, con l'altezza che
 * indica la magnitudo. L'asse X e' il tempo: una scossa conta per la sua
 * ora di origine. Con [oraMs] l'asse arriva fino ad "adesso"; senza, si
 * chiude all'ultima scossa.
 *
 * Le scosse revisionate sono disegnate come cerchi PIENI, quelle
 * automatiche non revisionate come cerchi VUOTI.
 */
@Composable
fun G2Sequenza(
    eventi: List<EventoSismico> = emptyList(),
    oraMs: Long? = null,
    modifier: Modifier = Modifier,
) {
    val sismo = LocalColoriSismo.current
    val misuratore = rememberTextMeasurer()

    // Return before first(), last() and maxOf, which throw on an empty list.
    if (eventi.isEmpty()) {
        CorniceGrafico(
            titolo = TestiGrafici.g2Titolo,
            descrizioneVoce = "${TestiGrafici.g2Titolo}. ${TestiGrafici.g2Vuoto}",
            modifier = modifier,
            // Content of the chart frame when there is no sequence to show.
            contenuto = {
                RiquadroDatoAssente(
                    TestiGrafici.g2Vuoto
                )
                RigaTesto(
                    TestiGrafici.g2Indietro
                )
            },
        )
        return
    }

    // Per ora di origine, non per posizione nella lista.
    val ordinati = eventi.sortedBy { it.oraOrigineMs }
    val primoMs = ordinati.first().oraOrigineMs
    val ultimoMs = ordinati.last().oraOrigineMs
    // Il tempo non arriva mai a sinistra dell'ultima scossa osservata.
    val fineAsseMs = (oraMs ?: ultimoMs).coerceAtLeast(ultimoMs)
    // A minimum span of one minute keeps the x division below from dividing by zero when there is
    // a single quake, or all quakes share one origin time and oraMs is null. The points then sit
    // at the left edge.
    val spanMs = (fineAsseMs - primoMs).coerceAtLeast(60_000L)
    // Oltre una giornata l'etichetta di sinistra mostra anche il giorno.
    val asseLungo = spanMs > 24 * 60 * 60_000L
    // Round the strongest magnitude up, with a floor of 3. For example, a maximum of 4.2 gives an
    // axis of 5, and 1.8 gives 3.
    val magAsse = ceil(ordinati.maxOf { it.magnitudo }).coerceAtLeast(3.0)
    val siSonoAutomatiche = ordinati.any { !it.revisionato }

    val parlato = buildString {
        append(TestiGrafici.g2Titolo)
        append(": ${ordinati.size} ${if (ordinati.size == 1) "scossa" else "scosse"}, ")
        append("dalla prima delle ${oraHhMm(primoMs)} ")
        append(if (oraMs != null) "a adesso" else "all'ultima delle ${oraHhMm(ultimoMs)}")
        // Locale.ITALY uses a decimal comma, so 4.2 is read out as "4,2".
        append(". La piu' forte e' magnitudo ${"%.1f".format(Locale.ITALY, ordinati.maxOf { it.magnitudo })}. ")
        append(TestiGrafici.g2Indietro)
    }

    CorniceGrafico(titolo = TestiGrafici.g2Titolo, descrizioneVoce = parlato, modifier = modifier) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(196.dp),
        ) {
            // Altezza sull'asse: 0 in basso, magAsse in alto.
            fun ordinata(basso: Float, magAsse: Double, alto: Float, magnitudo: Double): Float =
                basso - (magnitudo / magAsse).toFloat().coerceIn(0f, 1f) * (basso - alto)

            // Posizione sull'asse del tempo.
            fun ascissa(sinistra: Float, primoMs: Long, spanMs: Long, lunghezza: Float, ms: Long): Float =
                sinistra + (ms - primoMs).toFloat() / spanMs * lunghezza

            val sinistra = 8.dp.toPx()
            val margineDx = 12.dp.toPx()
            // The top margin leaves room for the magnitude label drawn 11 dp above the dashed
            // line.
            val alto = 22.dp.toPx()
            val altezzaEtichette = 34.dp.toPx()
            val basso = size.height - altezzaEtichette
            // At least 1 px, so a very narrow canvas never gives a zero or negative length.
            val lunghezza = (size.width - sinistra - margineDx).coerceAtLeast(1f)
            val destra = sinistra + lunghezza

            // Asse del tempo.
            drawLine(
                color = sismo.testo,
                start = Offset(sinistra, basso),
                end = Offset(destra, basso),
                strokeWidth = 2.5.dp.toPx(),
            )
            // Linea tratteggiata al valore massimo dell'asse di magnitudo.
            val yMag = ordinata(basso, magAsse, alto, magAsse)
            drawLine(
                color = sismo.testo,
                start = Offset(sinistra, yMag),
                end = Offset(destra, yMag),
                strokeWidth = 1.5.dp.toPx(),
                pathEffect = trattini(5.dp, 6.dp),
            )
            etichetta(
                misuratore = misuratore,
                testo = "magnitudo ${magAsse.toInt()}",
                x = sinistra + 2.dp.toPx(),
                y = yMag - 11.dp.toPx(),
                colore = sismo.testo,
            )

            // Dalla piu' vecchia alla piu' nuova.
            for (evento in ordinati) {
                // For example, if the axis runs from 10:00 to 12:00 (span 7,200,000 ms), a quake
                // at 11:00 lands halfway along lunghezza.
                val x = ascissa(sinistra, primoMs, spanMs, lunghezza, evento.oraOrigineMs)
                // Magnitudes at or below zero sit on the baseline, because ordinata clamps the
                // ratio to 0..1.
                val y = ordinata(basso, magAsse, alto, evento.magnitudo)
                drawLine(
                    color = sismo.testo,
                    start = Offset(x, basso),
                    end = Offset(x, y),
                    strokeWidth = 2.dp.toPx(),
                )
                // Pieno: revisionata; vuoto: automatica.
                if (evento.revisionato) {
                    drawCircle(color = sismo.testo, radius = 6.dp.toPx(), center = Offset(x, y))
                } else {
                    drawCircle(
                        color = sismo.testo,
                        radius = 6.dp.toPx(),
                        center = Offset(x, y),
                        style = Stroke(width = 2.5.dp.toPx()),
                    )
                }
            }

            // Chiusura dell'asse del tempo a destra.
            drawLine(
                color = sismo.testo,
                start = Offset(destra, basso + 6.dp.toPx()),
                end = Offset(destra, alto),
                strokeWidth = 3.dp.toPx(),
            )

            etichetta(
                misuratore = misuratore,
                testo = if (asseLungo) GIORNO_ORA_BREVE.format(Date(primoMs)) else oraHhMm(primoMs),
                x = sinistra,
                y = basso + 18.dp.toPx(),
                colore = sismo.testo,
            )
            // Right-aligned, so the text ends at the closing line and not past it.
            etichetta(
                misuratore = misuratore,
                testo = if (oraMs != null) "adesso" else oraHhMm(ultimoMs),
                x = destra,
                y = basso + 18.dp.toPx(),
                colore = sismo.testo,
                aDestra = true,
            )
        }

        // Legenda e note sotto il grafico.
        RigaTesto(testo = TestiGrafici.g2Legge)
        RigaTesto(testo = TestiGrafici.g2Indietro)
        // The note on automatic quakes appears only when at least one hollow circle is drawn.
        if (siSonoAutomatiche) {
            RigaTesto(testo = TestiGrafici.g2Automatiche)
        }
        if (oraMs == null) {
            RigaTesto(testo = TestiGrafici.g2SenzaOra)
        }
    }
}

/** Giorno e ora, per gli assi piu' lunghi di una giornata. */
private val GIORNO_ORA_BREVE = SimpleDateFormat("d/M HH:mm", Locale.ITALY)
