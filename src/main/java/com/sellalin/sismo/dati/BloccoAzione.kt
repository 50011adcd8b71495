package com.sellalin.sismo.dati

/**
 * Una sezione operativa: gesti da fare e divieti.
 * `chiamare`, `nonSappiamo` e `schedaPerche` sono opzionali: compaiono solo dove servono.
 */
data class BloccoAzione(
    val titolo: String,
    val gesti: List<String>,
    val divieti: List<String>,
    val chiamare: String? = null,
    val nonSappiamo: String? = null,
    val schedaPerche: String? = null
)
