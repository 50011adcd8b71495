package com.sellalin.sismo.notifiche

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import com.sellalin.sismo.R
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dominio.LivelloLocale
import com.sellalin.sismo.dominio.eNoto

/**
 * I canali di notifica dell'app.
 *
 * Una volta creato un canale, Android non permette piu' all'app di cambiarne
 * suono, vibrazione e importanza: per cambiarli va cambiato l'id del canale.
 */
object Canali {

    /** Il prefisso dei canali degli avvisi: ogni livello ha il suo canale (`sismo_livello_4`). */
    const val PREFISSO_LIVELLO = "sismo_livello_"

    /** Il canale delle scosse di livello non noto. */
    const val IGNOTO = "sismo_effetto_non_noto"

    /** La sorveglianza: senza suono ne' vibrazione. */
    const val SORVEGLIANZA = "sismo_sorveglianza"

    /** Le comunicazioni dell'app: senza suono. */
    const val COMUNICAZIONI = "sismo_comunicazioni"

    /** Il canale delle prove. */
    const val PROVA = "sismo_prova_2"

    /** Il canale delle prove con l'id precedente, da rimuovere. */
    private const val PROVA_VECCHIO = "sismo_prova"

    /**
     * Real alert channels and app channels are kept in separate groups in the system settings.
     */
    private const val GRUPPO_SCOSSE = "sismo_gruppo_scosse"
    private const val GRUPPO_APPLICAZIONE = "sismo_gruppo_applicazione"

    /** La vibrazione delle prove: un solo ronzio lungo, diverso da quelle degli avvisi. */
    private val RONZIO_DI_PROVA = longArrayOf(0, 900)

    // Le vibrazioni degli avvisi: colpi corti, con un finale lungo per i livelli alti.
    private val DUE_COLPI = longArrayOf(0, 140, 120, 140)
    /**
     * Values alternate between pause and vibration in ms, starting with a zero-length pause, so
     * the first tap starts at once.
     */
    private val TRE_COLPI = longArrayOf(0, 140, 120, 140, 120, 140)

    /** Il livello 3: tre colpi e uno lungo. */
    private val TRE_COLPI_E_UNO_LUNGO = longArrayOf(0, 140, 120, 140, 120, 140, 360, 620)

    /** Il livello 4: tre colpi e due lunghi. */
    private val TRE_COLPI_E_DUE_LUNGHI = longArrayOf(0, 140, 120, 140, 120, 140, 360, 620, 220, 620)

    /** L'id del canale del livello indicato. */
    fun perLivello(n: Int): String = "$PREFISSO_LIVELLO$n"

    /** Il canale di un livello; quello dei livelli non noti se il livello non e' noto. */
    fun perLivello(livello: LivelloLocale): String =
        if (livello.eNoto()) perLivello(livello.n) else IGNOTO

    /** La vibrazione di un livello; null se il livello non vibra. */
    fun vibrazionePerLivello(n: Int): LongArray? = when (n) {
        // Levels outside 0..4 fall to the two-tap pattern, although only 0..4 get a channel. The
        // level 3 pattern lasts 1640 ms (0+140+120+140+120+140+360+620); level 4 adds 220+620 for
        // 2480 ms.
        0, 1 -> null                 // nessuna vibrazione
        2 -> TRE_COLPI
        3 -> TRE_COLPI_E_UNO_LUNGO
        4 -> TRE_COLPI_E_DUE_LUNGHI
        else -> DUE_COLPI
    }

