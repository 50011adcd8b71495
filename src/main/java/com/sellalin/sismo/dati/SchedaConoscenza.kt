package com.sellalin.sismo.dati

/** Una scheda di conoscenza: titolo, testo, fonte e data. */
data class SchedaConoscenza(
    val id: String,
    val titolo: String,
    val testo: String,
    val fonte: String,
    val data: String,
)
