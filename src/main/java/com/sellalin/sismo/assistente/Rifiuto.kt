package com.sellalin.sismo.assistente

/**
 * [chiave] dice che tipo di confine si è attraversato. [espressioneVista] è
 * l'espressione del catalogo che è stata trovata nel testo.
 */
data class Rifiuto(
    val chiave: String,
    val espressioneVista: String
)
