package com.sellalin.sismo.dati

/**
 * Descrizione di un livello: numero, nome, significato e se prevede un suono.
 */
data class DescrizioneLivello(
    val n: Int,
    val nome: String,
    val significato: String,
    val suono: Boolean
)
