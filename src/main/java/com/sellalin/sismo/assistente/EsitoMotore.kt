package com.sellalin.sismo.assistente

/** Esito della riformulazione.
 *  Se il motore non può lavorare, il caso è [NonDisponibile] con il motivo. */
sealed class EsitoMotore {
    /**
     * schedaId may be null, so callers must accept a rewrite without one.
     */
    data class Riformulato(val testo: String, val schedaId: String?) : EsitoMotore()
    data class NonDisponibile(val motivo: String) : EsitoMotore()
}
