/*
 * Result of fetching notices: Ok carries notices, sources and generation time; Errore carries a
 * message.
 */
package com.sellalin.sismo.comunicati

sealed class EsitoComunicati {
    data class Ok(
        val elenco: List<ComunicatoUfficiale>,
        val fonti: List<FonteComunicati>,
        val generataAlleMs: Long,
    ) : EsitoComunicati()

    data class Errore(val messaggio: String) : EsitoComunicati()
}
