package com.sellalin.sismo.dominio

/**
 * Un evento di terremoto, forma interna (quella che parla il motore).
 */
data class EventoSismico(
    val id: String,
    val oraOrigineMs: Long,
    val latitudine: Double,
    val longitudine: Double,
    val profonditaKm: Double,
    val magnitudo: Double,
    val tipoMagnitudo: String,
    val luogo: String,
    val revisionato: Boolean = false
)
