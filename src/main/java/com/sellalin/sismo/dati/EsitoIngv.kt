/*
 * Sealed outcome of an Ingv read, so an exhaustive `when` over it must cover all four cases.
 */
package com.sellalin.sismo.dati

import com.sellalin.sismo.dominio.EventoSismico

sealed class EsitoIngv {
    data class Eventi(
        val eventi: List<EventoSismico>,
        val lettoMs: Long
    ) : EsitoIngv()

    data class NessunEvento(val lettoMs: Long) : EsitoIngv()
    data class Ritirato(val id: String, val lettoMs: Long) : EsitoIngv()
    /**
     * Unlike the other three cases, this one carries no lettoMs read time, and codiceHttp defaults
     * to null.
     */
    data class Errore(
        val tipo: ErroreIngv,
        val dettaglio: String,
        val codiceHttp: Int? = null
    ) : EsitoIngv()
}
