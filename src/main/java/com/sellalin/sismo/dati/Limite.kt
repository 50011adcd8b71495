/*
 * Plain data class holding an id, a titolo and a testo, compared by value.
 */
package com.sellalin.sismo.dati

data class Limite(
    val id: String,
    val titolo: String,
    val testo: String
)
