/*
 * Draws a schematic context map with the user fixed at the centre, the epicentre and the waiting
 * point placed by bearing and log-scaled distance, plus a north arrow, and lists the same facts as
 * text rows below it. G3Mappa computes distance and bearing for each known point, takes the larger
 * distance as the scale, builds a summary string for CorniceGrafico, and passes the numbers to
 * disegna through a remembered draw lambda. disegna uses raggio to turn each distance into a
 * radius and punto to turn bearing and radius into canvas coordinates. Without a user position no
 * canvas is drawn, only text.
 */
package com.sellalin.sismo.ui.grafici

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dominio.EventoSismico
import com.sellalin.sismo.dominio.PosizioneUtente
import com.sellalin.sismo.ui.theme.ColoriSismo
import com.sellalin.sismo.ui.theme.LocalColoriSismo
import java.util.Locale
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.sin

/**
 * G3 - Mappa di contesto. Vista schematica con bussola, l'utente al centro,
 * l'epicentro e il punto di attesa.
 *
 * [puntoAttesa] è il punto di attesa (latitudine, longitudine), se noto.
 */
@Composable
fun G3Mappa(
    utente: PosizioneUtente? = null,
    sismico: EventoSismico? = null,
    puntoAttesa: Pair<Double, Double>? = null,
    modifier: Modifier = Modifier,
) {
    val sismo = LocalColoriSismo.current
    val misuratore = rememberTextMeasurer()

    // With no user position there is no centre to measure from, so only text is shown and the
    // early return skips every distance and bearing computation.
    if (utente == null) {
        val riassunto = buildString {
            append(TestiGrafici.g3Titolo).append(". ").append(TestiGrafici.g3NonSoDoveSei)
            if (sismico != null) {
                append(" So solo dov'e' stato l'evento: ${sismico.luogo}.")
            }
        }
        CorniceGrafico(TestiGrafici.g3Titolo, riassunto, modifier) {
            RiquadroDatoAssente(TestiGrafici.g3NonSoDoveSei)
            if (sismico != null) {
                RigaTesto("Epicentro: ${sismico.luogo}, magnitudo ${magnitudoLeggibile(sismico)}.")
            } else {
                RigaTesto(TestiGrafici.g3NonHoEpicentro)
            }
        }
        return
    }

    // Each value stays null when its source is absent, and the later branches test these nulls to
    // choose between a drawn point and the fallback text.
    val distEpi = sismico?.let { distanzaKm(utente.latitudine, utente.longitudine, it.latitudine, it.longitudine) }
    val dirEpi = sismico?.let { direzioneGradi(utente.latitudine, utente.longitudine, it.latitudine, it.longitudine) }

    val distAtt = puntoAttesa?.let { distanzaKm(utente.latitudine, utente.longitudine, it.first, it.second) }
    val dirAtt = puntoAttesa?.let { direzioneGradi(utente.latitudine, utente.longitudine, it.first, it.second) }

    // La scala della mappa si adatta alla distanza maggiore da mostrare.
    val distMax = maxOf(distEpi ?: 0.0, distAtt ?: 0.0)

    val riassunto = buildString {
        append(TestiGrafici.g3Titolo)
        append(". Sei ")
        append(utente.comune ?: "nel punto che il telefono ha rilevato")
        if (utente.eUltimaNota) append(", posizione ultima nota")
        append(". ")
        // The extra sismico check lets the compiler use sismico.luogo, even though a non-null
        // distEpi already implies a non-null sismico.
        if (distEpi != null && dirEpi != null && sismico != null) {
            append(
                "Epicentro a ${distanzaLeggibile(distEpi)} verso ${nomeDirezione(dirEpi)}, " +
                    "${sismico.luogo}. "
            )
        } else {
            append(TestiGrafici.g3NonHoEpicentro).append(" ")
        }
        if (distAtt != null && dirAtt != null) {
            append("Punto di attesa a ${distanzaLeggibile(distAtt)} verso ${nomeDirezione(dirAtt)}. ")
        } else {
            append(TestiGrafici.g3SenzaAttesa).append(" ")
        }
        append(TestiGrafici.g3Cerchio)
    }

    CorniceGrafico(TestiGrafici.g3Titolo, riassunto, modifier) {
        // The lambda is rebuilt only when one of the keys changes, so a recomposition with the
        // same colours, measurer and numbers reuses the same draw function.
        val disegno: DrawScope.() -> Unit = remember(
            sismo, misuratore,
            distEpi, dirEpi, distAtt, dirAtt, distMax,
        ) {
            { disegna(sismo, misuratore, distEpi, dirEpi, distAtt, dirAtt, distMax) }
        }
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(260.dp),
            onDraw = disegno,
        )

        // I numeri equivalenti, sotto la mappa.
        if (distEpi != null && dirEpi != null && sismico != null) {
            RigaTesto(
                "Epicentro: ${sismico.luogo}, ${distanzaLeggibile(distEpi)} verso ${nomeDirezione(dirEpi)}, " +
                    "magnitudo ${magnitudoLeggibile(sismico)}."
            )
            RigaTesto(TestiGrafici.g3Cerchio)
        } else {
            RigaTesto(TestiGrafici.g3NonHoEpicentro)
        }
        if (distAtt != null && dirAtt != null) {
            RigaTesto("Punto di attesa: ${distanzaLeggibile(distAtt)} verso ${nomeDirezione(dirAtt)}.")
        } else {
            RigaTesto(TestiGrafici.g3SenzaAttesa)
        }
        if (utente.eUltimaNota) {
            RigaTesto(
                "La tua posizione e' l'ultima nota, delle ${oraHhMm(utente.rilevataMs)}. " +
                    "Potresti esserti spostato."
            )
        }
        RigaTesto(TestiGrafici.g3Schema)
    }
}

