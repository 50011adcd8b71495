package com.sellalin.sismo.ui.grafici

import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.ui.common.t

/**
 * Frasi dei grafici, lette dal catalogo dei testi e non scritte nel programma.
 */
object TestiGrafici {

    /** Legge una frase dal catalogo. */
    private fun dalCatalogo(percorso: String): String = t(percorso)

    // Il nome del livello, dal catalogo. Se manca, e' vuoto o la lettura fallisce,
    // restituisce null.
    fun nomeLivello(n: Int): String? {
        // Any exception from the catalogue read, like a missing level, becomes null here instead
        // of reaching the caller.
        val daCatalogo = runCatching { CatalogoTesti.livello(n)?.nome }.getOrNull()
        // A blank name also counts as missing, so callers get either null or non-blank text.
        return daCatalogo?.takeIf { it.isNotBlank() }
    }

    /**
     * La spiegazione di un tipo di fonte, dal catalogo. Se piu' voci hanno lo stesso id
     * vale l'ultima; se manca, e' vuota o la lettura fallisce, restituisce null.
     */
    fun spiegazioneQualita(id: String): String? = runCatching {
        // Without the "qualita_fonte" array, the whole lookup yields null.
        val elenco = CatalogoTesti.array("qualita_fonte") ?: return@runCatching null
        var trovata: String? = null
        // The loop never stops early, so a later entry with the same id overwrites an earlier one.
        // If that later entry has no "spiegazione", optString gives "", which then turns into
        // null.
        for (i in 0 until elenco.length()) {
            // If an element is not a JSON object, this throws and the whole lookup yields null,
            // even when a valid match came before it.
            val voce = elenco.getJSONObject(i)
            if (voce.optString("id") == id) trovata = voce.optString("spiegazione")
        }
        trovata
    }.getOrNull()?.takeIf { it.isNotBlank() }
    // Grafico 1
        val g1Titolo: String get() = dalCatalogo("grafici.g1.titolo")
        /**
         * These getters read the catalogue on every access. This object keeps no copy, so each
         * read reflects the catalogue's current contents.
         */
        val g1SenzaLivello: String get() = dalCatalogo("grafici.g1.senza_livello")
        val g1Ignoto: String get() = dalCatalogo("grafici.g1.ignoto")
        val g1Stima: String get() = dalCatalogo("grafici.g1.stima")
        val g1Legge: String get() = dalCatalogo("grafici.g1.legge")
        val g1VoceNessunaTacca: String get() = dalCatalogo("grafici.g1.voce_nessuna_tacca")
        val g1VoceLivello: String get() = dalCatalogo("grafici.g1.voce_livello")

    // Grafico 2
        val g2Titolo: String get() = dalCatalogo("grafici.g2.titolo")
        val g2Vuoto: String get() = dalCatalogo("grafici.g2.vuoto")
        val g2Legge: String get() = dalCatalogo("grafici.g2.legge")
        val g2Indietro: String get() = dalCatalogo("grafici.g2.solo_indietro")
        val g2Automatiche: String get() = dalCatalogo("grafici.g2.automatiche")
        val g2SenzaOra: String get() = dalCatalogo("grafici.g2.senza_ora")

    // Grafico 3
        val g3Titolo: String get() = dalCatalogo("grafici.g3.titolo")
        val g3NonSoDoveSei: String get() = dalCatalogo("grafici.g3.senza_posizione")
        val g3NonHoEpicentro: String get() = dalCatalogo("grafici.g3.senza_epicentro")
        val g3Schema: String get() = dalCatalogo("grafici.g3.schema")
        val g3Cerchio: String get() = dalCatalogo("grafici.g3.cerchio")
    /** La nota per l'elenco vuoto delle aree di attesa. */
        val g3SenzaAttesa: String get() = dalCatalogo("aree_attesa.nota_vuoto")

    // Grafico 4
        val g4Titolo: String get() = dalCatalogo("grafici.g4.titolo")
        val g4MaiRicevuto: String get() = dalCatalogo("grafici.g4.mai_ricevuto")
        val g4SenzaStato: String get() = dalCatalogo("grafici.g4.senza_stato")
        val g4ConRete: String get() = dalCatalogo("grafici.g4.con_rete")
        val g4SenzaRete: String get() = dalCatalogo("grafici.g4.senza_rete")
        val g4Vecchio: String get() = dalCatalogo("grafici.g4.vecchio")
        val g4Fresco: String get() = dalCatalogo("grafici.g4.fresco")

    /** Da quanto e' senza rete: la forma cambia secondo che sia un minuto solo o piu'. */
    fun g4SenzaReteDa(minuti: Long): String =
        if (minuti == 1L) dalCatalogo("grafici.g4.senza_rete_da_uno")
        else dalCatalogo("grafici.g4.senza_rete_da").replace("{minuti}", minuti.toString())

    // Grafico 5
        val g5Titolo: String get() = dalCatalogo("grafici.g5.titolo")
        val g5Vuoto: String get() = dalCatalogo("grafici.g5.vuoto")
        val g5StaBene: String get() = dalCatalogo("grafici.g5.sta_bene")
        val g5NonRisponde: String get() = dalCatalogo("grafici.g5.non_risponde")
        val g5NonContattata: String get() = dalCatalogo("grafici.g5.non_contattata")
        val g5SenzaOra: String get() = dalCatalogo("grafici.g5.senza_ora")
        val g5Silenzio: String get() = dalCatalogo("grafici.g5.spiegazione_silenzio")

    // Grafico 6
        val g6Titolo: String get() = dalCatalogo("grafici.g6.titolo")
        val g6SenzaCarica: String get() = dalCatalogo("grafici.g6.senza_carica")
        val g6Risparmio: String get() = dalCatalogo("grafici.g6.risparmio")
        val g6CaricaBassa: String get() = dalCatalogo("grafici.g6.carica_bassa")
        val g6NonSoDurata: String get() = dalCatalogo("grafici.g6.senza_durata")

    // Grafico 7
        val g7Titolo: String get() = dalCatalogo("grafici.g7.titolo")
        val g7TitoloGenerico: String get() = dalCatalogo("grafici.g7.titolo_generico")
        val g7SenzaElenco: String get() = dalCatalogo("grafici.g7.senza_elenco")
        val g7NonEPunteggio: String get() = dalCatalogo("grafici.g7.non_e_punteggio")
        val g7Nessuna: String get() = dalCatalogo("grafici.g7.nessuna")

}
