package com.sellalin.sismo.dati

/**
 * Dove sta il servizio che elabora lo scuotimento.
 *
 * INDIRIZZO_SERVIZIO vuoto = servizio non installato.
 */
object ConfigurazioneScuotimento {

    /**
     * Base dell'indirizzo del servizio. Vuota = servizio non installato.
     */
    const val INDIRIZZO_SERVIZIO: String = ""

    /** Tempi di attesa del servizio, in millisecondi. */
    const val TIMEOUT_CONNESSIONE_MS = 8_000
    const val TIMEOUT_LETTURA_MS = 12_000

    /**
     * An address of only spaces also counts as not installed.
     */
    fun servizioConfigurato(): Boolean = INDIRIZZO_SERVIZIO.isNotBlank()
}
