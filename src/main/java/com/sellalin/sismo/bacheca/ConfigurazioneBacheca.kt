/*
 * Gathers the board service settings: the service address, connection and read timeouts in
 * milliseconds, an hours value, and per-field character limits.
 */
package com.sellalin.sismo.bacheca

internal object ConfigurazioneBacheca {

    /** La proprietà di sistema `sismo.bacheca`, se data, sostituisce l'indirizzo predefinito. */
    val INDIRIZZO_SERVIZIO: String get() = System.getProperty("sismo.bacheca") ?: "https://bacheca.example"

    const val TIMEOUT_CONNESSIONE_MS = 8_000

    const val TIMEOUT_LETTURA_MS = 12_000

    const val ORE_DI_VITA_PROVA_LOCALE: Int = 72

    const val NOME_MASSIMO_CARATTERI: Int = 80

    const val COMUNE_MASSIMO_CARATTERI: Int = 60

    const val TESTO_MASSIMO_CARATTERI: Int = 300

    const val LEGAME_MASSIMO_CARATTERI: Int = 60

    const val ZONA_MASSIMA_CARATTERI: Int = 120

    const val RECAPITO_MASSIMO_CARATTERI: Int = 120

    /**
     * The address getter runs on every access, so this reflects the system property at call time.
     */
    fun servizioConfigurato(): Boolean = INDIRIZZO_SERVIZIO.isNotBlank()
}
