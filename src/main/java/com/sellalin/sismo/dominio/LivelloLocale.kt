package com.sellalin.sismo.dominio

/** Il livello locale calcolato, con nome e spiegazione per l'utente. */
data class LivelloLocale(
    val n: Int,
    val nome: String,
    val qualita: QualitaFonte,
    val spiegazione: String,
    val calcolatoMs: Long,
    val salito: Boolean = false,
    val trattenutoDaIsteresi: Boolean = false
)
