package com.sellalin.sismo.assistente

import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dati.SchedaConoscenza

/**
 * Cerca nel catalogo la scheda più vicina a una domanda naturale.
 * Usa i punteggi leggeri (Punteggi), senza modelli.
 */
object Recupero {

    /**
     * Only id, title and text are needed for scoring.
     */
    private fun SchedaConoscenza.leggera() = SchedaLeggera(id, titolo, testo)

    /** La scheda migliore, sopra la soglia, col suo punteggio. Null se niente. */
    fun cerca(domanda: String, schede: List<SchedaConoscenza> = CatalogoTesti.schede()): EsitoRecupero? {
        // The default list is fetched from the catalogue again on every call that omits it.
        val (leggera, punteggio) = Punteggi.migliore(domanda, schede.map { it.leggera() }) ?: return null
        // The full card is looked up by id. With duplicate ids, the first one in the list is
        // returned.
        val scheda = schede.firstOrNull { it.id == leggera.id } ?: return null
        return EsitoRecupero(scheda, punteggio)
    }

    /** La scheda più vicina anche se non supera la soglia. Null solo
     * se il punteggio è zero (nessuna parola in comune). */
    fun piuVicina(domanda: String, schede: List<SchedaConoscenza> = CatalogoTesti.schede()): EsitoRecupero? {
        val (leggera, punteggio) = Punteggi.piuVicina(domanda, schede.map { it.leggera() }) ?: return null
        if (punteggio <= 0.0) return null
        val scheda = schede.firstOrNull { it.id == leggera.id } ?: return null
        return EsitoRecupero(scheda, punteggio)
    }

    /** Soglia sotto cui non si risponde con una scheda. */
    val SOGLIA: Double get() = Punteggi.SOGLIA
}
