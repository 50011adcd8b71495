/*
 * Immutable value pairing an answer's id and text with an integer weight.
 */
package com.sellalin.sismo.dati

/**
 * Equality, hashing and copy compare all three fields.
 */
data class RispostaLivelloB(
    val id: String, val testo: String,
    val peso: Int,
)
