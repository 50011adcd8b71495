package com.sellalin.sismo.ui.mappa

/** Un'area con la distanza in chilometri e la direzione in gradi. */
data class AreaVicina(
    val area: AreaSulTerritorio,
    val distanzaKm: Double,
    val direzioneGradi: Double,
)
