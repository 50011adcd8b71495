package com.sellalin.sismo.notifiche

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log
import com.sellalin.sismo.dominio.MotoreLivello
import com.sellalin.sismo.dominio.RelazioneAllen2012

/**
 * La porta di prova. Riceve un segnale, gli mette addosso la bandiera prova e lo mostra
 * con [Notificatore.mostra]. Funziona solo nelle compilazioni di sviluppo.
 */
class RicevitoreProva : BroadcastReceiver() {

    override fun onReceive(contesto: Context, intento: Intent) {
        // The check is made at runtime, so a release build still receives the broadcast but only
        // logs and returns.
        if (!compilazioneDiSviluppo(contesto)) {
            Log.i(ETICHETTA, "Porta di prova inerte: questa non e' una compilazione di sviluppo.")
            return
        }
        MotoreLivello.relazione = RelazioneAllen2012
        // true forces the test flag, so nothing sent through this door can show as a real event.
        val segnale = SegnaleEvento.daIntent(intento, true)
        if (segnale == null) {
            Log.w(ETICHETTA, "Intento senza un segnale leggibile: servono almeno gli extra id e ora, " +
                "oppure l'extra messaggio con il JSON del servizio. Non mostro niente.")
            return
        }
        // The log records both the channel used and the one a real event would get, so a test
        // shows whether it would have rung or gone full screen.
        val esito = Notificatore.mostra(contesto.applicationContext, segnale)
        // Il registro scrive quel che la notifica ha fatto e cosa avrebbe fatto da vera.
        Log.i(
            ETICHETTA,
            "PROVA ${segnale.id}:" +
                " livello=${esito.livello.n} qualita=${esito.livello.qualita}" +
                " distanza=${esito.distanzaKm?.let { "%.1f km".format(it) } ?: "non nota"}" +
                " canale_usato=${esito.canale}" +
                " canale_se_fosse_vera=${esito.canaleSeVera}" +
                " avrebbe_suonato=${esito.suona}" +
                " schermo_intero=${esito.schermoIntero}"
        )
    }

    /** Vero se l'app e' compilata come debuggable. */
    private fun compilazioneDiSviluppo(contesto: Context): Boolean =
        (contesto.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    companion object {
        /** L'azione di questa porta di prova. */
        const val AZIONE = "com.sellalin.sismo.PROVA_SEGNALE"
        private const val ETICHETTA = "SismoNotifiche"
    }
}
