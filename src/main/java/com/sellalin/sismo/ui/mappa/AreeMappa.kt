package com.sellalin.sismo.ui.mappa

import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dominio.Geodesia
import com.sellalin.sismo.ui.grafici.direzioneGradi

/**
 * Catalogo delle aree di attesa mostrate sulla mappa. Un'area senza comune, nome, documento o data
 * non entra nel catalogo.
 */
object AreeMappa {

    /** Entro questa distanza, senza comune noto, la posizione è considerata coperta. */
    const val LIMITE_COPERTURA_KM = 10.0

    /** Tutte le aree del catalogo; vuoto se l'elenco non si può leggere. */
    fun elenco(): List<AreaSulTerritorio> {
        // Any failure reading the array, not only a missing key, yields an empty catalogue.
        val array = runCatching { CatalogoTesti.array("aree_attesa.elenco") }.getOrNull() ?: return emptyList()
        return buildList {
            for (indice in 0 until array.length()) {
                val voce = array.optJSONObject(indice) ?: continue
                val comune = voce.optString("comune")
                val nome = voce.optString("nome")
                val documento = voce.optString("documento")
                val data = voce.optString("data")
                // optString gives an empty string for a missing key, so an entry missing any of
                // these four fields is dropped.
                if (comune.isEmpty() || nome.isEmpty() || documento.isEmpty() || data.isEmpty()) continue
                // Una coordinata nulla o NaN vale come assente.
                val lat = if (voce.isNull("lat")) null else voce.optDouble("lat").takeUnless { it.isNaN() }
                val lon = if (voce.isNull("lon")) null else voce.optDouble("lon").takeUnless { it.isNaN() }
                add(
                    AreaSulTerritorio(
                        comune = comune,
                        nome = nome,
                        indirizzo = voce.optString("indirizzo"),
                        documento = documento,
                        data = data,
                        lat = lat,
                        lon = lon,
                        coordinateFonte = voce.optString("coordinate_fonte"),
                        note = voce.optString("note").takeUnless(String::isEmpty),
                        municipalita = voce.optString("municipalita").takeUnless(String::isEmpty),
                    ),
                )
            }
        }
    }

    /** Le aree che compaiono sulla mappa (hanno coordinate). */
    fun conCoordinate(): List<AreaSulTerritorio> = elenco().filter(AreaSulTerritorio::haCoordinate)

    /** Le aree che valgono alla lista ma non possono comparire sulla mappa. */
    fun senzaCoordinate(): List<AreaSulTerritorio> = elenco().filter { !it.haCoordinate }

    /** I comuni coperti dal piano, senza ripetizioni e nell'ordine del catalogo. */
    fun comuniCoperti(): List<String> = elenco().map(AreaSulTerritorio::comune).distinct()

    /** Punto medio delle aree con coordinate; null se nessuna ha coordinate. */
    fun centro(): Pair<Double, Double>? {
        val conPosizione = conCoordinate()
        if (conPosizione.isEmpty()) return null
        // Plain arithmetic mean of the coordinates: areas at lat 40.0 and 41.0 give 40.5. The list
        // is never empty here, so average() cannot return NaN.
        return conPosizione.mapNotNull(AreaSulTerritorio::lat).average() to
            conPosizione.mapNotNull(AreaSulTerritorio::lon).average()
    }

    /** L'area (con coordinate) più vicina a una posizione; null se nessuna area ha coordinate. */
    fun piuVicina(lat: Double, lon: Double): AreaVicina? {
        // The !! assumes that every area from conCoordinate has both lat and lon set.
        val area = conCoordinate().minByOrNull {
            Geodesia.distanzaEpicentraleKm(lat, lon, it.lat!!, it.lon!!)
        } ?: return null
        // The distance is computed again for the chosen area, because minByOrNull returns only the
        // area.
        val distanza = Geodesia.distanzaEpicentraleKm(lat, lon, area.lat!!, area.lon!!)
        val direzione = direzioneGradi(lat, lon, area.lat, area.lon)
        return AreaVicina(area, distanza, direzione)
    }

    /**
     * Con il comune della persona conta solo se quel comune è tra quelli coperti (senza distinzione
     * tra maiuscole e minuscole). Senza comune si ripiega sulla distanza dall'area più vicina, che deve
     * stare entro [LIMITE_COPERTURA_KM].
     */
    fun dentroCopertura(comunePersona: String?, vicina: AreaVicina?): Boolean =
        if (!comunePersona.isNullOrBlank()) {
            // Each call reads and parses the whole catalogue again.
            comuniCoperti().any { it.equals(comunePersona, ignoreCase = true) }
        } else {
            // The limit is inclusive, so an area exactly 10.0 km away still counts as covered.
            vicina != null && vicina.distanzaKm <= LIMITE_COPERTURA_KM
        }
}
