package com.sellalin.sismo.notifiche

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.sellalin.sismo.MainActivity
import com.sellalin.sismo.R
import com.sellalin.sismo.dati.ArchivioLocale
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dominio.eNoto
import com.sellalin.sismo.nav.Rotte
import com.sellalin.sismo.simulazione.Simulazione
import java.util.UUID

/**
 * Mostra sulla barra delle notifiche un [SegnaleEvento].
 *
 * Il verdetto viene da [Decisione.perSegnale]: qui si traduce in una notifica del
 * sistema, con il tocco che apre l'app e il sigillo della prova. Un evento vero
 * aggiorna anche l'archivio locale, se e' aperto.
 */
object Notificatore {

    /** Chiavi del segnale piazzate sull'intento. */
    const val EXTRA_SIMULAZIONE = "simulazione"
    /** Il sigillo che accompagna la prova. */
    const val EXTRA_SIGILLO = "sigillo_simulazione"

    /** Preferenze del sigillo di questa installazione. */
    private const val ARCHIVIO_SIGILLO = "sismo_notifiche_sigillo"
    private const val K_SIGILLO = "sigillo"

    /** Base degli id delle notifiche di evento. Sopra lo zero, lontano dall'id della
     *  sorveglianza. */
    private const val BASE_ID_EVENTO = 1_000

    /** L'id della notifica di sorveglianza. */
    const val ID_SORVEGLIANZA = 1

    /**
     * Il sigillo di questa installazione, creato al primo bisogno e poi conservato
     * nelle preferenze.
     */
    fun sigillo(contesto: Context): String {
        val archivio = contesto.applicationContext
            .getSharedPreferences(ARCHIVIO_SIGILLO, Context.MODE_PRIVATE)
        val esistente = archivio.getString(K_SIGILLO, null)
        // The stored seal is returned unchanged on every later call.
        if (esistente != null) return esistente
        val nuovo = UUID.randomUUID().toString()
        // apply writes in the background, and the new value is returned at once.
        archivio.edit().putString(K_SIGILLO, nuovo).apply()
        return nuovo
    }

    /**
     * L'id della notifica di un certo evento.
     *
     * Deterministico, non progressivo: lo stesso evento visto due volte occupa lo stesso
     * riquadro, e la prova ne ha uno suo accanto a quello vero.
     */
    fun idPerEvento(idEvento: String, prova: Boolean): Int {
        val ramo = if (prova) 1 else 0
        // Masking to the low 24 bits makes the hash non-negative, so ids run from 1000 to
        // 16,778,216, never reach ID_SORVEGLIANZA and cannot overflow. For a hash of 0x12345678
        // the mask leaves 3,430,008, so the real event gets 3,431,008 and its test 3,431,009.
        return BASE_ID_EVENTO + (idEvento.hashCode() and 0x00FF_FFFF) + ramo
    }

