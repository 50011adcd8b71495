package com.sellalin.sismo.ui.mappa

/**
 * Un'area di un Comune, con i dati del documento che la pubblica. Le coordinate
 * possono mancare: in quel caso l'area non ha un punto sulla carta.
 */
data class AreaSulTerritorio(
    val comune: String,
    val nome: String,
    val indirizzo: String,
    val documento: String,
    val data: String,
    val lat: Double?,
    val lon: Double?,
    val coordinateFonte: String,
    val note: String?,
    val municipalita: String?,
) {
    /**
     * Both coordinates are needed for a point. An area with only one of them counts as having
     * none.
     */
    val haCoordinate: Boolean get() = lat != null && lon != null
}
