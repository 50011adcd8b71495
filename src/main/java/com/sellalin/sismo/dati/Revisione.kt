package com.sellalin.sismo.dati

/** Come un evento già visto è cambiato nel frattempo. */
enum class Revisione {
    /** Uguale a come lo ricordiamo. */
    INVARIATO,

    /** Cambiata la magnitudo. */
    MAGNITUDO_CAMBIATA,

    /** Cambiata la localizzazione. */
    RILOCALIZZATO,

    /** Passato da preliminare a rivisto. */
    PASSATO_A_REVISIONATO,

    /** Ritirato dall'elenco. */
    RITIRATO,
}