    /**
     * Scrive dove serve e poi mostra la notifica del segnale.
     *
     * @return lo [Decisione.Esito] del segnale, anche quando le notifiche sono spente.
     */
    fun mostra(contesto: Context, segnale: SegnaleEvento): Decisione.Esito {
        // Il catalogo e i canali prima di tutto.
        preparaCatalogo(contesto)
        Canali.crea(contesto)

        // Un evento vero che arriva mentre una prova gira la chiude: vince il vero.
        val provaInterrotta = !segnale.prova &&
            Simulazione.interrompiPerEventoVero()
        if (provaInterrotta) {
            avvisaChiusuraProva(contesto)
            togliTutteLeProve(contesto)
        }

        // Solo un evento vero aggiorna l'archivio.
        val esito = Decisione.perSegnale(contesto, segnale)
        // The archive is written before the enabled check, so it stays current even when
        // notifications are off.
        if (!segnale.prova) aggiornaArchivio(esito)

        // With notifications disabled nothing is posted, but callers still get the verdict.
        if (!NotificationManagerCompat.from(contesto).areNotificationsEnabled()) return esito

        val costruttore = NotificationCompat.Builder(contesto, esito.canale)
            .setSmallIcon(
                if (segnale.prova) R.drawable.ic_notifica_prova else R.drawable.ic_notifica
            )
            .setContentTitle(esito.titolo)
            .setContentText(if (segnale.prova) testoCatalogo("prova_corpo") else esito.corpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(testoLungo(esito)))
            .setContentIntent(apriTreGesti(contesto, esito))
            .setAutoCancel(true)
            // L'ora dell'evento, non quella del disegno.
            .setWhen(segnale.oraOrigineMs)
            .setShowWhen(true)
            // Visibile anche dal blocco schermo.
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSubText(if (segnale.prova) sottotitoloProva() else null)
            // Categoria e priorita' seguono se l'esito suona.
            .setCategory(
                if (esito.suona) {
                    NotificationCompat.CATEGORY_ALARM
                } else {
                    NotificationCompat.CATEGORY_EVENT
                }
            )
            .setPriority(
                if (esito.suona) NotificationCompat.PRIORITY_MAX
                else NotificationCompat.PRIORITY_DEFAULT
            )
            // Livello noto e basso: nessun suono.
            .also {
                // An unknown level keeps the channel sound, even if its number is low.
                if (esito.livello.eNoto() && esito.livello.n <= 1) it.setSilent(true)
            }

        // Schermo intero solo se l'esito lo chiede e il sistema lo concede.
        if (esito.schermoIntero && schermoInteroConcesso(contesto)) {
            // This builds the same request code and intent as the content intent, so it resolves
            // to the same PendingIntent.
            costruttore.setFullScreenIntent(apriTreGesti(contesto, esito), true)
        }

        // L'annullamento aggiorna la notifica senza farla risuonare.
        if (segnale.tipo == TipoSegnale.ANNULLAMENTO) costruttore.setOnlyAlertOnce(true)

        try {
            NotificationManagerCompat.from(contesto).notify(
                idPerEvento(segnale.id, segnale.prova),
                costruttore.build()
            )
        } catch (senzaPermesso: SecurityException) {
            // Permesso mancante: la notifica non si mostra.
        }
        return esito
    }

    /** Toglie la notifica di un evento. */
    fun togli(contesto: Context, idEvento: String, prova: Boolean) {
        NotificationManagerCompat.from(contesto)
            .cancel(idPerEvento(idEvento, prova))
    }

    /** Toglie tutte le notifiche del canale di prova. */
    fun togliTutteLeProve(contesto: Context) {
        val manager = contesto.applicationContext
            .getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return
        // Gli errori si ignorano: meglio togliere quel che si puo'.
        runCatching {
            // Only the notification id is used to cancel, and the tag is ignored. Notifications on
            // any other channel are left in place.
            manager.activeNotifications
                .filter { it.notification?.channelId == Canali.PROVA }
                .forEach { manager.cancel(it.id) }
        }
    }

    /**
     * Avvisa con un Toast, sul thread principale, che la prova e' stata chiusa da un
     * evento vero. Se il Toast fallisce, l'errore si ignora.
     */
    private fun avvisaChiusuraProva(contesto: Context) {
        val testo = testoCatalogo("prova_interrotta_da_vero")
        val app = contesto.applicationContext
        // A Toast needs a thread with a Looper, and mostra can run on a receiver or background
        // thread. The application context keeps no activity alive.
        Handler(Looper.getMainLooper()).post {
            runCatching { Toast.makeText(app, testo, Toast.LENGTH_LONG).show() }
        }
    }

    // ---- intenti -------------------------------------------------------------------

