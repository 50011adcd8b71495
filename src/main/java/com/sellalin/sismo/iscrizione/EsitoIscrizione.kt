package com.sellalin.sismo.iscrizione

/** Com'è andata la richiesta di iscrizione al servizio. */
sealed class EsitoIscrizione {

    /** Adesione registrata: `quandoMs` è l'istante restituito per la registrazione. */
    data class Registrata(val quandoMs: Long) : EsitoIscrizione()

    /** L'iscrizione non è riuscita; `messaggio` dice perché. */
    data class Errore(val messaggio: String) : EsitoIscrizione()

    /** Il servizio di iscrizione non è configurato in questa build. */
    object NonConfigurato : EsitoIscrizione()
}
