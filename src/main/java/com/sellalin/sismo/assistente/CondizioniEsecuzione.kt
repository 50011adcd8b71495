package com.sellalin.sismo.assistente

/** Stato del dispositivo e della fase dell'evento al momento dell'esecuzione. */
data class CondizioniEsecuzione(
    val batteriaPercento: Int,
    val inCarica: Boolean,
    val faseAcuta: Boolean,
    val msDallEvento: Long?
)