private fun magnitudoLeggibile(e: EventoSismico): String {
    // Locale.ITALY uses a comma as the decimal separator, so 3.14 with tipoMagnitudo "ML" becomes
    // "3,1 ML", and a blank type leaves just "3,1".
    val base = "%.1f".format(Locale.ITALY, e.magnitudo)
    return if (e.tipoMagnitudo.isBlank()) base else "$base ${e.tipoMagnitudo}"
}

/**
 * Maps a distance in km to a radius on a log scale, so near and far points fit together. Example:
 * distMax 100 and d 10 give k = ln 11 / ln 101 ≈ 0.52, so the radius is about raggioMinimo +
 * 0.52·(maxRaggio − raggioMinimo). When d equals distMax the radius is maxRaggio, and when d is 0
 * it is raggioMinimo. The +1 keeps ln finite at d = 0.
 */
private fun raggio(distMax: Double, maxRaggio: Float, raggioMinimo: Float, d: Double): Float {
    // Scala logaritmica tra raggioMinimo e maxRaggio; senza distanza massima il raggio è fisso.
    if (distMax <= 0.0) return maxRaggio * 0.55f
    // If distMax is zero, both distances are zero or absent, and the guard above returns before
    // ln(1) = 0 could become the divisor.
    val k = ln(d + 1.0) / ln(distMax + 1.0)
    return (raggioMinimo + (maxRaggio - raggioMinimo) * k).toFloat().coerceIn(raggioMinimo, maxRaggio)
}

/**
 * Treats gradi as a bearing clockwise from north: 0 points straight up and 90 points right. The y
 * term is subtracted because canvas y grows downward; for example, gradi 90 and r 100 give (cx +
 * 100, cy).
 */
private fun punto(cx: Float, cy: Float, gradi: Double, r: Float): Offset {
    val rad = Math.toRadians(gradi)
    return Offset(cx + (r * sin(rad)).toFloat(), cy - (r * cos(rad)).toFloat())
}

