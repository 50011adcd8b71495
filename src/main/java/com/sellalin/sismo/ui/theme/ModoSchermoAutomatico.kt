package com.sellalin.sismo.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.WindowManager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import kotlinx.coroutines.delay

// Luminosità della finestra in NOTTE_ROSSA.
private const val LUMINANZA_NOTTE = 0.04f

/**
 * Tiene d'occhio il sensore di luce e risponde a una sola domanda:
 * in che modo vuoi leggere lo schermo, adesso?
 */
@Composable
fun ricordaStatoSchermo(): StatoSchermo {
    val contesto = LocalContext.current
    val schermo = remember { StatoSchermo() }

    DisposableEffect(contesto, schermo) {
        val gestore = contesto.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensore = gestore?.getDefaultSensor(Sensor.TYPE_LIGHT)
        schermo.dichiaraSensore(sensore != null)

        val ascolto = if (sensore != null) object : SensorEventListener {
            override fun onSensorChanged(evento: SensorEvent) {
                // The first value of a light-sensor event is the lux reading; an event with no
                // values is ignored.
                evento.values.firstOrNull()?.let(schermo::leggiLuce)
            }
            override fun onAccuracyChanged(s: Sensor?, accuratezza: Int) = Unit
        } else null

        // The sensor is checked again so both values are usable as non-null; if either is missing,
        // the mode falls back to the clock.
        if (ascolto != null && sensore != null) {
            gestore?.registerListener(ascolto, sensore, SensorManager.SENSOR_DELAY_NORMAL)
        } else {
            // Niente sensore: il modo si decide dall'ora.
            schermo.leggiSoloOra()
        }

        onDispose {
            // Only a listener that was actually registered is removed, so a device with no sensor
            // unregisters nothing.
            ascolto?.let { gestore?.unregisterListener(it) }
        }
    }

    // Senza sensore l'ora va riletta ogni cinque minuti.
    // Keyed on sensor presence, so the loop stops once a sensor is declared; the delay is 5 × 60 ×
    // 1000 = 300000 ms.
    LaunchedEffect(schermo.sensorePresente) {
        while (!schermo.sensorePresente) {
            schermo.leggiSoloOra()
            delay(5 * 60 * 1000L)
        }
    }

    return schermo
}

/**
 * Luminanza e schermo sempre acceso si decidono qui, in un punto solo.
 */
@Composable
fun ForzaLuminanza(modo: ModoSchermo, massima: Boolean) {
    val contesto = LocalContext.current
    val attivita = contesto.trovaAttivita()

    DisposableEffect(modo, massima, attivita) {
        val finestra = attivita?.window
        if (finestra != null) {
            val attributi = finestra.attributes
            // NOTTE_ROSSA always dims, even when massima is set; full brightness applies only in
            // SOLE.
            attributi.screenBrightness = when {
                modo == ModoSchermo.NOTTE_ROSSA -> LUMINANZA_NOTTE
                massima && modo == ModoSchermo.SOLE -> 1f
                else -> WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            }
            // The attributes object has to be assigned back before the window applies the new
            // brightness.
            finestra.attributes = attributi

            // Keeping the screen on follows massima in every mode.
            if (massima) finestra.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else finestra.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        onDispose {
            // All'uscita luminosità e spegnimento dello schermo tornano al sistema.
            val finestra = attivita?.window
            if (finestra != null) {
                val attributi = finestra.attributes
                attributi.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                finestra.attributes = attributi
                finestra.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
}

/** Risale i [ContextWrapper] fino all'[Activity], se c'è. */
fun Context.trovaAttivita(): Activity? {
    var c: Context = this
    // A context that is not a wrapper has no base to climb, so the search ends with null.
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}
