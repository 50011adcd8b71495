package com.sellalin.sismo.bacheca

/** Esito di una lettura della bacheca. */
sealed class EsitoLettura {

    /**
     * Successful read; intestazione may be null, and messages come grouped by Corsia.
     */
    data class Ok(
        val intestazione: IntestazioneBacheca?,
        val messaggiPerCorsia: Map<Corsia, List<MessaggioBacheca>>,
        val diQuandoMs: Long,
        /** True se i dati arrivano dalla cache locale. */
        val daCache: Boolean
    ) : EsitoLettura()

    data class Errore(val messaggio: String) : EsitoLettura()
}
