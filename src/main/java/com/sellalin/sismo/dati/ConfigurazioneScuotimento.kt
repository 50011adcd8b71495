package com.sellalin.sismo.dati

/**
 * Dove sta il servizio che elabora lo scuotimento.
 *
 * INDIRIZZO_SERVIZIO vuoto = servizio non installato.
 */
object ConfigurazioneScuotimento {

    /**
     * Base dell'indirizzo del servizio. Vuota = servizio non installato.
     * La proprietà di sistema `sismo.scuotimento` la sposta altrove.
     */
    val INDIRIZZO_SERVIZIO: String
        get() = System.getProperty("sismo.scuotimento", "")

    /** Tempi di attesa del servizio, in millisecondi. */
    const val TIMEOUT_CONNESSIONE_MS = 8_000
    const val TIMEOUT_LETTURA_MS = 12_000

    /**
     * An address of only spaces also counts as not installed.
     */
    fun servizioConfigurato(): Boolean = INDIRIZZO_SERVIZIO.isNotBlank()
}