    /**
     * Crea i gruppi e i canali: quelli delle scosse in un gruppo, quelli
     * dell'app in un altro. Chiamabile piu' volte: i canali gia' esistenti
     * non cambiano.
     */
    fun crea(contesto: Context) {
        // Without a notification manager, nothing is created and no error is raised.
        val gestore = gestore(contesto) ?: return
        gestore.createNotificationChannelGroup(
            NotificationChannelGroup(GRUPPO_SCOSSE, testo("canali.gruppo_scosse"))
        )
        gestore.createNotificationChannelGroup(
            NotificationChannelGroup(GRUPPO_APPLICAZIONE, testo("canali.gruppo_applicazione"))
        )
        // This range must stay the same as the one in tuttiDelleScosse, or the test check will
        // skip levels.
        for (n in 0..4) gestore.createNotificationChannel(canaleLivello(n))
        gestore.createNotificationChannel(canaleIgnoto())
        gestore.createNotificationChannel(canaleSorveglianza())
        gestore.createNotificationChannel(canaleComunicazioni())
        gestore.createNotificationChannel(canaleProva(contesto))
        // rimuove il canale delle prove con l'id precedente
        runCatching { gestore.deleteNotificationChannel(PROVA_VECCHIO) }
    }

    /**
     * Il canale di un livello. Importanza alta se il livello ha un suono,
     * bassa altrimenti; dal livello 3 in su il suono e' quello della sveglia
     * e il canale scavalca il «non disturbare».
     */
    private fun canaleLivello(n: Int): NotificationChannel {
        // If the catalogue throws, the level is still created, but without sound, with low
        // importance and with an empty name part.
        val descrizione = runCatching { CatalogoTesti.livello(n) }.getOrNull()
        val suono = descrizione?.suono ?: false
        // dal 3 in su: suono da sveglia e «non disturbare» scavalcato
        val sveglia = n >= 3
        val importanza = if (suono) NotificationManager.IMPORTANCE_HIGH
        else NotificationManager.IMPORTANCE_LOW

        // The placeholders {n} and {nome} are filled here. If the text is missing, the key comes
        // back unchanged and neither replace has any effect.
        return NotificationChannel(
            perLivello(n),
            testo("canali.nome_livello").replace("{n}", n.toString())
                .replace("{nome}", descrizione?.nome ?: ""),
            importanza,
        ).apply {
            description = descrizione?.significato ?: ""
            group = GRUPPO_SCOSSE
            val modelloVibrazione = vibrazionePerLivello(n)
            if (modelloVibrazione != null) {
                enableVibration(true)
                vibrationPattern = modelloVibrazione
            } else {
                enableVibration(false)
            }
            if (suono) {
                // If the system has no default sound, the Uri is null and the channel is created
                // without sound.
                setSound(
                    if (sveglia) suonoSveglia() else suonoNotifica(),
                    if (sveglia) attributiSveglia() else attributiNotifica(),
                )
                setBypassDnd(sveglia)
            } else {
                setSound(null, null)
                setBypassDnd(false)
            }
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // The badge is shown only on levels that have a sound.
            setShowBadge(suono)
        }
    }

