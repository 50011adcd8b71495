package com.sellalin.sismo.ui.common

/**
 * Stato del pannello "avvisi recenti".
 *
 * [aperti] indica se il pannello è aperto; [revisione] è un contatore di
 * revisione dello stato; [contatore] è il conteggio di riepilogo degli avvisi.
 */
data class StatoAvvisi(
    val aperti: Boolean = true,
    val revisione: Int = 0,
    val contatore: ContatoreAvvisi = ContatoreAvvisi(),
)
