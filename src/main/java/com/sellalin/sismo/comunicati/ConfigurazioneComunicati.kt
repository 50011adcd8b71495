package com.sellalin.sismo.comunicati

object ConfigurazioneComunicati {
    const val INDIRIZZO_SERVIZIO = ""
    const val TIMEOUT_CONNESSIONE_MS = 8000
    const val TIMEOUT_LETTURA_MS = 12000
    const val LIMITE_LETTURA = 200

    /**
     * A blank or whitespace-only address counts as not configured.
     */
    fun servizioConfigurato(): Boolean = INDIRIZZO_SERVIZIO.isNotBlank()
}
