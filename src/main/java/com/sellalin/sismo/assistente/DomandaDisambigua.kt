package com.sellalin.sismo.assistente

/** Una domanda di chiarimento, con la rotta per il sì e quella per il no. */
data class DomandaDisambigua(
    val domanda: String,
    val rottaSi: String,
    val rottaNo: String
)
