package com.sellalin.sismo.gestore

/** Copia salvata sul telefono. */
data class CopiaGestore(
    val scaricataMs: Long,
    val messaggi: List<ComunicazioneGestore>,
)
