package com.sellalin.sismo.dominio

/**
 * Stato della rete e dell'aggiornamento dei dati.
 */
data class StatoDati(
    val ultimoAggiornamentoMs: Long? = null,
    val reteDisponibile: Boolean = false,
    val errore: String? = null,
    /** Istante epoch in millisecondi in cui la rete è caduta, o null. */
    val reteCadutaMs: Long? = null,
)
