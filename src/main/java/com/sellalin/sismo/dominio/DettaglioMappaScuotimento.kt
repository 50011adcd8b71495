package com.sellalin.sismo.dominio

/**
 * Versione e data di calcolo della mappa di scuotimento, e se contiene almeno un valore.
 * Null = non noto.
 */
data class DettaglioMappaScuotimento(
    val versione: Int?,
    val dataCalcoloMs: Long?,
    val almenoValore: Boolean = false
)
