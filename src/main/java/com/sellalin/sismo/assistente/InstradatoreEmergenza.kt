package com.sellalin.sismo.assistente

import com.sellalin.sismo.dati.CatalogoTesti

/**
 * Il percorso di emergenza è un instradamento per CATEGORIA CHIUSA.
 *
 * Le parole d'emergenza stanno nel catalogo, le applica [RegoleInstradamento].
 */
object InstradatoreEmergenza {

    /**
     * Restituisce la rotta per la categoria riconosciuta, secondo [RegoleInstradamento].
     */
    fun instrada(testo: String): String? = RegoleInstradamento.rotta(testo, paroleEmergenza())

    /**
     * L’instradamento con l’ambiguità messa in evidenza. Il testo della domanda
     * di disambiguazione sta nel catalogo ([domandaDisambigua]).
     */
    fun valuta(testo: String): EsitoInstradamento = RegoleInstradamento.valuta(testo, paroleEmergenza())

    /** Le parole d'emergenza del catalogo, per categoria. Le voci senza elenco si saltano. */
    fun paroleEmergenza(): Map<String, List<String>> {
        // A missing catalogue object gives an empty map, not an error.
        val categorie = CatalogoTesti.oggetto("assistente.parole_emergenza") ?: return emptyMap()
        // LinkedHashMap keeps the catalogue's key order when the categories are passed to the
        // rules.
        val mappa = LinkedHashMap<String, List<String>>()
        for (chiave in categorie.keys()) {
            // A key whose value is not an array is dropped, not reported.
            val array = categorie.optJSONArray(chiave) ?: continue
            mappa[chiave] = (0 until array.length()).map { array.getString(it) }
        }
        return mappa
    }

    /**
     * La domanda di disambiguazione quando una segnalazione tocca categorie diverse.
     * Il testo sta nel catalogo, qui non si scrive.
     */
    fun domandaDisambigua(): DomandaDisambigua? {
        val voce = CatalogoTesti.oggetto("assistente.domanda_disambigua") ?: return null
        // optString yields an empty string for a missing field, so a partial entry still returns
        // an object.
        return DomandaDisambigua(voce.optString("domanda"), voce.optString("si"), voce.optString("no"))
    }
}
