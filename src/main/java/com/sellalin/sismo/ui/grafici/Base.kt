/*
 * Provides shared building blocks for the charts: a framing column that gives its content a single
 * spoken description, a text row, and a placeholder box with a dashed border, all coloured from
 * the theme's text colour. It also provides Canvas helpers for dash patterns and labels kept
 * inside the drawing area. The rest are stateless helpers that turn timestamps, elapsed time,
 * distance and bearing between coordinates into Italian phrases. The only shared state is the two
 * module-level date formatters.
 */
package com.sellalin.sismo.ui.grafici

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellalin.sismo.ui.theme.LocalColoriSismo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Both formatters use the Italian locale and the device's default time zone, so the same instant
 * can print differently on devices set to other zones.
 */
private val ORARIO = SimpleDateFormat("HH:mm", Locale.ITALY)
private val GIORNO_E_ORA = SimpleDateFormat("d MMMM 'alle' HH:mm", Locale.ITALY)

/**
 * The order is what `nomeDirezione` relies on: index 0 is north, and each later index is 45
 * degrees further clockwise.
 */
private val PUNTI_CARDINALI = listOf(
    "nord",
    "nord-est",
    "est",
    "sud-est",
    "sud",
    "sud-ovest",
    "ovest",
    "nord-ovest",
)

@Composable
fun CorniceGrafico(
    titolo: String,
    descrizioneVoce: String,
    modifier: Modifier = Modifier,
    contenuto: @Composable ColumnScope.() -> Unit,
) {
    val sismo = LocalColoriSismo.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                contentDescription = descrizioneVoce
            },
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A blank title emits no heading at all, so no empty Text and no extra 8 dp gap appears
        // above the content.
        if (titolo.isNotBlank()) {
            Text(
                text = titolo,
                color = sismo.testo,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
        contenuto()
    }
}

