package com.sellalin.sismo.assistente

/** Una domanda già pronta all'uso, con l'azione (route) già associata. */
data class DomandaPronta(val id: String, val testo: String, val azione: String)
