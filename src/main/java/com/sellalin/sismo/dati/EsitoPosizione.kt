/*
 * Pairs a user position, which may be null, with its StatoPosizione.
 */
package com.sellalin.sismo.dati

import com.sellalin.sismo.dominio.PosizioneUtente

data class EsitoPosizione(
    val posizione: PosizioneUtente?,
    val stato: StatoPosizione
)
