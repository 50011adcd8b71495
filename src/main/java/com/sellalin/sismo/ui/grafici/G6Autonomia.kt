/*
 * Renders a phone-battery card from a nullable percentage and a power-saving flag. When the
 * percentage is null it shows a missing-data box and text rows, then returns early. Otherwise it
 * clamps the value, prints it large, and draws a battery outline with a proportional fill and
 * dividing lines. It then adds a power-saving or low-charge row. Both branches build a spoken
 * description that follows the same order as the visible rows and pass it to CorniceGrafico.
 * Colours come from LocalColoriSismo.
 */
package com.sellalin.sismo.ui.grafici

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * G6, autonomia del telefono.
 *
 * Mostra la percentuale di carica e una batteria disegnata con dieci tacche.
 * Se la carica non e' nota lo dice in un riquadro dedicato. In risparmio
 * energetico compare il relativo avviso; altrimenti, fino al 15%, l'avviso di
 * carica bassa.
 */
@Composable
fun G6Autonomia(
    percentuale: Int? = null,
    inRisparmio: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val colori = LocalColoriSismo.current

    // A null percentage means the charge is unknown, and this branch returns early so the gauge
    // code below never runs without a value.
    if (percentuale == null) {
        val narrazione = buildString {
            append("${TestiGrafici.g6Titolo}. ${TestiGrafici.g6SenzaCarica} ")
            if (inRisparmio) append("${TestiGrafici.g6Risparmio} ")
            append(TestiGrafici.g6NonSoDurata)
        }
        CorniceGrafico(
            titolo = TestiGrafici.g6Titolo,
            descrizioneVoce = narrazione,
            modifier = modifier,
        ) {
            RiquadroDatoAssente(testo = TestiGrafici.g6SenzaCarica)
            if (inRisparmio) RigaTesto(testo = TestiGrafici.g6Risparmio)
            RigaTesto(testo = TestiGrafici.g6NonSoDurata)
        }
        return
    }

    // Clamping makes out-of-range input such as 120 or -5 draw as 100 or 0, so the fill can never
    // extend beyond the battery body.
    val carica = percentuale.coerceIn(0, 100)
    val caricaBassa = carica <= SOGLIA_CARICA_BASSA

    // The narration lists the messages in the same order as the rows shown at the end, and power
    // saving suppresses the low-charge message.
    val narrazione = buildString {
        append("${TestiGrafici.g6Titolo}: carica $carica per cento. ")
        if (inRisparmio) {
            append("${TestiGrafici.g6Risparmio} ")
        } else if (caricaBassa) {
            append("${TestiGrafici.g6CaricaBassa} ")
        }
        append(TestiGrafici.g6NonSoDurata)
    }

    CorniceGrafico(
        titolo = TestiGrafici.g6Titolo,
        descrizioneVoce = narrazione,
        modifier = modifier,
    ) {
        Text(
            text = "$carica%",
            color = colori.testo,
            style = MaterialTheme.typography.displayLarge,
        )

        // The body takes the canvas width minus the terminal and one stroke width, with the
        // terminal drawn 2dp to its right. The body is centred vertically in the 56dp height.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            onDraw = {
                val spessore = 3.dp.toPx()
                val morsetto = 10.dp.toPx()
                val altezza = 44.dp.toPx()
                val top = (size.height - altezza) / 2f

                // Corpo della batteria
                val larghezzaCorpo = size.width - morsetto - spessore
                drawRoundRect(
                    color = colori.testo,
                    topLeft = Offset(0f, top),
                    size = Size(larghezzaCorpo, altezza),
                    cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()),
                    style = Stroke(width = spessore),
                )
                // Il polo positivo
                drawRoundRect(
                    color = colori.testo,
                    topLeft = Offset(larghezzaCorpo + 2.dp.toPx(), top + altezza * 0.3f),
                    size = Size(morsetto - 2.dp.toPx(), altezza * 0.4f),
                    cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx()),
                )

                val interno = larghezzaCorpo - spessore * 2
                val riempimento = interno * (carica / 100f)

                // Riempimento proporzionale alla carica
                if (riempimento > 0f) {
                    // The fill is drawn only when it is positive, so 0% leaves the body empty. For
                    // example, with an inner width of 200px, a charge of 37 gives a 74px fill
                    // starting after the stroke.
                    drawRoundRect(
                        color = colori.testo,
                        topLeft = Offset(spessore, top + spessore),
                        size = Size(riempimento, altezza - spessore * 2),
                        cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx()),
                    )
                }

                // 10 tacche, in colore di fondo dove cadono sul riempimento
                for (i in 1 until 10) {
                    // The lines sit at tenths of the inner width for i from 1 to 9, so nine lines
                    // split the body into ten segments. At 37%, the lines at 10%, 20% and 30% fall
                    // inside the fill and use the background colour so they stay visible.
                    val x = spessore + i / 10f * interno
                    drawLine(
                        color = if (x < spessore + riempimento) colori.fondo else colori.testo,
                        start = Offset(x, top + spessore),
                        end = Offset(x, top + altezza - spessore),
                        strokeWidth = 2.dp.toPx(),
                    )
                }
            },
        )

        // Power saving takes precedence, so the low-charge warning appears only when power saving
        // is off.
        if (inRisparmio) {
            RigaTesto(testo = TestiGrafici.g6Risparmio)
        } else if (caricaBassa) {
            RigaTesto(testo = TestiGrafici.g6CaricaBassa)
        }
        RigaTesto(testo = TestiGrafici.g6NonSoDurata)
    }
}

/**
 * The threshold is inclusive, compared with <= after clamping, so 15 counts as low and 16 does
 * not.
 */
private const val SOGLIA_CARICA_BASSA = 15
