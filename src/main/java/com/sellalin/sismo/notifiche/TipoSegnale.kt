package com.sellalin.sismo.notifiche

/**
 * Che cosa ha spedito il servizio partizionatore per l'evento.
 */
enum class TipoSegnale {
    /** Un evento nuovo. */
    NUOVO,

    /** Dati nuovi per un evento gia' segnalato. */
    AGGIORNAMENTO,

    /** L'evento e' annullato. */
    ANNULLAMENTO,
}
