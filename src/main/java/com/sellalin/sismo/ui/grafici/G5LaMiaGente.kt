/*
 * Shows one box per person with their contact status inside a chart frame, plus a spoken summary
 * of how many people are in each status. An empty list shows only the empty-state box and returns
 * early. Otherwise the code counts the statuses, builds the spoken description, and then lists
 * each person through CasellaPersona, followed by a closing line of text. Each box shows the
 * status three ways: the border colour and dash, a shape icon, and a text label with the time.
 */
package com.sellalin.sismo.ui.grafici

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * G5 — "La mia gente". Una casella per persona.
 *
 * Ogni stato è reso con forma + colore + testo, mai il colore da solo.
 */
@Composable
fun G5LaMiaGente(
    persone: List<StatoPersona> = emptyList(),
    modifier: Modifier = Modifier,
) {
    // With nobody to show, the empty-state text is used both as the visible content and in the
    // spoken description, and the return skips the counting and the list below.
    if (persone.isEmpty()) {
        CorniceGrafico(
            titolo = TestiGrafici.g5Titolo,
            descrizioneVoce = "${TestiGrafici.g5Titolo}. ${TestiGrafici.g5Vuoto}",
            modifier = modifier,
            // Content of the chart frame when there is nobody to show.
            contenuto = {
                RiquadroDatoAssente(
                    TestiGrafici.g5Vuoto
                )
            },
        )
        return
    }

    // One count per status. The whens in CasellaPersona have no else branch, so these three values
    // cover every status and the counts add up to persone.size.
    val contateStaBene = persone.count { it.stato == StatoContatto.HA_DETTO_STA_BENE }
    val contateNonRisponde = persone.count { it.stato == StatoContatto.NON_RISPONDE }
    val contateNonContattate = persone.count { it.stato == StatoContatto.NON_CONTATTATA }

    // Statuses with a zero count are left out. For example, 3 people with 2 fine and 1 not
    // answering give "title: 3 persone. 2 <fine label>. 1 <no-answer label>. " followed by the
    // closing silence text.
    val descrizione = buildString {
        append("${TestiGrafici.g5Titolo}: ${persone.size} persone. ")
        if (contateStaBene > 0) append("$contateStaBene ${TestiGrafici.g5StaBene}. ")
        if (contateNonRisponde > 0) append("$contateNonRisponde ${TestiGrafici.g5NonRisponde}. ")
        if (contateNonContattate > 0) append("$contateNonContattate ${TestiGrafici.g5NonContattata}. ")
        append(TestiGrafici.g5Silenzio)
    }

    CorniceGrafico(
        titolo = TestiGrafici.g5Titolo,
        descrizioneVoce = descrizione,
        modifier = modifier,
    ) {
        // Boxes are stacked in list order with 10dp gaps, and the silence line comes after the
        // whole list.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            persone.forEach { persona ->
                CasellaPersona(persona = persona)
            }
        }
        RigaTesto(TestiGrafici.g5Silenzio)
    }
}

@Composable
private fun CasellaPersona(persona: StatoPersona, modifier: Modifier = Modifier) {
    val coloriSismo = LocalColoriSismo.current

    // Only the "said they are fine" status gets the esito colour. The other two share the text
    // colour, so only the icon shape and the label tell them apart.
    val coloreBordo = when (persona.stato) {
        StatoContatto.HA_DETTO_STA_BENE -> coloriSismo.esito
        StatoContatto.NON_RISPONDE -> coloriSismo.testo
        StatoContatto.NON_CONTATTATA -> coloriSismo.testo
    }

    val etichettaTesto = when (persona.stato) {
        StatoContatto.HA_DETTO_STA_BENE -> TestiGrafici.g5StaBene
        StatoContatto.NON_RISPONDE -> TestiGrafici.g5NonRisponde
        StatoContatto.NON_CONTATTATA -> TestiGrafici.g5NonContattata
    }

    // The time is copied into a local so the null check can smart-cast it to non-null for oraHhMm.
    // A missing time shows the fallback text instead.
    val oraEsito = persona.ora
    val stringaOra = if (oraEsito != null) {
        "alle " + oraHhMm(oraEsito)
    } else {
        TestiGrafici.g5SenzaOra
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .drawBehind {
                // This runs before padding, so the rounded border surrounds the whole padded row.
                // "Fine" gets a solid 3dp stroke, and the other statuses get a 2dp dashed stroke
                // (8dp dash, 6dp gap).
                val raggio = 10.dp.toPx()
                drawRoundRect(
                    color = coloreBordo,
                    cornerRadius = CornerRadius(raggio, raggio),
                    style = Stroke(
                        width = (if (persona.stato == StatoContatto.HA_DETTO_STA_BENE) 3 else 2).dp.toPx(),
                        pathEffect = if (persona.stato == StatoContatto.HA_DETTO_STA_BENE) null
                        else trattini(pieno = 8.dp, vuoto = 6.dp),
                    ),
                )
            }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Le tre forme
        Canvas(modifier = Modifier.size(32.dp)) {
            // The shapes are centred in the 32dp canvas. "Fine" is a filled 20dp square, "no
            // answer" is a 22dp horizontal bar 4dp thick, and "not contacted" is a 10dp-radius
            // ring with a 3dp stroke.
            val cx = size.width / 2f
            val cy = size.height / 2f
            when (persona.stato) {
                StatoContatto.HA_DETTO_STA_BENE -> {
                    val lato = 20.dp.toPx()
                    drawRect(
                        color = coloreBordo,
                        topLeft = Offset(cx - lato / 2f, cy - lato / 2f),
                        size = Size(lato, lato),
                    )
                }
                StatoContatto.NON_RISPONDE -> {
                    drawLine(
                        color = coloreBordo,
                        start = Offset(cx - 11.dp.toPx(), cy),
                        end = Offset(cx + 11.dp.toPx(), cy),
                        strokeWidth = 4.dp.toPx(),
                    )
                }
                StatoContatto.NON_CONTATTATA -> {
                    drawCircle(
                        color = coloreBordo,
                        radius = 10.dp.toPx(),
                        center = Offset(cx, cy),
                        style = Stroke(width = 3.dp.toPx()),
                    )
                }
            }
        }

        Column(modifier = Modifier.padding(start = 14.dp)) {
            Text(
                text = persona.nome,
                style = MaterialTheme.typography.bodyLarge,
                color = coloriSismo.testo,
            )
            // The status label is followed by "alle" and the formatted time, or by the fallback
            // text, and is drawn in the border colour.
            Text(
                text = "$etichettaTesto, $stringaOra",
                style = MaterialTheme.typography.bodyMedium,
                color = coloreBordo,
            )
        }
    }
}
