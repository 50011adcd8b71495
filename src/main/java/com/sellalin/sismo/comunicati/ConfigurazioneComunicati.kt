package com.sellalin.sismo.comunicati

object ConfigurazioneComunicati {
    /** Vuoto = servizio non configurato. La proprietà di sistema `sismo.comunicati`, se data, lo sostituisce. */
    val INDIRIZZO_SERVIZIO: String get() = System.getProperty("sismo.comunicati") ?: ""
    const val TIMEOUT_CONNESSIONE_MS = 8000
    const val TIMEOUT_LETTURA_MS = 12000
    const val LIMITE_LETTURA = 200

    /**
     * A blank or whitespace-only address counts as not configured.
     */
    fun servizioConfigurato(): Boolean = INDIRIZZO_SERVIZIO.isNotBlank()
}
