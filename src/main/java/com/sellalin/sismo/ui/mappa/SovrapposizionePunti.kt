/*
 * Draws map markers over an osmdroid map and turns taps on them back into areas. draw projects
 * each area with coordinates to pixels and paints a coloured, white-edged circle with the
 * uppercased first letter of its comune. It then draws the epicentre cross and the user's square,
 * so later marks cover earlier ones. onSingleTapConfirmed projects the same areas again and passes
 * the nearest one in range to onAreaToccata. Both methods write into the one shared puntoSchermo
 * point.
 */
package com.sellalin.sismo.ui.mappa

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.view.MotionEvent
import androidx.compose.ui.graphics.toArgb
import com.sellalin.sismo.dominio.EventoSismico
import com.sellalin.sismo.dominio.PosizioneUtente
import com.sellalin.sismo.ui.theme.Palette
import kotlin.math.hypot
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

/**
 * Sovrapposizione disegnata a mano sulla mappa: un cerchio con l'iniziale del comune
 * per ogni area con coordinate, una croce sull'epicentro e un quadrato sulla posizione
 * dell'utente. Un tocco prende l'area più vicina al dito entro un raggio fisso.
 */
internal class SovrapposizionePunti(
    private val aree: List<AreaSulTerritorio>,
    private val posizione: PosizioneUtente?,
    private val epicentro: EventoSismico?,
    private val densita: Float,
    private val onAreaToccata: (AreaSulTerritorio) -> Unit,
) : Overlay() {

    // Un colore distinto per comune.
    private val tavolozza = intArrayOf(
        Palette.soleAzione.toArgb(),
        Palette.soleEsito.toArgb(),
        Palette.soleAttenzione.toArgb(),
        0xFF5B21B6.toInt(), // viola
        0xFF0F766E.toInt(), // verde acqua
        0xFF334155.toInt(), // ardesia
    )

    /**
     * Paints are built once and changed during draw, so a colour or stroke width stays on a paint
     * until something reassigns it.
     */
    private val pennelloPieno = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pennelloBordo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xFFFFFFFF.toInt()
    }
    private val pennelloLettera = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        isFakeBoldText = true
        textAlign = Paint.Align.CENTER
    }
    private val pennelloCroce = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Output buffer for Projection.toPixels; each projection overwrites it, so x and y are copied
     * out before the next call.
     */
    private val puntoSchermo = Point()

    /**
     * The colour is the comune's rank among the sorted distinct comune names, wrapped over the six
     * entries. For comuni C, A, B, C gets index 2, while a seventh name gets 6 % 6 = 0 and shares
     * the first colour. The list is rebuilt on each call, once per drawn area.
     */
    private fun coloreComune(comune: String): Int {
        val indice = aree.map { it.comune }.distinct().sorted().indexOf(comune)
        return tavolozza[(if (indice < 0) 0 else indice) % tavolozza.size]
    }

    override fun draw(canvas: Canvas, proiezione: Projection) {
        // Widths are reset on every pass because the branches below change them; otherwise the 3
        // dp border of the user square would carry over to the next pass's circles.
        val mezzoLato = 11f * densita
        pennelloBordo.strokeWidth = 2.5f * densita
        pennelloLettera.textSize = 13f * densita
        pennelloCroce.strokeWidth = 4.5f * densita

        for (area in aree) {
            if (!area.haCoordinate) continue
            // lat and lon are dereferenced with !! only after the haCoordinate check.
            proiezione.toPixels(GeoPoint(area.lat!!, area.lon!!), puntoSchermo)
            val x = puntoSchermo.x.toFloat()
            val y = puntoSchermo.y.toFloat()
            pennelloPieno.color = coloreComune(area.comune)
            canvas.drawCircle(x, y, mezzoLato, pennelloPieno)
            canvas.drawCircle(x, y, mezzoLato, pennelloBordo)
            // This centres the letter vertically: ascent is negative and descent positive, so
            // ascent -12 and descent 3 put the baseline at y + 4.5.
            canvas.drawText(
                area.comune.first().uppercaseChar().toString(),
                x,
                y - (pennelloLettera.descent() + pennelloLettera.ascent()) / 2,
                pennelloLettera,
            )
        }

        // L'epicentro è una croce nera su un alone bianco e non risponde al tocco.
        epicentro?.let { evento ->
            proiezione.toPixels(GeoPoint(evento.latitudine, evento.longitudine), puntoSchermo)
            val x = puntoSchermo.x.toFloat()
            val y = puntoSchermo.y.toFloat()
            val ampiezza = 10f * densita
            // Each diagonal is drawn white at 7.5 dp and then black at 4.5 dp, which leaves a 1.5
            // dp white rim on each side of the cross.
            pennelloCroce.color = 0xFFFFFFFF.toInt()
            pennelloCroce.strokeWidth = 7.5f * densita
            canvas.drawLine(x - ampiezza, y - ampiezza, x + ampiezza, y + ampiezza, pennelloCroce)
            canvas.drawLine(x - ampiezza, y + ampiezza, x + ampiezza, y - ampiezza, pennelloCroce)
            pennelloCroce.color = 0xFF000000.toInt()
            pennelloCroce.strokeWidth = 4.5f * densita
            canvas.drawLine(x - ampiezza, y - ampiezza, x + ampiezza, y + ampiezza, pennelloCroce)
            canvas.drawLine(x - ampiezza, y + ampiezza, x + ampiezza, y - ampiezza, pennelloCroce)
        }

        // La posizione dell'utente: un quadrato nero bordato di bianco.
        posizione?.let { pos ->
            proiezione.toPixels(GeoPoint(pos.latitudine, pos.longitudine), puntoSchermo)
            val x = puntoSchermo.x.toFloat()
            val y = puntoSchermo.y.toFloat()
            val mezzo = 9f * densita
            pennelloPieno.color = 0xFF000000.toInt()
            canvas.drawRect(x - mezzo, y - mezzo, x + mezzo, y + mezzo, pennelloPieno)
            pennelloBordo.strokeWidth = 3f * densita
            canvas.drawRect(x - mezzo, y - mezzo, x + mezzo, y + mezzo, pennelloBordo)
        }
    }

    /**
     * Rispondono solo le aree con coordinate: vince la più vicina al punto toccato,
     * purché entro 28 dp.
     */
    override fun onSingleTapConfirmed(evento: MotionEvent, mappa: MapView): Boolean {
        // The radius comes from the MapView's display density, not densita; at density 2 it is 56
        // px.
        val proiezione = mappa.projection
        val raggio = 28f * mappa.context.resources.displayMetrics.density
        var migliore: AreaSulTerritorio? = null
        var distanzaMigliore = Float.MAX_VALUE
        for (area in aree) {
            if (!area.haCoordinate) continue
            proiezione.toPixels(GeoPoint(area.lat!!, area.lon!!), puntoSchermo)
            val d = hypot(evento.x - puntoSchermo.x, evento.y - puntoSchermo.y)
            // The comparisons are strict, so a tap exactly on the radius misses, and on a tie the
            // earlier area in aree is kept.
            if (d < raggio && d < distanzaMigliore) {
                distanzaMigliore = d
                migliore = area
            }
        }
        // Returning false lets osmdroid hand the tap on to other overlays and the map.
        val colpita = migliore ?: return false
        onAreaToccata(colpita)
        return true
    }
}
