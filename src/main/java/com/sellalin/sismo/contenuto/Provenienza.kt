package com.sellalin.sismo.contenuto

/**
 * Provenienza di un dato: fonte, licenza e indirizzo della fonte dove
 * esistono, orario del dato e orario della lettura.
 */
data class Provenienza(
    val fonte: String,
    val licenza: String? = null,
    val urlFonte: String? = null,
    val oraDelDatoMs: Long? = null,   // quando e' stato misurato o emesso, se lo sappiamo
    val oraDellaLetturaMs: Long? = null
)
