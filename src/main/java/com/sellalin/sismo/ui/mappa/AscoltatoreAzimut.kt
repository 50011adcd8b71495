/*
 * Turns rotation-vector sensor events into a true heading in degrees, smoothed, and writes it into
 * a shared Compose state. Each event yields a rotation matrix and then an orientation. The
 * declination fixed at construction is added to that reading, and the result is blended 30% into
 * the previous value.
 */
package com.sellalin.sismo.ui.mappa

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.MutableState

internal class AscoltatoreAzimut(
    private val declinazione: Float,
    private val azimut: MutableState<Float?>,
) : SensorEventListener {
    /**
     * Both buffers are reused on every event, so no arrays are allocated per reading.
     */
    private val matrice = FloatArray(9)
    private val orientamento = FloatArray(3)

    override fun onSensorChanged(evento: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(matrice, evento.values)
        SensorManager.getOrientation(matrice, orientamento)
        // Adding 360 before the modulo keeps the result in [0, 360) when azimuth plus declination
        // is negative, e.g. -10 becomes 350.
        val grezzo = ((Math.toDegrees(orientamento[0].toDouble()).toFloat() + declinazione) + 360f) % 360f
        val precedente = azimut.value
        azimut.value =
            if (precedente == null) grezzo
            else {
                // Lisciatura sul percorso minimo attraverso il NORD (niente scatti di 360° intorno a 0).
                val delta = grezzo - precedente
                // Example: previous 350, raw 10 gives delta -340, corrected to 20, so the new
                // value is 350 + 6 = 356.
                val vero = when {
                    delta > 180f -> delta - 360f
                    delta < -180f -> delta + 360f
                    else -> delta
                }
                ((precedente + 0.3f * vero) + 360f) % 360f
            }
    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensore: Sensor?, precisione: Int) = Unit
}
