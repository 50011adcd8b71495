/*
 * Draws one rounded box per item in a row inside CorniceGrafico: the first boxes are filled with a
 * check mark and the remaining boxes are dashed outlines. A count label, the optional calm line
 * and the not-a-score note sit below the row. The spoken description is built from the same
 * clamped count and label, so it matches what is drawn. When totale is zero or negative, only
 * RiquadroDatoAssente is shown and the function returns early.
 */
package com.sellalin.sismo.ui.grafici

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * G7: una casella per ogni voce, piena con segno di spunta se preparata,
 * tratteggiata se no. Etichetta "X su totale". Con 0 preparate compare
 * una scritta calma. Non è un punteggio di sicurezza.
 */
@Composable
fun G7Pronto(
    preparate: Int = 0,
    totale: Int = 4,
    modifier: Modifier = Modifier,
) {
    val colori = LocalColoriSismo.current
    // This guard must run first, because repeat(totale) and the "X su totale" label need a
    // positive total.
    if (totale <= 0) {
        CorniceGrafico(
            titolo = TestiGrafici.g7Titolo,
            descrizioneVoce = "${TestiGrafici.g7Titolo}. ${TestiGrafici.g7SenzaElenco}",
            modifier = modifier,
            // Content of the chart frame when there is no list to show.
            contenuto = {
                RiquadroDatoAssente(
                    TestiGrafici.g7SenzaElenco
                )
            },
        )
        return
    }
    // Clamping keeps the filled boxes and the label within range: preparate 7 with totale 4 gives
    // 4, and -2 gives 0.
    val preparateSafe = preparate.coerceIn(0, totale)
    // The specific title is used only when there are exactly four items; any other total gets the
    // generic title.
    val titolo = if (totale == 4) TestiGrafici.g7Titolo else TestiGrafici.g7TitoloGenerico
    val etichetta = "$preparateSafe su $totale"
    // The description follows the visible order: title with label, the no-items line only at zero,
    // then the not-a-score note.
    val descrizione = buildString {
        append("$titolo: $etichetta preparate. ")
        if (preparateSafe == 0) append("${TestiGrafici.g7Nessuna} ")
        append(TestiGrafici.g7NonEPunteggio)
    }
    CorniceGrafico(
        titolo = titolo,
        descrizioneVoce = descrizione,
        modifier = modifier,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Boxes whose index is below the clamped count are filled, so prepared ones always
            // come first; 2 of 4 draws filled, filled, dashed, dashed.
            repeat(totale) { indice ->
                val preparata = indice < preparateSafe
                // The draw lambda is remembered per box and rebuilt only when that box's state or
                // the theme colours change.
                val disegnaCasella = remember<DrawScope.() -> Unit>(preparata, colori) {
                    {
                        val angolo = CornerRadius(10.dp.toPx(), 10.dp.toPx())
                        if (preparata) {
                            drawRoundRect(
                                color = colori.testo,
                                cornerRadius = angolo,
                                size = size,
                            )
                            // The check mark uses points set as fractions of the box size, so it
                            // scales with the box. It is stroked in the background colour over the
                            // filled box.
                            val segno = Path().apply {
                                moveTo(size.width * 0.26f, size.height * 0.52f)
                                lineTo(size.width * 0.44f, size.height * 0.72f)
                                lineTo(size.width * 0.76f, size.height * 0.30f)
                            }
                            drawPath(
                                path = segno,
                                color = colori.fondo,
                                style = Stroke(width = 5.dp.toPx()),
                            )
                        } else {
                            drawRoundRect(
                                color = colori.testo,
                                cornerRadius = angolo,
                                size = size,
                                style = Stroke(
                                    width = 2.5.dp.toPx(),
                                    pathEffect = trattini(8.dp, 6.dp),
                                ),
                            )
                        }
                    }
                }
                // weight(1f) splits the row width equally among all boxes after the 10dp gaps.
                Canvas(
                    modifier = Modifier
                        .weight(1f)
                        .height(64.dp),
                    onDraw = disegnaCasella,
                )
            }
        }
        Text(
            text = etichetta,
            color = colori.testo,
            style = MaterialTheme.typography.headlineMedium,
        )
        // This matches the description, which adds the same calm line only when no item is
        // prepared.
        if (preparateSafe == 0) {
            RigaTesto(TestiGrafici.g7Nessuna)
        }
        RigaTesto(TestiGrafici.g7NonEPunteggio)
    }
}
