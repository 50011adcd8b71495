package com.sellalin.sismo.dati

/**
 * Com'è la posizione restituita, rispetto a adesso.
 */
enum class StatoPosizione {
    /** Aggancio entro la soglia di freschezza. */
    FRESCA,
    /** Aggancio più vecchio della soglia, o posizione ripresa dall'archivio. */
    ULTIMA_NOTA,
    /** Serve il permesso di posizione. */
    PERMESSO_NEGATO,
    /** Il servizio di posizione non è disponibile. */
    SERVIZI_SPENTI,
    /** Nessun aggancio in nessun fornitore e nessuna posizione salvata. */
    NESSUNA_POSIZIONE_NOTA
}
