package com.sellalin.sismo.assistente

/** Campi minimi di una scheda: id, titolo e testo. */
data class SchedaLeggera(
    val id: String,
    val titolo: String,
    val testo: String
)
