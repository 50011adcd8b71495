package com.sellalin.sismo.dati

import com.sellalin.sismo.dominio.QualitaFonte

/** Spiegazione in linguaggio comune della qualità di una fonte. */
data class DescrizioneQualita(
    val id: QualitaFonte,
    val etichetta: String,
    val spiegazione: String
)
