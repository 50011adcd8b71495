/*
 * Draws five columns for levels 0 to 4, growing in height from left to right, and marks the local
 * level with a triangle above its column. Three values decide what is drawn: senzaFreccia, the
 * level index n, and stimato. A sure level gets a filled column and a filled arrow. An estimated
 * level gets only outlines. Without a usable level, n is -1, so no column is marked, there is no
 * arrow, and every column is dashed. The same cases build the spoken summary and choose the text
 * line under the chart.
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
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dominio.LivelloLocale
import com.sellalin.sismo.dominio.QualitaFonte
import com.sellalin.sismo.dominio.eNoto
import com.sellalin.sismo.ui.common.EtichettaFonte
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * G1 — Colonne livelli 0..4, con freccia sulla colonna del livello.
 *
 * Senza livello, con qualità IGNOTO o con livello non [eNoto]: nessuna freccia e colonne tratteggiate.
 * Per [QualitaFonte.STIMATO] la colonna e la freccia sono solo contornate.
 */
@Composable
fun G1LivelloQui(locale: LivelloLocale? = null, modifier: Modifier = Modifier) {
    val c = LocalColoriSismo.current
    val textMeasurer = rememberTextMeasurer()
    val qualita = locale?.qualita ?: QualitaFonte.IGNOTO
    // A null locale makes this true, so the locale!! calls below only run when locale is non-null.
    val senzaFreccia = locale == null || qualita == QualitaFonte.IGNOTO || !locale.eNoto()
    val stimato = qualita == QualitaFonte.STIMATO

    // -1 matches no column index in 0..4 and fails the n >= 0 check, so nothing is marked and no
    // arrow is drawn.
    val n = if (senzaFreccia) -1 else locale!!.n
    // The elvis sits inside the else branch: a blank or missing name falls back to
    // TestiGrafici.nomeLivello(n).
    val nome: String? = if (senzaFreccia) null else locale!!.nome?.takeUnless { it.isBlank() } ?: TestiGrafici.nomeLivello(n)
    val spiegazione = if (locale == null || senzaFreccia) null else locale.spiegazione?.takeUnless { it.isBlank() }

    // For n = 3 with a name, this reads: title, ". ", g1VoceLivello with {n} set to "3", ", " and
    // the name, ". ", then the quality's explanation, or nothing if it has none.
    val riassunto = buildString {
        append(TestiGrafici.g1Titolo); append(". ")
        if (senzaFreccia) {
            append(locale?.spiegazione?.takeIf { it.isNotBlank() }
                ?: if (locale == null) TestiGrafici.g1SenzaLivello else TestiGrafici.g1Ignoto)
            append(" "); append(TestiGrafici.g1VoceNessunaTacca)
        } else {
            append(TestiGrafici.g1VoceLivello.replace("{n}", n.toString()))
            if (nome != null) append(", $nome")
            append(". "); append(TestiGrafici.spiegazioneQualita(qualita.name) ?: "")
        }
    }

    CorniceGrafico(titolo = TestiGrafici.g1Titolo, descrizioneVoce = riassunto, modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxWidth().height(148.dp)) {
            // The top 18% of the height holds the arrow, and 28dp at the bottom holds the labels.
            // At 148dp this leaves about 93.4dp for the columns.
            val topFreccia = size.height * 0.18f
            val areaH = (size.height - topFreccia - 28.dp.toPx()).coerceAtLeast(1f)
            val colPerStep = size.width / 5f
            // Each column fills 80% of its fifth of the width and is centred in it, with a 10% gap
            // on each side.
            val barW = colPerStep - colPerStep * 0.2f
            val r = CornerRadius(4.dp.toPx())

            for (i in 0..4) {
                val hFrac = 0.34f + i * 0.165f            // 0.34 → 1.0
                val barH = areaH * hFrac
                val left = i * colPerStep + (colPerStep - barW) / 2f
                // Columns share one baseline, so shorter columns start lower.
                val barTop = topFreccia + (areaH - barH)

                if (i == n && !stimato) {
                    drawRoundRect(color = c.testo, topLeft = Offset(left, barTop), size = Size(barW, barH), cornerRadius = r)
                } else if (i == n && stimato) {
                    drawRoundRect(
                        color = c.testo, topLeft = Offset(left, barTop), size = Size(barW, barH), cornerRadius = r,
                        style = Stroke(width = 4.dp.toPx(), pathEffect = trattini(8.dp, 6.dp)),
                    )
                } else {
                    // Columns that are not marked are always thin outlines. They are dashed only
                    // when there is no level.
                    val stroke = Stroke(width = 2.dp.toPx(), pathEffect = if (senzaFreccia) trattini(6.dp, 5.dp) else null)
                    drawRoundRect(color = c.testo, topLeft = Offset(left, barTop), size = Size(barW, barH), cornerRadius = r, style = stroke)
                }
                etichetta(textMeasurer, i.toString(), left + barW / 2f, topFreccia + areaH + 12.dp.toPx(), c.testo, centrata = true)
            }

            if (n >= 0) {
                // Same left edge as in the loop, so the arrow is centred over the marked column.
                val left = n * colPerStep + (colPerStep - barW) / 2f
                val cx = left + barW / 2f
                val triW = 9.dp.toPx()
                val path = Path().apply {
                    // A downward triangle 18dp wide, with its tip 12.6dp below a base set 2dp from
                    // the top. At 148dp height it stays inside the arrow band.
                    moveTo(cx - triW, 2.dp.toPx()); lineTo(cx + triW, 2.dp.toPx()); lineTo(cx, 2.dp.toPx() + triW * 1.4f); close()
                }
                if (stimato) drawPath(path, c.testo, style = Stroke(width = 3.dp.toPx())) else drawPath(path, c.testo)
            }
        }

        nome?.let { Text(text = it, style = MaterialTheme.typography.headlineMedium, color = c.testo) }
        spiegazione?.let { RigaTesto(it) }
        // The source label is shown in every case, with a null time when there is no locale.
        EtichettaFonte(qualita, locale?.calcolatoMs)

        // When there is no level, the locale's own explanation is shown here instead of in the
        // line above. It falls back to the IGNOTO explanation and then to g1Ignoto.
        if (locale == null) {
            RigaTesto(TestiGrafici.g1SenzaLivello)
        } else if (senzaFreccia) {
            RigaTesto(
                locale.spiegazione?.takeUnless { it.isBlank() } ?: TestiGrafici.spiegazioneQualita("IGNOTO") ?: TestiGrafici.g1Ignoto,
            )
        } else if (stimato) {
            RigaTesto(TestiGrafici.g1Stima)
        } else {
            RigaTesto(TestiGrafici.g1Legge)
        }
    }
}
