package com.sellalin.sismo.dati

/** Una domanda con le sue risposte. */
data class DomandaLivelloB(
    val id: String,
    val domanda: String,
    val risposte: List<RispostaLivelloB>
)
