package com.sellalin.sismo.bacheca

/** Esito di un voto “mi piace”. */
sealed class EsitoMiPiace {

    /**
     * Successful vote, carrying the miPiace count and the daQuestoDispositivo flag.
     */
    data class Ok(val miPiace: Int, val daQuestoDispositivo: Boolean) : EsitoMiPiace()

    data class Errore(val messaggio: String) : EsitoMiPiace()
}