private fun DrawScope.disegna(
    sismo: ColoriSismo,
    misuratore: TextMeasurer,
    distEpi: Double?,
    dirEpi: Double?,
    distAtt: Double?,
    dirAtt: Double?,
    distMax: Double,
) {
    val cx = size.width / 2f
    val cy = size.height / 2f
    // The radius is half the shorter side minus a 34dp margin, with a floor of 1 px. For a 400×260
    // px canvas at density 1, this gives 130 − 34 = 96, and raggioMinimo becomes 28.8.
    val maxRaggio = ((min(size.width, size.height) / 2f) - 34.dp.toPx()).coerceAtLeast(1f)

    // Lo 0,3 iniziale toglie la zona morta al centro: senza di che un punto a
    // pochi chilometri resterebbe appiccicato a "sei qui".
    val raggioMinimo = maxRaggio * 0.3f

    // La bussola, nell'angolo in alto a sinistra.
    val testaNordY = 4.dp.toPx()
    // The compass shaft runs vertically at x = 14dp from y = 30dp up to 8dp, where the arrowhead
    // begins.
    drawLine(
        sismo.testo,
        Offset(14.dp.toPx(), 26.dp.toPx() + testaNordY),
        Offset(14.dp.toPx(), 4.dp.toPx() + testaNordY),
        2.5.dp.toPx(),
    )
    // The arrowhead is a triangle with its tip at testaNordY and a 10dp-wide base 8dp lower, so it
    // points toward the top of the canvas, which is north in punto.
    val punta = Path().apply {
        moveTo(14.dp.toPx(), testaNordY)
        lineTo(14.dp.toPx() - 5.dp.toPx(), testaNordY + 8.dp.toPx())
        lineTo(14.dp.toPx() + 5.dp.toPx(), testaNordY + 8.dp.toPx())
        close()
    }
    drawPath(punta, sismo.testo)
    etichetta(misuratore, "N", 26.dp.toPx(), testaNordY + 12.dp.toPx(), sismo.testo)

    if (distEpi != null && dirEpi != null) {
        // The dashed circle uses the same radius as the epicentre marker, so the cross lies on it.
        // It is drawn before the user square so the square paints over it.
        drawCircle(
            sismo.testo,
            raggio(distMax, maxRaggio, raggioMinimo, distEpi),
            Offset(cx, cy),
            style = Stroke(2.dp.toPx(), pathEffect = trattini(7.dp, 7.dp)),
        )
    }

    // L'utente al centro.
    drawRect(
        sismo.testo,
        topLeft = Offset(cx - 7.5.dp.toPx(), cy - 7.5.dp.toPx()),
        size = Size(15.dp.toPx(), 15.dp.toPx()),
    )
    // The label sits 20dp below the centre, clear of the 15dp square.
    etichetta(misuratore, "sei qui", cx, cy + 20.dp.toPx(), sismo.testo, centrata = true)

    if (distEpi != null && dirEpi != null) {
        // This recomputes the same radius as the circle, so marker and circle stay aligned.
        val r = raggio(distMax, maxRaggio, raggioMinimo, distEpi)
        val p = punto(cx, cy, dirEpi, r)
        val m = 11.dp.toPx()
        // These two diagonals, each spanning 2·m = 22dp, form the X that marks the epicentre.
        drawLine(sismo.testo, Offset(p.x - m, p.y - m), Offset(p.x + m, p.y + m), 3.dp.toPx())
        drawLine(sismo.testo, Offset(p.x - m, p.y + m), Offset(p.x + m, p.y - m), 3.dp.toPx())
        etichetta(misuratore, "epicentro", p.x, p.y - 20.dp.toPx(), sismo.testo, centrata = true)
    }

    // The waiting point shares the same distMax scale as the epicentre, so their relative
    // distances from the centre stay comparable.
    if (distAtt != null && dirAtt != null) {
        val r = raggio(distMax, maxRaggio, raggioMinimo, distAtt)
        val p = punto(cx, cy, dirAtt, r)
        val m = 12.dp.toPx()
        // The triangle has its apex m above p and its base 0.8·m below, 2·m wide, so p falls
        // slightly below its visual middle.
        val triangolo = Path().apply {
            moveTo(p.x, p.y - m)
            lineTo(p.x + m, p.y + m * 0.8f)
            lineTo(p.x - m, p.y + m * 0.8f)
            close()
        }
        drawPath(triangolo, sismo.testo)
        // This label is placed under the triangle, 24dp down, while the epicentre label sits above
        // its X.
        etichetta(misuratore, "attesa", p.x, p.y + 24.dp.toPx(), sismo.testo, centrata = true)
    }
}
