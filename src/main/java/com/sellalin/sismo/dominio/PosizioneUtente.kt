package com.sellalin.sismo.dominio

/**
 * Posizione dell'utente: coordinate, nomi opzionali di comune e regione, istante di
 * rilevamento ([rilevataMs]) e se si tratta dell'ultima posizione nota ([eUltimaNota]).
 */
data class PosizioneUtente(
    val latitudine: Double,
    val longitudine: Double,
    val comune: String? = null,
    val regione: String? = null,
    val rilevataMs: Long,
    val eUltimaNota: Boolean = false,
)
