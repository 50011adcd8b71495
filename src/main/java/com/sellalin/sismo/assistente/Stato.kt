package com.sellalin.sismo.assistente

import com.sellalin.sismo.dati.SchedaConoscenza

/** Stato del dialogo dell'assistente. */
sealed class Stato {
    /**
     * Payload-free states are singletons. Each one is a single shared instance, so `is` checks and
     * equality both work.
     */
    object Ascolto : Stato()

    object Numeri : Stato()

    object Domande : Stato()

    /** Risposta da mostrare, con l'indicazione se va letta a voce. */
    data class Risultato(val risposta: Risposta, val aVoce: Boolean) : Stato()

    /** Avviso con un testo da mostrare. */
    data class Avviso(val testo: String) : Stato()

    /** Domanda di chiarimento, con il testo originale della richiesta. */
    data class Disambigua(val domanda: String, val testoOriginale: String) : Stato()

    /** Richiesta rifiutata; chiave e scheda possono mancare. */
    data class Rifiuto(val chiave: String?, val scheda: SchedaConoscenza?) : Stato()
}
