package com.sellalin.sismo.notifiche

import android.content.Context
import android.util.Log
import com.sellalin.sismo.dati.Posizione
import com.sellalin.sismo.dominio.MotoreLivello
import com.sellalin.sismo.dominio.RelazioneAllen2012
import com.sellalin.sismo.iscrizione.MemoriaIscrizione
import com.sellalin.sismo.iscrizione.Riallineamento
import com.sellalin.sismo.iscrizione.StatoIscrizione
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Riceve i messaggi Firebase: consegna il campo "segnale" alle notifiche e,
 * quando arriva un gettone nuovo, lo salva e riallinea l'iscrizione.
 */
class ServizioMessaggiPush : FirebaseMessagingService() {

    override fun onMessageReceived(messaggio: RemoteMessage) {
        // Un processo nuovo non ha ancora la relazione del livello.
        MotoreLivello.relazione = RelazioneAllen2012
        // Only the "segnale" data field is read; any other content of the message is ignored.
        val segnale = messaggio.data["segnale"]
        if (segnale.isNullOrBlank()) {
            Log.w(ETICHETTA, "messaggio senza campo 'segnale': ignorato")
            return
        }
        // Prima il gestore delle notifiche, poi il ricevitore di ripiego.
        if (NotificaGestore.consegna(applicationContext, segnale)) return
        if (InnestoPush.consegna(applicationContext, segnale)) return
        Log.w(ETICHETTA, "segnale non leggibile: non mostro niente")
    }

    override fun onNewToken(gettone: String) {
        Log.i(ETICHETTA, "gettone nuovo ricevuto")
        val contesto = applicationContext
        // The token is saved and marked before the thread starts, so it stays pending even when
        // the thread stops early or does not finish.
        salvaGettone(contesto, gettone)
        Riallineamento.segnaGettoneDaMandare(contesto, gettone)

        // Il riallineamento richiede il consenso e una posizione nota; gira fuori dal thread principale.
        val t = Thread(
            lavoro@{
                try {
                    // Only the REGISTRATO state goes on; every other state leaves the token
                    // waiting.
                    if (MemoriaIscrizione.stato(contesto) != StatoIscrizione.REGISTRATO) {
                        Log.i(ETICHETTA, "nessun consenso agli avvisi: non mi iscrivo")
                        return@lavoro
                    }
                    val posizione = Posizione.ultimaNota(contesto).posizione
                    if (posizione == null) {
                        Log.i(ETICHETTA, "posizione non nota: gettone in sospeso, lo mando alla prossima posizione")
                        return@lavoro
                    }
                    Riallineamento.esegui(contesto, posizione)
                } catch (e: Exception) {
                    Log.w(ETICHETTA, "aggiornamento del gettone non riuscito: ${e.message}")
                }
            },
            "gettone-push",
        )
        // A daemon thread does not keep the process alive, so the realignment may be cut short.
        t.isDaemon = true
        t.start()
    }

    companion object {
        private const val ETICHETTA = "SismoNotifiche"
        private const val DEPOSITO = "notifiche_push"
        private const val CHIAVE_GETTONE = "gettone"

        /**
         * apply writes to disk in the background, but gettone sees the new value immediately.
         */
        fun salvaGettone(contesto: Context, gettone: String) {
            contesto.getSharedPreferences(DEPOSITO, Context.MODE_PRIVATE)
                .edit().putString(CHIAVE_GETTONE, gettone).apply()
        }

        /** Il gettone salvato, o null se non e' ancora arrivato. */
        fun gettone(contesto: Context): String? =
            contesto.getSharedPreferences(DEPOSITO, Context.MODE_PRIVATE).getString(CHIAVE_GETTONE, null)
    }
}
