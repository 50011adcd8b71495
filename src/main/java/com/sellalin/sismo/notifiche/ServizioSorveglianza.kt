package com.sellalin.sismo.notifiche

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.sellalin.sismo.R
import com.sellalin.sismo.dati.ArchivioLocale
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dati.ClienteIngv
import com.sellalin.sismo.dati.EsitoIngv
import com.sellalin.sismo.dati.Revisione
import com.sellalin.sismo.dominio.MotoreLivello
import com.sellalin.sismo.dominio.RelazioneAllen2012

/**
 * La sorveglianza: un servizio in primo piano, con la sua notifica fissa, che chiede
 * a intervalli al servizio eventi di INGV le scosse nuove o aggiornate e le mostra
 * con [Notificatore.mostra]. Gira solo se l'utente l'ha accesa.
 */
class ServizioSorveglianza : Service() {

    @Volatile
    private var giro: Thread? = null

    override fun onCreate() {
        super.onCreate()
        // Un processo nuovo: la relazione del livello, il catalogo e i canali prima di tutto.
        MotoreLivello.relazione = RelazioneAllen2012
        Notificatore.preparaCatalogo(this)
        Canali.crea(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ServiceCompat.startForeground(
            this,
            Notificatore.ID_SORVEGLIANZA,
            notificaFissa(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        // Switched off meanwhile: the service stops at once.
        if (!accesa(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (giro?.isAlive != true) {
            val contesto = applicationContext
            giro = Thread(
                {
                    try {
                        while (!Thread.currentThread().isInterrupted) {
                            controlla(contesto)
                            Thread.sleep(INTERVALLO_MS)
                        }
                    } catch (_: InterruptedException) {
                        // Fermata da onDestroy.
                    }
                },
                "sorveglianza",
            ).apply { isDaemon = true; start() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        giro?.interrupt()
        giro = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** La notifica fissa: il tocco apre il foglio degli avvisi. */
    private fun notificaFissa(): Notification =
        NotificationCompat.Builder(this, Canali.SORVEGLIANZA)
            .setSmallIcon(R.drawable.ic_notifica)
            .setContentTitle(testo("sorveglianza.titolo"))
            .setContentText(testo("sorveglianza.testo"))
            .setContentIntent(Notificatore.apriAvvisi(this, CODICE_AVVISI))
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    companion object {
        private const val ETICHETTA = "SismoSorveglianza"
        private const val PREFERENZE = "sismo_sorveglianza"
        private const val K_ACCESA = "accesa"
        private const val K_ULTIMO_CONTROLLO = "ultimo_controllo_ms"

        /** Ogni quanto si chiede al servizio eventi. */
        const val INTERVALLO_MS = 60_000L

        /** Si guardano le scosse con origine entro quest'ultima ora. */
        const val FINESTRA_EVENTI_MS = 3_600_000L

        /** Sotto questa magnitudo una scossa non si notifica. */
        const val MAGNITUDO_MINIMA = 2.5

        /** Il codice del tocco sulla notifica fissa. */
        private const val CODICE_AVVISI = 1

        /** La sorveglianza e' accesa? Spenta se le preferenze non si leggono. */
        fun accesa(contesto: Context): Boolean =
            runCatching { preferenze(contesto).getBoolean(K_ACCESA, false) }.getOrDefault(false)

        /** Accende o spegne la sorveglianza: salva la scelta e avvia o ferma il servizio. */
        fun imposta(contesto: Context, accendi: Boolean) {
            preferenze(contesto).edit().putBoolean(K_ACCESA, accendi).apply()
            if (accendi) avvia(contesto)
            else contesto.stopService(Intent(contesto, ServizioSorveglianza::class.java))
        }

        /** Avvia il servizio solo se l'utente ha acceso la sorveglianza. */
        fun avviaSeAccesa(contesto: Context) {
            if (accesa(contesto)) avvia(contesto)
        }

        private fun avvia(contesto: Context) {
            // Before unlock (LOCKED_BOOT) the preferences are unreadable, so accesa is false; from
            // BOOT_COMPLETED Android 15 refuses a dataSync service: the start is skipped, not fatal.
            try {
                ContextCompat.startForegroundService(
                    contesto, Intent(contesto, ServizioSorveglianza::class.java)
                )
            } catch (e: Exception) {
                Log.w(ETICHETTA, "sorveglianza non avviata: ${e.message}")
            }
        }

        /**
         * Un giro: chiede le scosse aggiornate dopo l'ultimo controllo e mostra quelle nuove
         * o cambiate rispetto all'archivio. L'ultimo controllo avanza solo se la lettura riesce.
         */
        fun controlla(contesto: Context) {
            val adesso = System.currentTimeMillis()
            val daMs = adesso - FINESTRA_EVENTI_MS
            val prefs = preferenze(contesto)
            val ultimo = prefs.getLong(K_ULTIMO_CONTROLLO, daMs)
            val esito = ClienteIngv.aggiornamenti(
                daMs = daMs,
                aggiornatiDopoMs = ultimo,
                magnitudoMinima = MAGNITUDO_MINIMA,
            )
            val eventi = when (esito) {
                is EsitoIngv.Eventi -> esito.eventi
                is EsitoIngv.NessunEvento, is EsitoIngv.Ritirato -> emptyList()
                is EsitoIngv.Errore -> {
                    Log.w(ETICHETTA, "servizio eventi: ${esito.tipo} ${esito.dettaglio}")
                    return
                }
            }
            for (evento in eventi) {
                val archiviato = runCatching {
                    if (ArchivioLocale.eAperto()) ArchivioLocale.evento(evento.id) else null
                }.getOrNull()
                // An event already archived and unchanged is not shown again.
                if (archiviato != null &&
                    ClienteIngv.confronta(archiviato, evento) == Revisione.INVARIATO) continue
                val segnale = SegnaleEvento.daEvento(evento, false)
                Notificatore.mostra(
                    contesto,
                    if (archiviato != null) segnale.copy(tipo = TipoSegnale.AGGIORNAMENTO) else segnale,
                )
            }
            prefs.edit().putLong(K_ULTIMO_CONTROLLO, adesso).apply()
        }

        private fun preferenze(contesto: Context) =
            contesto.applicationContext.getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE)

        /** Le stringhe `notifiche.*`; la chiave stessa se manca. */
        private fun testo(percorso: String): String =
            runCatching { CatalogoTesti.testo("notifiche.$percorso") }.getOrNull() ?: "notifiche.$percorso"
    }
}
