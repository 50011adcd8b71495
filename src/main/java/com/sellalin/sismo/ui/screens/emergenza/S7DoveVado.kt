package com.sellalin.sismo.ui.screens.emergenza

import androidx.compose.runtime.Composable
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dominio.EventoSismico
import com.sellalin.sismo.dominio.PosizioneUtente
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.grafici.G3Mappa
import com.sellalin.sismo.ui.mappa.ViaDiFuga

/**
 * S7 — dove andare. Ordine fisso: titolo, via di fuga, nome + documento + data dell’area
 * di attesa del comune, mappa.
 */
@Composable
internal fun S7DoveVado(
    utente: PosizioneUtente? = null,
    sismico: EventoSismico? = null,
) {
    // Nothing is drawn, not even the title, until catalogoPronto() holds.
    if (!catalogoPronto()) return
    val area = areaAttesaPerComune(utente?.comune)
    ImpalcaturaSchermata(titolo = nomeTipoArea("attesa").orEmpty(), scorrevole = true) {
        ViaDiFuga(utente)
        if (area == null) {
            // A comune with no complete row lands here; if the note text is also missing, only the
            // escape route and map remain.
            CatalogoTesti.testo("aree_attesa.nota_vuoto")?.let { RigaGrande(it) }
        } else {
            RigaGrande(area.nome)
            RigaMedia(area.documento)
            RigaMedia(area.data)
        }
        // The area point is passed only when both lat and lon exist; otherwise the map gets null
        // and draws no area.
        G3Mappa(
            utente = utente,
            sismico = sismico,
            puntoAttesa = area?.takeIf { it.lat != null && it.lon != null }?.let { it.lat!! to it.lon!! },
        )
    }
}

/** Il nome visibile di un «tipo» di area (da `aree_attesa.tipi`). */
internal fun nomeTipoArea(id: String): String? {
    val tipi = CatalogoTesti.array("aree_attesa.tipi") ?: return null
    for (i in 0 until tipi.length()) {
        val t = tipi.optJSONObject(i) ?: continue
        if (t.optString("id") != id) continue
        // An empty "nome" counts as absent, so the title falls back to "" through orEmpty().
        return t.optString("nome").ifEmpty { null }
    }
    return null
}

/**
 * Cerca la riga di attesa per il «comune» dell’utente: confronto sul nome del comune, senza
 * distinguere maiuscole. Le righe senza nome, documento o data vengono saltate. `null` se il
 * comune non è in elenco (la scheda mostra la nota neutra).
 * Le coordinate sono facoltative: assenti ⇒ nessun punto dell’area sulla mappa.
 */
internal fun areaAttesaPerComune(comune: String?): AreaAttesa? {
    // A null or blank comune never matches, so the screen shows the neutral note.
    if (comune.isNullOrBlank()) return null
    val elenco = CatalogoTesti.array("aree_attesa.elenco") ?: return null
    for (i in 0 until elenco.length()) {
        val r = elenco.optJSONObject(i) ?: continue
        // optString gives "" for a missing "comune", so such rows are skipped, because a blank
        // comune was already rejected.
        if (!r.optString("comune").equals(comune, ignoreCase = true)) continue
        val nome = r.optString("nome")
        val doc = r.optString("documento")
        val data = r.optString("data")
        if (nome.isEmpty() || doc.isEmpty() || data.isEmpty()) continue
        // optDouble yields NaN for a missing or non-numeric value, and NaN becomes null. The
        // isNull check also maps explicit JSON null to null.
        val lat = if (r.isNull("lat")) null else r.optDouble("lat").takeUnless { it.isNaN() }
        val lon = if (r.isNull("lon")) null else r.optDouble("lon").takeUnless { it.isNaN() }
        // The first complete matching row wins. Later duplicates for the same comune are ignored.
        return AreaAttesa(comune, nome, doc, data, lat, lon)
    }
    return null
}
