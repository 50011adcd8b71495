package com.sellalin.sismo.iscrizione

/** Dove ci siamo lasciati col server dell'iscrizione. */
enum class StatoIscrizione {
    /** Nessuna iscrizione ricordata (o stato non riconosciuto). */
    MAI_ISCRITTO,

    /** Il server ha registrato l'adesione. */
    REGISTRATO,

    /** Il consenso non è stato recapitato. */
    CONSENSO_NON_RECAPITATO,

    /** Iscrizione cancellata; l'id casuale e il segreto restano. */
    CANCELLATO,
}
