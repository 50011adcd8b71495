package com.sellalin.sismo.assistente

/**
 * Esito di un singolo caso di prova.
 */
data class EsitoProva(
    val gruppo: String,
    val ingresso: String,
    val atteso: String,
    val ottenuto: String,
    val passata: Boolean,
)
