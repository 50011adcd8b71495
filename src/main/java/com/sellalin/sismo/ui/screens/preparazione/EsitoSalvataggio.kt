package com.sellalin.sismo.ui.screens.preparazione

/** Il risultato di un salvataggio dei dati di sicurezza: i valori come sono rimasti e se
 *  il salvataggio è riuscito. */
data class EsitoSalvataggio(
    val valori: Map<String, String>,
    val riuscito: Boolean,
)
