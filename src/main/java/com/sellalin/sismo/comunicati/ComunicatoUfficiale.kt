/*
 * One official notice with its source, text and link; a null scadeMs never counts as expired.
 */
package com.sellalin.sismo.comunicati

data class ComunicatoUfficiale(
    val id: String,
    val fonte: String,
    val titolo: String,
    val testo: String,
    val collegamento: String,
    val dataRiferimentoMs: Long?,
    val raccoltoMs: Long,
    val scadeMs: Long?,
)
