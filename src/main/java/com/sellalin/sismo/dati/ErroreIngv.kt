package com.sellalin.sismo.dati

/**
 * Ragioni per cui la chiamata all'Ingv può non andare a buon fine.
 */
enum class ErroreIngv {
    /** Il telefono non ha una rete. */
    RETE_ASSENTE,

    /** Non è tornato nulla nei tempi previsti. */
    TEMPO_SCADUTO,

    /** Il servizio ha rifiutato la chiamata. */
    RICHIESTA_RIFIUTATA,

    /** Il servizio non è disponibile. */
    SERVIZIO_NON_DISPONIBILE,

    /** Il servizio ha risposto, ma la risposta non è leggibile. */
    RISPOSTA_ILLEGGIBILE,

    NON_COSTRUITO,

    /**
     * Il servizio di scuotimento non è configurato (INDIRIZZO_SERVIZIO vuoto in
     * `ConfigurazioneScuotimento`).
     */
    NON_CONFIGURATO,

    /** Il servizio non è riuscito a calcolare la mappa dei contorni. */
    MAPPA_NON_CALCOLATA,

    /** Il punto scelto è fuori dai contorni. */
    PUNTO_FUORI_CONTORNI
}
