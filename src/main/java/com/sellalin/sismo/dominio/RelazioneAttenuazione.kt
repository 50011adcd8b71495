package com.sellalin.sismo.dominio

/**
 * Contratto della relazione di attenuazione.
 */
interface RelazioneAttenuazione {
    /** Citazione della relazione usata. */
    val citazione: String

    /**
     * Intensità attesa per magnitudo, distanze e profondità date; `null` se non
     * determinabile.
     */
    fun intensitaAttesa(
        magnitudo: Double,
        distanzaEpicentraleKm: Double,
        distanzaIpocentraleKm: Double,
        profonditaKm: Double,
    ): Double?
}
