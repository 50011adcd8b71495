package com.sellalin.sismo.bacheca

/** Esito di una pubblicazione. */
sealed class EsitoPubblicazione {

    /** Messaggio accettato e messo in coda. */
    data class InCoda(
        val id: String,
        val chiaveAutore: String,
        val testoInCoda: String
    ) : EsitoPubblicazione()

    /** Pubblicazione rifiutata. */
    data class Rifiutata(val errore: String) : EsitoPubblicazione()
}