    /** Il canale delle scosse di livello non noto: importanza alta, suono di notifica. */
    private fun canaleIgnoto(): NotificationChannel =
        NotificationChannel(
            IGNOTO,
            testo("canali.ignoto_nome"),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = testo("canali.ignoto_descrizione")
            group = GRUPPO_SCOSSE
            enableVibration(true)
            vibrationPattern = DUE_COLPI
            setSound(suonoNotifica(), attributiNotifica())
            setBypassDnd(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

    /**
     * Le comunicazioni dell'app: importanza normale, senza suono, contenuto
     * nascosto sullo schermo di blocco.
     */
    private fun canaleComunicazioni(): NotificationChannel =
        NotificationChannel(
            COMUNICAZIONI,
            testo("canali.comunicazioni_nome"),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = testo("canali.comunicazioni_descrizione")
            group = GRUPPO_APPLICAZIONE
            // No pattern is set here, so the channel vibrates with the system default.
            enableVibration(true)
            setSound(null, null)
            setBypassDnd(false)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }

    /** La sorveglianza: importanza bassa, senza suono ne' vibrazione. */
    private fun canaleSorveglianza(): NotificationChannel =
        NotificationChannel(
            SORVEGLIANZA,
            testo("canali.sorveglianza_nome"),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = testo("canali.sorveglianza_descrizione")
            group = GRUPPO_APPLICAZIONE
            enableVibration(false)
            setSound(null, null)
            setShowBadge(false)
        }

    /**
     * Il canale delle prove: importanza normale, con suono e vibrazione propri,
     * diversi da quelli degli avvisi veri, e senza scavalcare il «non disturbare».
     */
    private fun canaleProva(contesto: Context): NotificationChannel =
        NotificationChannel(
            PROVA,
            testo("canali.prova_nome"),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = testo("canali.prova_descrizione")
            group = GRUPPO_APPLICAZIONE
            enableVibration(true)
            vibrationPattern = RONZIO_DI_PROVA
            setSound(suonoDiProva(contesto), attributiDiProva())
            setBypassDnd(false)
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

    /** Il suono della prova, dalla cartella `res/raw` dell'app. */
    fun suonoDiProva(contesto: Context): Uri =
        Uri.parse(
            "android.resource://${contesto.packageName}/${R.raw.prova_due_note}"
        )

    /**
     * Assistance usage keeps the test sound apart from the alarm and notification usages of real
     * alerts.
     */
    private fun attributiDiProva(): AudioAttributes =
        AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .build()

    /**
     * I motivi per cui il canale delle prove non si distingue da quelli degli
     * avvisi veri: vuota se la prova e' distinguibile.
     */
    fun differenzeMancantiDellaProva(contesto: Context): List<String> {
        // A missing test channel, or no real channels at all, is reported alone, because no
        // comparison can be made.
        val prova = canale(contesto, PROVA)
            ?: return listOf("il canale delle prove non esiste")
        // Real channels not yet created are dropped, so the test channel is compared only against
        // the ones present.
        val veri = tuttiDelleScosse().mapNotNull { canale(contesto, it) }
        if (veri.isEmpty()) return listOf("i canali degli avvisi veri non esistono")
        val differenze = mutableListOf<String>()
        // Uri equality compares the full string. A real channel with no sound also matches a test
        // channel whose sound is null.
        if (veri.any { it.sound == prova.sound })
            differenze += "il suono delle prove e' identico a quello di un canale vero"
        // LongArray equality compares references, so the patterns are turned into lists to compare
        // their values. Two channels without a pattern also count as identical, since both sides
        // are null.
        if (veri.any { it.vibrationPattern?.toList() == prova.vibrationPattern?.toList() })
            differenze += "la vibrazione delle prove e' identica a quella di un canale vero"
        if (prova.canBypassDnd())
            differenze += "il canale delle prove scavalca il non disturbare"
        return differenze
    }

    // ─── Interrogazioni ───

    /** Il canale con l'id indicato; null se non esiste o manca il gestore. */
    fun canale(contesto: Context, id: String): NotificationChannel? =
        gestore(contesto)?.getNotificationChannel(id)

    /** Il canale del livello 4 scavalca il «non disturbare»? */
    fun scavalcaNonDisturbare(contesto: Context): Boolean =
        canale(contesto, perLivello(4))?.canBypassDnd() == true

    /** Un canale che esiste ma ha importanza zero: l'utente l'ha spento.
     *  Falso se il canale non esiste. */
    fun spento(contesto: Context, id: String): Boolean =
        canale(contesto, id)?.importance == NotificationManager.IMPORTANCE_NONE

    /** Tutti i canali delle scosse. */
    fun tuttiDelleScosse(): List<String> =
        (0..4).map(::perLivello) + IGNOTO

    /**
     * The safe cast gives null instead of throwing when the service is not a NotificationManager.
     */
    private fun gestore(contesto: Context): NotificationManager? =
        contesto.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    /** Il suono forte: la sveglia, e se per caso non c'e' quello della notifica. */
    private fun suonoSveglia(): Uri? =
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    private fun suonoNotifica(): Uri? =
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    private fun attributiSveglia(): AudioAttributes =
        AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build()

    private fun attributiNotifica(): AudioAttributes =
        AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

    /** Le stringhe di questo pacchetto (`notifiche.*`); la chiave stessa se manca. */
    private fun testo(percorso: String): String =
        runCatching { CatalogoTesti.testo("notifiche.$percorso") }.getOrNull() ?: "notifiche.$percorso"
}
