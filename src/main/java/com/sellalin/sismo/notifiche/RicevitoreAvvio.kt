package com.sellalin.sismo.notifiche

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * All'accensione del telefonino, o dopo un aggiornamento dell'app, prepara catalogo e
 * canali e rialza la sorveglianza se era accesa.
 */
class RicevitoreAvvio : BroadcastReceiver() {

    override fun onReceive(contesto: Context, intento: Intent) {
        when (intento.action) {
            // LOCKED_BOOT_COMPLETED can arrive before the user unlocks the device. All three
            // actions run the same steps, and anything else is ignored.
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> Unit
            else -> return
        }
        Notificatore.preparaCatalogo(contesto)
        Canali.crea(contesto)
        // The application context is passed, not the short-lived receiver context.
        ServizioSorveglianza.avviaSeAccesa(contesto.applicationContext)
    }
}