    /**
     * Il tocco: apre l'app sulla rotta "S2". Per una prova porta anche la bandiera di
     * simulazione e il sigillo.
     */
    private fun apriTreGesti(contesto: Context, esito: Decisione.Esito): PendingIntent {
        // The Intent has NEW_TASK because it can start from outside an activity. CLEAR_TOP with
        // SINGLE_TOP hands it to a running MainActivity instead of stacking a new one.
        val apri = Intent(contesto, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra(MainActivity.EXTRA_ROTTA, Rotte.S2_CHE_FACCIO_ADESSO)
            if (esito.segnale.prova) {
                putExtra(EXTRA_SIMULAZIONE, true)
                putExtra(EXTRA_SIGILLO, sigillo(contesto))
            }
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
        // Equal request codes share one PendingIntent, and FLAG_UPDATE_CURRENT rewrites its
        // extras, so a repeat of the same event refreshes the intent already on screen. Mutability
        // must be stated explicitly from Android 12.
        return PendingIntent.getActivity(
            contesto,
            codiceRichiesta(esito.segnale),
            apri,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Un codice diverso per vero e per prova. */
    private fun codiceRichiesta(segnale: SegnaleEvento): Int =
        idPerEvento(segnale.id, segnale.prova) or if (segnale.prova) 0x4000_0000 else 0

    /** Apre il foglio degli Avvisi. */
    fun apriAvvisi(contesto: Context, codice: Int): PendingIntent {
        val apri = Intent(contesto, AttivitaNotifiche::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        return PendingIntent.getActivity(
            contesto,
            codice,
            apri,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Dalla 34 lo schermo intero passa da un permesso speciale e va verificato; sotto
     * vale si'.
     */
    fun schermoInteroConcesso(contesto: Context): Boolean {
        // Below API 34 the full-screen intent needs no runtime check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        val manager = contesto
            .getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        @Suppress("NewApi")  // controllato sopra con SDK_INT
        return manager?.canUseFullScreenIntent() == true
    }

    // ---- testo -----------------------------------------------------------------------

    /** Il testo esteso della notifica, senza righe vuote. */
    private fun testoLungo(esito: Decisione.Esito): String =
        buildList {
            if (esito.segnale.prova) add(testoCatalogo("prova_corpo"))
            add(esito.corpo)
            addAll(esito.righe)
            if (esito.segnale.prova) {
                // The {canale} placeholder is replaced with the channel a real event would have
                // used.
                add(testoCatalogo("prova_canale_tecnico").replace("{canale}", esito.canaleSeVera))
            }
        }.filter { it.isNotBlank() }.joinToString("\n")

    private fun sottotitoloProva(): String =
        testoCatalogo("prova_sottotitolo")

    /**
     * Una voce del catalogo, con il suo percorso come segnaposto se manca o se il
     * catalogo fallisce.
     */
    private fun testoCatalogo(percorso: String): String =
        runCatching { CatalogoTesti.testo("notifiche.$percorso") }.getOrNull() ?: "notifiche.$percorso"

    // ---- archivio --------------------------------------------------------------------

    /**
     * Scrive l'esito nell'archivio locale se e' aperto: un annullamento toglie l'evento,
     * altrimenti l'evento sostituisce quello con lo stesso id. Poi salva il livello.
     * Se l'archivio non era aperto non si apre adesso.
     */
    private fun aggiornaArchivio(esito: Decisione.Esito) {
        // An archive that is not open is skipped, never opened here.
        if (!ArchivioLocale.eAperto()) return
        runCatching {
            if (esito.segnale.tipo == TipoSegnale.ANNULLAMENTO) {
                ArchivioLocale.rimuoviEvento(esito.segnale.id)
            } else {
                val evento = esito.segnale.aEvento()
                // An event with the same id is dropped and the new one is appended, so a repeated
                // event moves to the end of the list.
                val altri = ArchivioLocale.eventi().filterNot { it.id == evento.id }
                ArchivioLocale.salvaEventi(altri + evento)
            }
            // The level is saved for cancellations too.
            ArchivioLocale.salvaLivello(esito.livello)
        }
    }

    /** Carica il catalogo e poi apre l'archivio; gli errori si ignorano. */
    fun preparaCatalogo(contesto: Context) {
        // Each load has its own runCatching, so a catalog failure does not stop the archive from
        // opening.
        runCatching { CatalogoTesti.carica(contesto.applicationContext) }
        runCatching { ArchivioLocale.apri(contesto.applicationContext) }
    }
}
