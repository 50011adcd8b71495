package com.sellalin.sismo.ui.common

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import com.sellalin.sismo.R
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.notifiche.Canali
import com.sellalin.sismo.notifiche.RicevitoreSegnale

/**
 * Segnale di emergenza: allarme acustico con
 * tre squilli per serie, ripetuti a
 * intervalli.
 * Mostra anche una notifica persistente
 * con pulsante "Ferma", che ferma l'audio
 * senza riaprire l'app.
 */
object SegnaleSonoro {

    /**
     * Stato osservabile: chi lo legge in una schermata si aggiorna anche quando il segnale si
     * ferma dalla notifica.
     */
    var attivo: Boolean by mutableStateOf(false)
        private set

    private const val PAUSA_TRA_NOTE_MS = 400L
    private const val PAUSA_TRA_SERIE_MS = 6_000L
    private const val DURATA_NOTA_MS = 350
    private const val ETICHETTA = "SismoSegnale"
    private const val ID_NOTIFICA = 4711

    /**
     * Runs on the main looper, so notes and series all run on the main thread. ferma() clears
     * every pending callback at once.
     */
    private val orologio = Handler(Looper.getMainLooper())
    private var generatore: ToneGenerator? = null
    private var volumePrecedente: Int? = null

    /**
     * Avvia o ferma il segnale.
     * Ritorna true se il segnale è attivo dopo la chiamata (avviamento riuscito)
     * oppure false (arresto o errore).
     */
    fun commuta(contesto: Context): Boolean {
        return if (attivo) {
            ferma(contesto)
            false
        } else {
            avvia(contesto)
        }
    }

    /**
     * Avvia il segnale: tre squilli per serie, ripetuti all'infinito fino a
     * [ferma]. Porta al massimo il volume del canale di allarme (si ripristina
     * allo stop) e mostra la notifica "Ferma".
     * Ritorna true se l'avviamento è riuscito; false se c'è un errore generatore.
     */
    fun avvia(contesto: Context): Boolean {
        // A second start would save the already maximised volume as the previous one. It would
        // also overwrite the generator without releasing it.
        if (attivo) return true

        // Porta al massimo il volume del canale di allarme. Si ripristina in ferma().
        val gestore = contesto.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (gestore != null) {
            try {
                volumePrecedente = gestore.getStreamVolume(AudioManager.STREAM_ALARM)
                gestore.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    gestore.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                    0,
                )
            } catch (e: SecurityException) {
                // A null value tells ferma() to leave the volume alone. Without it, a volume that
                // was read but never raised would be restored.
                volumePrecedente = null
            }
        }

        return try {
            // Volume pieno.
            generatore = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
            // Must be set before serie(), which returns at once while the signal is not active.
            attivo = true
            serie()
            mostraNotifica(contesto)
            true
        } catch (e: Exception) {
            Log.w(ETICHETTA, "segnale non avviabile: ${e.message}")
            // Releases whatever was already set up and restores the saved volume.
            ferma(contesto)
            false
        }
    }

    /**
     * Notifica persistente con pulsante "Ferma": permette di spegnere il
     * segnale senza dover riaprire l'app.
     */
    private fun mostraNotifica(contesto: Context) {
        val fermaIntent = Intent(contesto, RicevitoreSegnale::class.java).apply {
            action = RicevitoreSegnale.AZIONE_FERMA
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across starts.
        // Recent Android targets require the mutability flag.
        val fermaPI = PendingIntent.getBroadcast(
            contesto,
            0,
            fermaIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notifica = NotificationCompat.Builder(
            contesto,
            Canali.SORVEGLIANZA,
        )
            .setSmallIcon(R.drawable.ic_notifica)
            .setContentTitle(testoEmergenza("segnale_notifica_titolo"))
            .setContentText(testoEmergenza("segnale_notifica_corpo"))
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .addAction(0, testoEmergenza("segnale_notifica_ferma"), fermaPI)
            .build()
        // A failed notify, for example a denied notification permission, does not stop the sound.
        runCatching {
            val mgr = contesto.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            mgr?.notify(ID_NOTIFICA, notifica)
        }
    }

    /**
     * Recupera un testo di emergenza dal catalogo traduzioni; ritorna stringa vuota se manca.
     */
    private fun testoEmergenza(chiave: String): String {
        // A missing key gives an empty title, body or button label, not an error.
        return (CatalogoTesti.testo("interfaccia.emergenza.$chiave") ?: "")
    }

    private fun serie() {
        if (!attivo) return
        val g = generatore ?: return
        // Notes start at 0, 750 and 1500 ms, each lasting 350 ms.
        repeat(3) { i ->
            orologio.postDelayed({
                // The check skips a note queued before a stop, so a released generator is never
                // played.
                if (attivo) g.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, DURATA_NOTA_MS)
            }, i * (DURATA_NOTA_MS + PAUSA_TRA_NOTE_MS))
        }
        // 3 * (350 + 400) = 2250 ms. The next series starts after 2250 + 6000 = 8250 ms.
        val durataSerie = 3 * (DURATA_NOTA_MS + PAUSA_TRA_NOTE_MS)
        orologio.postDelayed({ serie() }, durataSerie + PAUSA_TRA_SERIE_MS)
    }

    /**
     * Ferma il segnale, rimuove la notifica "Ferma" e, se era stato alzato,
     * ripristina il volume del canale di allarme. Idempotente: sicura da
     * chiamare anche se il segnale non è attivo.
     */
    fun ferma(contesto: Context) {
        // Cleared first, so a callback already running sees the signal as stopped.
        attivo = false
        runCatching {
            val mgr = contesto.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            mgr?.cancel(ID_NOTIFICA)
        }
        // A null token removes every pending note and the next series.
        orologio.removeCallbacksAndMessages(null)
        try {
            generatore?.stopTone()
            generatore?.release()
        } catch (e: Exception) {
        }
        generatore = null

        // Ripristina il volume del canale allarme se era stato alzato.
        val vp = volumePrecedente
        // Cleared before use, so repeated calls restore the volume at most once.
        volumePrecedente = null
        if (vp != null) {
            try {
                val gestore = contesto.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                gestore?.setStreamVolume(AudioManager.STREAM_ALARM, vp, 0)
            } catch (e: Exception) {
            }
        }
    }

}
