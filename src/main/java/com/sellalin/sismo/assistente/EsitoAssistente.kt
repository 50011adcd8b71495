package com.sellalin.sismo.assistente

/** Ciò che la catena espone. Non eseguisce nulla: restituisce un esito, sempre. */
sealed class EsitoAssistente {
    /** Il testo corrisponde alla scheda `schedaId`, con fiducia `punteggio`. */
    data class DallaScheda(val schedaId: String, val punteggio: Double) : EsitoAssistente()
    data class ApriSchermata(val rotta: String, val paroleViste: List<String>) : EsitoAssistente()
    data class Domanda(val rottaSi: String, val seNo: EsitoAssistente, val motivo: String) : EsitoAssistente()
    data class RifiutoFisso(val chiave: String) : EsitoAssistente()
    // schedaVicinaId: la più affine, anche SOTTO SOGLIA (punteggio > 0), così la UI può
    // CALIBRARE il rifiuto ("Forse intendevi..." / "Non ho capito") invece di buttare una frase
    // fissa.
    data class RifiutoGenerico(val schedaVicinaId: String?) : EsitoAssistente()
}
