/*
 * Outcome of a Gestore read: not configured, messages with a timestamp, or an error text; sealed,
 * so a `when` can cover all three.
 */
package com.sellalin.sismo.gestore

sealed class EsitoGestore {
    /** Servizio non ancora configurato. */
    object ServizioNonConfigurato : EsitoGestore()

    data class Ok(
        val messaggi: List<ComunicazioneGestore>,
        val generataAlleMs: Long,
        val soloAllApertura: Boolean,
    ) : EsitoGestore()

    data class Errore(val messaggio: String) : EsitoGestore()
}
