package com.sellalin.sismo.assistente

/** Soglie fisse di partenza. */
object SogliePartenza {
    /** Tetto di elaborazione: 3 secondi. */
    const val TETTO_ELABORAZIONE_MS = 3_000L

    /** Silenzio dopo un evento: 60 secondi. */
    const val SILENZIO_DOPO_EVENTO_MS = 60_000L

    /** Carica minima della batteria, in percento. */
    const val BATTERIA_MINIMA_PERCENTO = 20
}
