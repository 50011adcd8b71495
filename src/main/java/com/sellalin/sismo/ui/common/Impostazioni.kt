package com.sellalin.sismo.ui.common

import android.content.Context
import android.content.SharedPreferences

/** Preferenze dell'app: quali spiegazioni l'utente ha già visto. */
object Impostazioni {
    private const val ARCHIVIO = "sismo_impostazioni"
    private const val NOTIFICHE_SPIEGATE = "notifiche_spiegate_v1"
    private const val POSIZIONE_SPIEGATA = "posizione_spiegata"
    private const val ONESTA_LETTA = "onesta_letta_v1"

    /**
     * Goes through applicationContext, so any Context reads and writes the same file.
     */
    private fun archivio(contesto: Context): SharedPreferences =
        contesto.applicationContext.getSharedPreferences(ARCHIVIO, Context.MODE_PRIVATE)

    /**
     * Every flag reads false until its segna call, so each explanation shows at least once.
     */
    fun onestaLetta(contesto: Context): Boolean =
        archivio(contesto).getBoolean(ONESTA_LETTA, false)

    fun segnaOnestaLetta(contesto: Context) {
        // Nothing here sets a flag back to false. Renaming a key string makes it read as unset
        // again.
        archivio(contesto).edit().putBoolean(ONESTA_LETTA, true).apply()
    }

    /** Se la spiegazione del permesso notifiche è già stata mostrata. */
    fun notificheGiaSpiegate(contesto: Context): Boolean =
        archivio(contesto).getBoolean(NOTIFICHE_SPIEGATE, false)

    fun segnaNotificheSpiegate(contesto: Context) {
        archivio(contesto).edit().putBoolean(NOTIFICHE_SPIEGATE, true).apply()
    }

    /** Se la spiegazione del permesso di posizione è già stata mostrata. */
    fun posizioneGiaSpiegata(contesto: Context): Boolean =
        archivio(contesto).getBoolean(POSIZIONE_SPIEGATA, false)

    fun segnaPosizioneSpiegata(contesto: Context) {
        archivio(contesto).edit().putBoolean(POSIZIONE_SPIEGATA, true).apply()
    }
}
