package com.sellalin.sismo.notifiche

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sellalin.sismo.ui.common.SegnaleSonoro

/**
 * Riceve l'azione "ferma" della notifica e ferma il segnale sonoro.
 */
class RicevitoreSegnale : BroadcastReceiver() {

    override fun onReceive(contesto: Context, intento: Intent) {
        // Any other action is ignored, so the sound stops only on AZIONE_FERMA.
        if (intento.action == AZIONE_FERMA) SegnaleSonoro.ferma(contesto)
    }

    companion object {
        /** L'azione che ferma il segnale sonoro. */
        const val AZIONE_FERMA = "com.sellalin.sismo.FERMA_SEGNALE"
    }
}
