package com.sellalin.sismo.notifiche

import android.content.Context

/**
 * Il ripiego del messaggio push: il segnale di una scossa del servizio partizionatore,
 * letto con [SegnaleEvento.daJson] e mostrato con [Notificatore.mostra], che archivia
 * l'evento vero e il suo livello e chiude una prova in corso.
 */
object InnestoPush {

    /** Mostra il segnale; falso se il contenuto non e' un segnale leggibile. */
    fun consegna(contesto: Context, segnale: String): Boolean {
        val letto = SegnaleEvento.daJson(segnale, prova = false) ?: return false
        Notificatore.mostra(contesto, letto)
        return true
    }
}
