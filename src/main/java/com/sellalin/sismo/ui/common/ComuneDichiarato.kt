/*
 * Keeps one declared municipality name and the time it was declared in a private preferences file.
 * segna writes both keys in a single edit and cancella removes both, so comune and quandoMs are
 * read as a pair.
 */
package com.sellalin.sismo.ui.common

import android.content.Context

/**
 * Il comune dichiarato dall'utente, con l'istante della dichiarazione, conservato nelle
 * SharedPreferences.
 */
object ComuneDichiarato {
    private const val ARCHIVIO = "sismo_posizione"
    private const val K_COMUNE = "comune_dichiarato"
    private const val K_QUANDO = "dichiarato_ms"

    /**
     * Returns null until segna has run, and again after cancella.
     */
    fun comune(contesto: Context): String? =
        contesto.getSharedPreferences(ARCHIVIO, Context.MODE_PRIVATE).getString(K_COMUNE, null)

    /**
     * Returns 0 when nothing is stored, which callers can treat as never declared.
     */
    fun quandoMs(contesto: Context): Long =
        contesto.getSharedPreferences(ARCHIVIO, Context.MODE_PRIVATE).getLong(K_QUANDO, 0L)

    fun segna(contesto: Context, comune: String) {
        contesto.getSharedPreferences(ARCHIVIO, Context.MODE_PRIVATE).edit()
            .putString(K_COMUNE, comune)
            .putLong(K_QUANDO, System.currentTimeMillis())
            .apply()
    }

    fun cancella(contesto: Context) {
        contesto.getSharedPreferences(ARCHIVIO, Context.MODE_PRIVATE).edit()
            .remove(K_COMUNE)
            .remove(K_QUANDO)
            .apply()
    }
}
