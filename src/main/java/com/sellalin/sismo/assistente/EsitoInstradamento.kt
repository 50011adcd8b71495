package com.sellalin.sismo.assistente

/**
 * Esito di un instradamento per categoria chiusa.
 */
sealed class EsitoInstradamento {
    /** Una o più categorie di emergenza sono riconosciute, con sicurezza. */
    data class Certo(val rotta: String, val viste: List<String>) : EsitoInstradamento()

    /**
     * Rotta trovata, ma con un'ambiguità indicata in [motivo].
     */
    data class Incerto(
        val rotta: String,
        val viste: List<String>,
        val motivo: String,
    ) : EsitoInstradamento()

    /** Nessuna parola d’emergenza presente. */
    object Nessuno : EsitoInstradamento()
}
