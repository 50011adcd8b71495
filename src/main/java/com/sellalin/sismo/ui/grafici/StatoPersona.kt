package com.sellalin.sismo.ui.grafici

/** Riga con nome e stato di una persona. */
data class StatoPersona(
    val nome: String,
    val stato: StatoContatto,
    /** Ora dell'azione; null se assente. */
    val ora: Long? = null,
)
