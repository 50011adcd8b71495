package com.sellalin.sismo.gestore

/**
 * Dove si trova il servizio delle comunicazioni del Gestore.
 *
 * Finché [INDIRIZZO_SERVIZIO] resta vuoto il servizio è considerato non configurato.
 */
object ConfigurazioneGestore {

    /** VUOTO = servizio non ancora scelto. La proprietà di sistema `sismo.gestore`, se data, lo sostituisce. */
    val INDIRIZZO_SERVIZIO: String get() = System.getProperty("sismo.gestore") ?: ""

    /**
     * Both timeouts are in milliseconds.
     */
    const val TIMEOUT_CONNESSIONE_MS = 8_000
    const val TIMEOUT_LETTURA_MS = 12_000

    /** Quanti messaggi al massimo leggere dal servizio. */
    const val LIMITE_LETTURA = 100

    /**
     * A blank address counts as unconfigured, so a whitespace-only address is rejected.
     */
    fun servizioConfigurato(): Boolean = INDIRIZZO_SERVIZIO.isNotBlank()
}