// Una riga di testo sotto al grafico, colore e dimensione già calibrati.
@Composable
fun RigaTesto(testo: String, modifier: Modifier = Modifier) {
    val sismo = LocalColoriSismo.current
    Text(
        text = testo,
        modifier = modifier,
        color = sismo.testo,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
fun RiquadroDatoAssente(
    testo: String,
    modifier: Modifier = Modifier,
    altezza: Dp = 92.dp,
) {
    val sismo = LocalColoriSismo.current
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = altezza)
            .drawBehind {
                drawRoundRect(
                    color = sismo.testo,
                    cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx()),
                    style = Stroke(
                        width = 3.dp.toPx(),
                        pathEffect = trattini(9.dp, 7.dp),
                    ),
                )
            }
            .padding(horizontal = 16.dp, vertical = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = testo,
            color = sismo.testo,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The Dp lengths become pixels at the current density; phase 0 makes the pattern start with a full
 * dash.
 */
internal fun DrawScope.trattini(pieno: Dp = 7.dp, vuoto: Dp = 5.dp): PathEffect =
    PathEffect.dashPathEffect(
        intervals = floatArrayOf(pieno.toPx(), vuoto.toPx()),
        phase = 0f,
    )

// Disegna un'etichetta di testo dentro un grafico vettoriale. Le coordinate sono quelle del
// Canvas, in pixel; l'etichetta viene tenuta dentro i bordi dell'area di disegno.
internal fun DrawScope.etichetta(
    misuratore: TextMeasurer,
    testo: String,
    x: Float,
    y: Float,
    colore: Color,
    dimensione: TextUnit = 16.sp,
    centrata: Boolean = false,
    aDestra: Boolean = false,
) {
    val risultato = misuratore.measure(
        text = testo,
        style = TextStyle(
            color = colore,
            fontSize = dimensione,
            fontWeight = FontWeight.Bold,
        ),
    )
    // If both flags are set, `aDestra` wins: the text ends at x instead of being centred.
    val da = when {
        aDestra -> x - risultato.size.width
        centrata -> x - risultato.size.width / 2f
        else -> x
    }
    // The label is clamped to the canvas width. With width 100, a label 30 px wide and x = 90, the
    // start moves to 70. When the label is wider than the canvas, the upper bound drops to 0 and
    // it starts at the left edge. `y` is the label's vertical centre and is clamped only at the
    // top.
    drawText(
        textLayoutResult = risultato,
        topLeft = Offset(
            x = da.coerceIn(0f, (size.width - risultato.size.width).coerceAtLeast(0f)),
            y = (y - risultato.size.height / 2f).coerceAtLeast(0f),
        ),
    )
}

internal fun oraHhMm(ms: Long): String = ORARIO.format(Date(ms))

internal fun giornoEOra(ms: Long): String = GIORNO_E_ORA.format(Date(ms))

// Differenza tra due istanti in parole.
internal fun quantoFa(daMs: Long, aMs: Long): String {
    val differenza = aMs - daMs
    // A start time later than the end time gives a fixed phrase instead of a negative count.
    if (differenza < 0) return "di poco fa"
    // Integer division floors the value, so 125 000 ms counts as 2 minutes.
    val minuti = differenza / 60_000
    return when {
        minuti < 1 -> "meno di un minuto fa"
        minuti == 1L -> "un minuto fa"
        minuti < 60 -> "$minuti minuti fa"
        // From 60 to 119 minutes the remainder is spelled out: 75 gives "un'ora e 15 minuti fa".
        minuti < 120 -> "un'ora e ${minuti - 60} minuti fa"
        // Whole hours are floored, so 150 minutes gives "2 ore fa"; a day or more falls back to
        // the absolute date of `daMs`.
        minuti < 24 * 60 -> "${minuti / 60} ore fa"
        else -> "il ${giornoEOra(daMs)}"
    }
}

// Distanza tra due punti del globo, in chilometri (formula dell'haversine).
internal fun distanzaKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    // This is the mean Earth radius on a spherical model; one degree of latitude comes out at
    // about 111.2 km.
    val raggioTerra = 6371.0
    val fi1 = Math.toRadians(lat1)
    val fi2 = Math.toRadians(lat2)
    val deltaFi = Math.toRadians(lat2 - lat1)
    val deltaLambda = Math.toRadians(lon2 - lon1)
    val a = sin(deltaFi / 2) * sin(deltaFi / 2) +
        cos(fi1) * cos(fi2) * sin(deltaLambda / 2) * sin(deltaLambda / 2)
    // `a` is the squared half-chord between the points; `atan2` turns it into the central angle,
    // which is then scaled by the radius.
    return 2 * raggioTerra * atan2(sqrt(a), sqrt(1 - a))
}

// Angolo della direzione dal primo punto al secondo, in gradi: 0 verso nord, 90 verso est.
internal fun direzioneGradi(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val fi1 = Math.toRadians(lat1)
    val fi2 = Math.toRadians(lat2)
    val deltaLambda = Math.toRadians(lon2 - lon1)
    val y = sin(deltaLambda) * cos(fi2)
    // This gives the initial great-circle bearing. `atan2` returns -180 to 180 degrees, and adding
    // 360 then taking the remainder maps it to [0, 360), so due west (-90) becomes 270.
    val x = cos(fi1) * sin(fi2) - sin(fi1) * cos(fi2) * cos(deltaLambda)
    return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
}

// Un angolo qualsiasi in uno dei nomi delle otto direzioni della rosa dei venti.
internal fun nomeDirezione(gradi: Double): String {
    // This also folds negative or larger angles into range, so -90 becomes 270.
    val normalizzato = ((gradi % 360) + 360) % 360
    // The 22.5 shift centres each 45-degree sector on its name. 100 gives 2.72, which truncates to
    // 2 ("est"). 350 gives 8, and `% 8` folds that back to 0 ("nord").
    val indice = ((normalizzato + 22.5) / 45).toInt() % 8
    return PUNTI_CARDINALI[indice]
}

// Una distanza in parole: a decine di metri sotto il chilometro, con un decimale sotto i
// dieci chilometri, poi a chilometri interi.
internal fun distanzaLeggibile(km: Double): String {
    val metri = km * 1000
    return when {
        metri < 10.0 -> "meno di dieci metri"
        // Rounds to the nearest ten metres: 347 m gives 34.7, which rounds to 35 and prints as
        // "350 metri".
        km < 1.0 -> "${(metri / 10).roundToLong() * 10} metri"
        // The Italian locale prints a decimal comma, so 3.46 km becomes "3,5 chilometri".
        km < 10.0 -> "${"%.1f".format(Locale.ITALY, km)} chilometri"
        else -> "${km.roundToLong()} chilometri"
    }
}
