package com.sellalin.sismo.ui.common

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Torcia (torch/flash del telefono) pilotabile da Compose. Stato
 * osservabile (Compose) + invariante di spegnimento in onDispose di
 * [ricordaTorcia].
 *
 * Senza flash su nessuna camera tutto resta innocuo: [accesa] parte a
 * false e [commuta] non ha effetto.
 */
internal class Torcia(contesto: Context) {

    private val gestore =
        contesto.getSystemService(Context.CAMERA_SERVICE) as? CameraManager

    // Id della prima camera con flash.
    private val idConFlash: String? = runCatching {
        // Any camera access error gives null, and the torch is treated as missing.
        gestore?.cameraIdList?.firstOrNull {
            gestore.getCameraCharacteristics(it)
                .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        }
    }.getOrNull()

    /** Il telefono ha un flash controllabile dall'app. */
    val disponibile: Boolean get() = idConFlash != null

    /** Stato della torcia (osservabile da Compose). */
    var accesa by mutableStateOf(false)
        private set

    /** Accende o spegne; ritorna true se riuscito (false se non c'è flash o in caso di errore). */
    fun commuta(): Boolean = imposta(!accesa)

    /** Spegne se accesa. */
    fun spegni() {
        // Acts only on the state set by this object, so a torch turned on elsewhere is left alone.
        if (accesa) imposta(false)
    }

    private fun imposta(nuovo: Boolean): Boolean {
        // When idConFlash is set, gestore is non-null.
        val id = idConFlash ?: return false
        return runCatching {
            gestore?.setTorchMode(id, nuovo)
            // Changes only after setTorchMode succeeds, so the state follows the hardware.
            accesa = nuovo
            true
        }.getOrDefault(false)
    }
}

/**
 * Torcia ricordata per la composizione. Invariante di spegnimento: quando
 * lascia la composizione, la torcia viene spenta.
 */
@Composable
internal fun ricordaTorcia(): Torcia {
    // The application context keeps the remembered Torcia from holding on to the activity.
    val contesto = LocalContext.current.applicationContext
    val torcia = remember { Torcia(contesto) }
    // Turns the torch off when it leaves the composition.
    DisposableEffect(torcia) { onDispose { torcia.spegni() } }
    return torcia
}
