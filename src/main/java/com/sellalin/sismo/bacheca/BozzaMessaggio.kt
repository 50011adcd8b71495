/*
 * Holds a draft post; corsia, comune, nome and recapito are required, the rest default empty.
 */
package com.sellalin.sismo.bacheca

data class BozzaMessaggio(
    val corsia: Corsia,
    val comune: String,
    val nome: String,
    val recapito: String,
    val testo: String = "",
    val nomeCercato: String = "",
    val legame: String = "",
    val zona: String = "",
    val contattoPubblico: String = "",
)
