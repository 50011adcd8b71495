package com.sellalin.sismo.assistente

/**
 * Una domanda, il testo di partenza e, se c'è, l'id della scheda a cui si riferisce.
 */
data class RichiestaLinguaggio(
    val domanda: String,
    val testoDiPartenza: String,
    val schedaId: String?
)
