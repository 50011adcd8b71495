/*
 * Sealed outcome of a shaking lookup: either Misurato, with intensitaMcs, its scalaOriginale and a
 * read time, or Errore, which reuses the ErroreIngv type that EsitoIngv also uses.
 */
package com.sellalin.sismo.dati

import com.sellalin.sismo.dominio.DettaglioMappaScuotimento

sealed class EsitoScuotimento {
    data class Misurato(
        val eventId: String,
        val intensitaMcs: Double,
        val scalaOriginale: String,
        val dettaglio: DettaglioMappaScuotimento,
        val lettoMs: Long
    ) : EsitoScuotimento()
    data class Errore(val tipo: ErroreIngv, val dettaglio: String) : EsitoScuotimento()
}
