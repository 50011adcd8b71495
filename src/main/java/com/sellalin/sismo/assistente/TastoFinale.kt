package com.sellalin.sismo.assistente

/** Tasto con il testo da mostrare e la rotta verso cui portare. */
data class TastoFinale(val testo: String, val rotta: String)
