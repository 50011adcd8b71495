/*
 * Shows an osmdroid map of OpenStreetMap tiles inside Compose and keeps downloaded tiles in a disk
 * cache under the app's files directory. The MapView is built once, after the cache settings are
 * applied. It is centred from AreeMappa.centro(), or failing that from the user's position. A
 * DisposableEffect ties the map's resume, pause and detach to the composable entering and leaving.
 * Each update pass dims the tiles in dark mode and swaps in a fresh points overlay built from the
 * current areas, user position and event.
 */
package com.sellalin.sismo.ui.mappa

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.sellalin.sismo.dominio.EventoSismico
import com.sellalin.sismo.dominio.PosizioneUtente
import com.sellalin.sismo.ui.theme.ModoSchermo
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay

/**
 * Mappa da tessere OpenStreetMap, con le tessere conservate in una cache su disco.
 *
 * Attribuzione OpenStreetMap © OpenStreetMap contributors, mostrata sulla mappa.
 */
@Composable
fun MappaTessere(
    aree: List<AreaSulTerritorio>,
    utente: PosizioneUtente?,
    sismico: EventoSismico?,
    modo: ModoSchermo,
    onAreaToccata: (AreaSulTerritorio) -> Unit,
    modifier: Modifier = Modifier,
) {
    val contesto = LocalContext.current
    // remember has no keys, so the view and its starting centre come from the first composition
    // only. A later change to utente does not move the camera.
    val mappa = remember {
        configuraCache(contesto)
        MapView(contesto).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            setTilesScaledToDpi(true)
            zoomController.setVisibility(
                CustomZoomButtonsController.Visibility.ALWAYS,
            )
            minZoomLevel = 5.0
            maxZoomLevel = 19.0
            overlays.add(CopyrightOverlay(context))

            // Centra sulle aree, altrimenti sull'utente; senza nessuno dei due,
            // vista d'insieme.
            val centro = AreeMappa.centro()
            // AreeMappa.centro() is read as a latitude/longitude pair and takes priority over the
            // user's position.
            val punto = when {
                centro != null -> GeoPoint(centro.first, centro.second)
                utente != null -> GeoPoint(utente.latitudine, utente.longitudine)
                else -> null
            }
            if (punto != null) {
                // Zoom 12 gives a close view when there is a point to centre on. Zoom 6 gives a
                // wide view with no point.
                controller.setZoom(12.0)
                controller.setCenter(punto)
            } else {
                controller.setZoom(6.0)
            }
        }
    }

    // Ciclo di vita: la mappa riprende all'ingresso e si sospende all'uscita.
    DisposableEffect(mappa) {
        // Pause and detach run in that order when the effect leaves, which releases the view that
        // remember kept.
        mappa.onResume()
        onDispose {
            mappa.onPause()
            mappa.onDetach()
        }
    }

    // Update drops every existing SovrapposizionePunti before adding one new one. This keeps
    // exactly one points overlay however many times update runs.
    AndroidView(
        factory = { mappa },
        modifier = modifier,
        update = { vista ->
            // In buio le tessere si attenuano.
            vista.overlayManager.tilesOverlay.setColorFilter(
                if (modo == ModoSchermo.BUIO) {
                    // Scales red, green and blue by 0.5 and keeps alpha, so a white pixel of 255
                    // becomes about 127.
                    val matrice = ColorMatrix().apply { setScale(0.5f, 0.5f, 0.5f, 1f) }
                    ColorMatrixColorFilter(matrice)
                } else {
                    // A null filter removes any earlier dimming when the mode leaves BUIO.
                    null
                },
            )

            vista.overlays.removeAll { it is SovrapposizionePunti }
            vista.overlays.add(
                SovrapposizionePunti(
                    aree = aree,
                    posizione = utente,
                    epicentro = sismico,
                    densita = vista.context.resources.displayMetrics.density,
                    onAreaToccata = onAreaToccata,
                ),
            )
            vista.invalidate()
        },
    )
}

/**
 * The expiry works out to 7,776,000,000 ms. The L suffixes keep the product in Long, since it
 * exceeds the Int maximum of about 2.1 billion.
 */
private fun configuraCache(contesto: Context) {
    Configuration.getInstance().apply {
        userAgentValue = contesto.packageName
        val base = File(contesto.filesDir, "osmdroid")
        osmdroidBasePath = base
        osmdroidTileCache = File(base, "tessere")
        // Le tessere già scaricate restano valide per 90 giorni.
        expirationExtendedDuration = 90L * 24L * 60L * 60L * 1000L
    }
}
