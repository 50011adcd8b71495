package com.sellalin.sismo.ui.common

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Questo file apre le porte al mondo esterno: preparare una chiamata, un
 * messaggio di ’’sto bene’’ oppure un link.
 *
 * L’app non compone mai telefonate e non invia mai un messaggio da sola. Si
 * limita a predisporre tutto e a lasciare a chi ha aperto l’app l’ultimo
 * tocco.
 */
object Azioni {

    /**
     * Apre il compositore telefonico con il numero già inserito.
     * Ritorna false se non c’è nessuna app telefonica installata, caso che
     * non deve far crollare l’app.
     */
    fun preparaChiamata(contesto: Context, numero: String): Boolean {
        // The number goes into the tel: URI as given. ACTION_DIAL only fills in the dialer and
        // never places the call.
        val intento = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$numero"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return avvia(contesto, intento)
    }

    /**
     * Apre l’app dei messaggi con il testo già scritto.
     * Di nuovo si predispone e basta: il tocco di invio lo fa la persona.
     */
    fun preparaMessaggio(contesto: Context, testo: String): Boolean {
        val intento = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
            .putExtra("sms_body", testo)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return avvia(contesto, intento)
    }

    /** Apre un link nel browser. */
    fun apriUrl(contesto: Context, url: String): Boolean {
        val intento = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return avvia(contesto, intento)
    }

    /**
     * Callers may pass any Context, so every intent carries the new-task flag, which startActivity
     * needs when the context is not an Activity.
     */
    private fun avvia(contesto: Context, intento: Intent): Boolean =
        try {
            contesto.startActivity(intento)
            true
        } catch (e: ActivityNotFoundException) {
            // Only a missing handler app turns into false. Any other exception still propagates.
            false
        }

    /** Il testo pronto da inviare con il tasto ”sto bene”, con l’orario di adesso. */
    fun testoStoBene(oraMs: Long = System.currentTimeMillis()): String {
        // Uses the 24-hour format in the device time zone, for example 14:05. Every {ora} in the
        // template is replaced.
        val ora = SimpleDateFormat("HH:mm", Locale.ITALY).format(Date(oraMs))
        return t("sto_bene.modello_messaggio").replace("{ora}", ora)
    }
}
