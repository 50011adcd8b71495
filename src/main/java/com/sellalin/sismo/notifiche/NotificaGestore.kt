package com.sellalin.sismo.notifiche

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.sellalin.sismo.MainActivity
import com.sellalin.sismo.R
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.gestore.ClienteGestore
import com.sellalin.sismo.gestore.ComunicazioneGestore
import com.sellalin.sismo.gestore.MemoriaGestore
import com.sellalin.sismo.nav.Rotte
import org.json.JSONObject

/**
 * Le comunicazioni del gestore che arrivano per push: lette come
 * [ClienteGestore.daJson] (`tipo` "comunicazioneGestore"), aggiunte alla copia di
 * [MemoriaGestore] e mostrate sul canale [Canali.COMUNICAZIONI].
 */
object NotificaGestore {

    /** Base degli id di queste notifiche, sopra quelli degli eventi. */
    private const val BASE_ID = 20_000_000

    /**
     * Consegna una comunicazione del gestore.
     *
     * @return falso se il contenuto non e' una comunicazione del gestore.
     */
    fun consegna(contesto: Context, segnale: String): Boolean {
        val oggetto = runCatching { JSONObject(segnale) }.getOrNull() ?: return false
        val comunicazione = ClienteGestore.daJson(oggetto) ?: return false
        Notificatore.preparaCatalogo(contesto)
        Canali.crea(contesto)
        conserva(contesto, comunicazione)
        mostra(contesto, comunicazione)
        return true
    }

    /**
     * Mette la comunicazione in testa alla copia salvata, al posto di una con lo stesso id.
     * La copia tiene l'ora del suo ultimo scaricamento; senza copia vale adesso.
     */
    private fun conserva(contesto: Context, comunicazione: ComunicazioneGestore) {
        val memoria = MemoriaGestore.ottieni(contesto)
        val copia = memoria.leggiCopia()
        val altri = copia?.messaggi.orEmpty().filterNot { it.id == comunicazione.id }
        memoria.salvaCopia(
            listOf(comunicazione) + altri,
            copia?.scaricataMs ?: System.currentTimeMillis(),
        )
    }

    private fun mostra(contesto: Context, comunicazione: ComunicazioneGestore) {
        if (!NotificationManagerCompat.from(contesto).areNotificationsEnabled()) return
        val id = BASE_ID + (comunicazione.id.hashCode() and 0x00FF_FFFF)
        // Il tocco apre le comunicazioni del gestore.
        val apri = Intent(contesto, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra(MainActivity.EXTRA_ROTTA, Rotte.COMUNICAZIONI_GESTORE)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
        val tocco = PendingIntent.getActivity(
            contesto, id, apri,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notifica = NotificationCompat.Builder(contesto, Canali.COMUNICAZIONI)
            .setSmallIcon(R.drawable.ic_notifica)
            .setContentTitle(comunicazione.titolo ?: testo("comunicazione_titolo"))
            .setContentText(comunicazione.testo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(comunicazione.testo))
            .setSubText(comunicazione.mittente)
            .setWhen(comunicazione.inviatoMs)
            .setShowWhen(true)
            .setContentIntent(tocco)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()
        try {
            NotificationManagerCompat.from(contesto).notify(id, notifica)
        } catch (senzaPermesso: SecurityException) {
            // Permesso mancante: la notifica non si mostra.
        }
    }

    /** Le stringhe `notifiche.*`; la chiave stessa se manca. */
    private fun testo(percorso: String): String =
        runCatching { CatalogoTesti.testo("notifiche.$percorso") }.getOrNull() ?: "notifiche.$percorso"
}
