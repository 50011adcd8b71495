/*
 * One notice source with its key, an optional ente and an activation flag.
 */
package com.sellalin.sismo.comunicati

data class FonteComunicati(
    val chiave: String,
    val ente: String?,
    val attiva: Boolean,
    val motivo: String?,
)
