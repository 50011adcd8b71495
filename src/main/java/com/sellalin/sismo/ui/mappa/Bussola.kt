/*
 * Keeps a heading state alive while the caller is composed. It looks up the rotation-vector sensor
 * and computes declination for the user's position. It then registers AscoltatoreAzimut to write
 * into the remembered state, and unregisters it on dispose. A change of context or coordinates
 * restarts the effect, replacing the listener with one using the new declination.
 */
package com.sellalin.sismo.ui.mappa

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.sellalin.sismo.dominio.PosizioneUtente

/**
 * Azimut (°) vero del telefono, letto dal sensore del vettore di rotazione e corretto aggiungendo la
 * declinazione magnetica della posizione dell'utente. Se manca il sensore → null.
 */
@Composable
fun ricordaAzimut(utente: PosizioneUtente?): State<Float?> {
    val context = LocalContext.current
    // Because the state is remembered, it survives effect restarts, so smoothing continues from
    // the last heading.
    val azimut = remember { mutableStateOf<Float?>(null) }
    DisposableEffect(context, utente?.latitudine, utente?.longitudine) {
        val gestore = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensore = gestore?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (gestore == null || sensore == null) {
            // Without a sensor the state is reset to null, and an empty onDispose still has to be
            // returned.
            azimut.value = null
            onDispose { }
        } else {
            // Declination is computed at altitude 0 and the current time. With no user position it
            // is 0, so the heading stays magnetic.
            val declinazione = utente?.let {
                GeomagneticField(
                    it.latitudine.toFloat(), it.longitudine.toFloat(), 0f, System.currentTimeMillis(),
                ).declination
            } ?: 0f
            val ascolto = AscoltatoreAzimut(declinazione, azimut)
            gestore.registerListener(ascolto, sensore, SensorManager.SENSOR_DELAY_UI)
            // Unregistering stops the listener from writing into the state after the composable
            // leaves composition.
            onDispose { gestore.unregisterListener(ascolto) }
        }
    }
    return azimut
}
