package com.sellalin.sismo.dati

import android.content.Context
import android.util.Log
import java.text.Normalizer
import org.json.JSONObject

/**
 * Zona sismica di un comune italiano, dal file classificazione_sismica.json.
 */
object ClassificazioneSismica {

    private const val ETICHETTA = "ClassifSismica"
    private const val FILE = "classificazione_sismica.json"

    /** Zona per nome normalizzato del comune. */
    private var zone: Map<String, Int> = emptyMap()

    /** Nome originale del comune per nome normalizzato. */
    private var nomi: Map<String, String> = emptyMap()

    private var caricato = false

    /** Fonte indicata nel file. */
    var fonte: String = ""
        private set

    /** Documento di riferimento indicato nel file. */
    var documento: String = ""
        private set

    /** Data di scaricamento indicata nel file. */
    var scaricatoIl: String = ""
        private set

    /**
     * Zona sismica del comune, oppure null se non la conosciamo.
     */
    fun zonaDi(contesto: Context, comune: String?): Int? {
        // A blank name returns null before the file is ever read.
        if (comune.isNullOrBlank()) return null
        carica(contesto)
        // Lookup uses the normalised key, so "Forlì " and "forli" find the same entry.
        return zone[chiave(comune)]
    }

    /** Nomi dei comuni noti, in ordine alfabetico. */
    fun comuniNoti(contesto: Context): List<String> {
        carica(contesto)
        return nomi.values.sorted()
    }

    private fun carica(contesto: Context) {
        if (caricato) return
        // Set before reading, so a failed read is never retried. The maps stay empty and every
        // lookup returns null.
        caricato = true
        try {
            val testo = contesto.assets.open(FILE).bufferedReader().use { it.readText() }
            val radice = JSONObject(testo)
            fonte = radice.optString("fonte")
            documento = radice.optString("documento")
            scaricatoIl = radice.optString("scaricato_il")

            // Without a "zone" object, fonte, documento and scaricatoIl are still kept, but no
            // comune is known.
            val oggetto = radice.optJSONObject("zone") ?: return
            val mappaZone = HashMap<String, Int>(oggetto.length())
            val mappaNomi = HashMap<String, String>(oggetto.length())
            val iteratore = oggetto.keys()
            while (iteratore.hasNext()) {
                val nome = iteratore.next()
                val k = chiave(nome)
                // optInt gives 0 for a non-numeric value, so that comune gets zone 0 rather than
                // null.
                mappaZone[k] = oggetto.optInt(nome)
                // Names sharing a key overwrite each other; the last one read wins.
                mappaNomi[k] = nome
            }
            zone = mappaZone
            nomi = mappaNomi
        } catch (eccezione: Exception) {
            // Senza file non mostriamo una zona inventata.
            Log.w(ETICHETTA, "elenco non leggibile: ${eccezione.message}")
        }
    }

    /** Chiave comparabile: minuscole, senza accenti, senza apostrofi, spazi singoli. */
    private fun chiave(nome: String): String =
        nome.trim()
            .lowercase()
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(Regex("\\p{Mn}+"), "")
            .replace(Regex("['`’]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
}
