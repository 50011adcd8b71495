/*
 * One Gestore message; only title, sender and recipient may be null.
 */
package com.sellalin.sismo.gestore

data class ComunicazioneGestore(
    val id: String,
    val titolo: String?,
    val testo: String,
    val mittente: String?,
    val destinatoA: String?,
    val inviatoMs: Long,
)
