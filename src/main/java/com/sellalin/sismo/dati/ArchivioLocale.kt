/*
 * Holds the app's saved state in one in-memory JSON tree that mirrors a single file in the app's
 * files directory: events, the computed local level, update and network-outage times, personal
 * entries keyed by text, the last position and home. Call apri first: it records the directory and
 * loads the file once. Before that, reads see an empty tree and writes change memory only, because
 * scriviSuDisco returns when no directory is set. Each setter edits the tree and then rewrites the
 * whole file through a temporary file and a rename. Every public method locks on the object, so
 * calls never interleave.
 */
package com.sellalin.sismo.dati

import android.content.Context
import com.sellalin.sismo.dominio.EventoSismico
import com.sellalin.sismo.dominio.LivelloLocale
import com.sellalin.sismo.dominio.MotoreLivello
import com.sellalin.sismo.dominio.PosizioneUtente
import com.sellalin.sismo.dominio.QualitaFonte
import com.sellalin.sismo.dominio.StatoDati
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * ArchivioLocale: tutto cio' che l'app conserva sul telefono, in un unico
 * file (filesDir/archivio.json).
 *
 * Tutti i metodi pubblici sono sincronizzati e ogni modifica viene scritta
 * subito su disco.
 */
object ArchivioLocale {

    /**
     * Cap applied in salvaEventi after sorting newest first; for example, 130 events in means the
     * 30 oldest are dropped.
     */
    const val MASSIMO_EVENTI = 100

    private const val NOME_FILE = "archivio.json"

    // Si scrive prima qui e poi si rinomina sul file definitivo
    private const val NOME_FILE_TEMPORANEO = "archivio.json.nuovo"

    /**
     * JSON keys of the root object; renaming one leaves data saved under the old key unread.
     */
    private const val K_EVENTI = "eventi"
    private const val K_LIVELLO = "livello"
    private const val K_AGGIORNAMENTO = "ultimo_aggiornamento_ms"
    private const val K_RETE_CADUTA = "rete_caduta_ms"
    private const val K_SCHEDE = "schede_personali"
    private const val K_POSIZIONE = "posizione"
    private const val K_CASA = "casa"

    /**
     * Readers decode from this copy, never from disk, so after apri it is the only source of
     * truth.
     */
    private var radice: JSONObject = JSONObject()
    /**
     * Null until apri; while null, disk reads return an empty tree and writes are skipped.
     */
    private var cartella: File? = null
    private var aperto = false

    @Synchronized
    fun apri(context: Context) {
        // Repeated calls do nothing, so a later call can never reload the file over changes made
        // in memory.
        if (aperto) return
        cartella = context.filesDir
        radice = leggiDaDisco()
        aperto = true
    }

    @Synchronized
    fun eAperto(): Boolean = aperto

    // --------------------------- Eventi ---------------------------

    @Synchronized
    fun salvaEventi(eventi: List<EventoSismico>) {
        val lista = JSONArray()
        // Sorting before take makes the cap keep the newest events rather than the first ones in
        // input order; equal times keep input order because the sort is stable.
        eventi.sortedByDescending { it.oraOrigineMs }
            .take(MASSIMO_EVENTI)
            .forEach { lista.put(daEvento(it)) }
        radice.put(K_EVENTI, lista)
        scriviSuDisco()
    }

    @Synchronized
    fun eventi(): List<EventoSismico> {
        // A missing key gives an empty list, never null.
        val lista = radice.optJSONArray(K_EVENTI) ?: return emptyList()
        return buildList(lista.length()) {
            for (i in 0 until lista.length()) {
                // Entries that are not objects or have no id are skipped, so the result may be
                // shorter than the stored array.
                aEvento(lista.optJSONObject(i))?.let { add(it) }
            }
        }
    }

    @Synchronized
    fun evento(id: String): EventoSismico? = eventi().firstOrNull { it.id == id }

    @Synchronized
    fun ultimoEvento(): EventoSismico? = eventi().maxByOrNull { it.oraOrigineMs }

    @Synchronized
    fun rimuoviEvento(id: String) = salvaEventi(eventi().filter { it.id != id })

    // --------------------------- Livello locale ---------------------------

    @Synchronized
    fun salvaLivello(livello: LivelloLocale) {
        // Quality is stored by enum name so livello can map it back with valueOf.
        radice.put(K_LIVELLO, JSONObject()
            .put("n", livello.n)
            .put("nome", livello.nome)
            .put("qualita", livello.qualita.name)
            .put("spiegazione", livello.spiegazione)
            .put("calcolato_ms", livello.calcolatoMs)
            .put("salito", livello.salito)
            .put("trattenuto", livello.trattenutoDaIsteresi)
        )
        scriviSuDisco()
    }

    @Synchronized
    fun rimuoviLivello() {
        radice.remove(K_LIVELLO)
        scriviSuDisco()
    }

    @Synchronized
    fun livello(): LivelloLocale? {
        val o = radice.optJSONObject(K_LIVELLO) ?: return null
        // A stored name that is not a current enum constant falls back to IGNOTO instead of
        // throwing.
        val qualita = try {
            QualitaFonte.valueOf(o.optString("qualita", QualitaFonte.IGNOTO.name))
        } catch (e: IllegalArgumentException) {
            QualitaFonte.IGNOTO
        }
        return LivelloLocale(
            n = o.optInt("n", MotoreLivello.LIVELLO_NON_NOTO),
            nome = o.optString("nome"),
            qualita = qualita,
            spiegazione = o.optString("spiegazione"),
            calcolatoMs = o.optLong("calcolato_ms", 0L),
            salito = o.optBoolean("salito", false),
            trattenutoDaIsteresi = o.optBoolean("trattenuto", false)
        )
    }

    // --------------------------- Stato del dato ---------------------------

    @Synchronized
    fun segnaAggiornamentoRiuscito(oraMs: Long) {
        radice.put(K_AGGIORNAMENTO, oraMs)
        scriviSuDisco()
    }

    @Synchronized
    fun ultimoAggiornamentoMs(): Long? =
        radice.optLong(K_AGGIORNAMENTO, -1L).takeIf { it > 0 }

    @Synchronized
    fun segnaStatoRete(disponibile: Boolean, oraMs: Long = System.currentTimeMillis()) {
        // An outage is recorded only as a positive timestamp under its key; its presence is the
        // state.
        val caduta = radice.optLong(K_RETE_CADUTA, -1L) > 0
        // Only changes of state write: the first drop stores its time and the first recovery
        // removes it, so the stored time stays the start of the outage. Example: down at 1000,
        // down again at 2000, the value stays 1000; available then removes it.
        when {
            disponibile && caduta -> {
                radice.remove(K_RETE_CADUTA); scriviSuDisco()
            }
            !disponibile && !caduta -> {
                radice.put(K_RETE_CADUTA, oraMs); scriviSuDisco()
            }
        }
    }

    @Synchronized
    fun reteCadutaMs(): Long? =
        radice.optLong(K_RETE_CADUTA, -1L).takeIf { it > 0 }

    @Synchronized
    fun statoDati(reteDisponibile: Boolean, errore: String? = null): StatoDati =
        StatoDati(
            ultimoAggiornamentoMs = ultimoAggiornamentoMs(),
            reteDisponibile = reteDisponibile,
            errore = errore,
            reteCadutaMs = if (reteDisponibile) null else reteCadutaMs()
        )

    // --------------------------- Schede personali ---------------------------

    @Synchronized
    fun salvaScheda(chiave: String, contenuto: String) {
        // Creates the sub-object on the first save; saving the same key again overwrites its
        // content.
        val schede = radice.optJSONObject(K_SCHEDE) ?: JSONObject()
        schede.put(chiave, contenuto)
        radice.put(K_SCHEDE, schede)
        scriviSuDisco()
    }

    @Synchronized
    fun scheda(chiave: String): String? {
        val schede = radice.optJSONObject(K_SCHEDE) ?: return null
        // The has check tells an absent key, giving null, from a stored empty string.
        return if (schede.has(chiave)) schede.optString(chiave) else null
    }

    @Synchronized
    fun schedePersonali(): Map<String, String> {
        val schede = radice.optJSONObject(K_SCHEDE) ?: return emptyMap()
        val mappa = mutableMapOf<String, String>()
        val chiavi = schede.keys()
        while (chiavi.hasNext()) {
            val chiave = chiavi.next()
            mappa[chiave] = schede.optString(chiave)
        }
        return mappa
    }

    @Synchronized
    fun cancellaScheda(chiave: String) {
        // Also rewrites the file when the key or the whole sub-object is absent.
        radice.optJSONObject(K_SCHEDE)?.remove(chiave)
        scriviSuDisco()
    }

    @Synchronized
    fun cancellaSchedePersonali() {
        radice.remove(K_SCHEDE)
        scriviSuDisco()
    }

    // --------------------------- Posizione ---------------------------

    @Synchronized
    fun salvaPosizione(posizione: PosizioneUtente) {
        radice.put(K_POSIZIONE, JSONObject()
            .put("lat", posizione.latitudine)
            .put("lon", posizione.longitudine)
            .put("comune", posizione.comune ?: JSONObject.NULL)
            .put("regione", posizione.regione ?: JSONObject.NULL)
            .put("rilevata_ms", posizione.rilevataMs)
        )
        scriviSuDisco()
    }

    @Synchronized
    fun salvaCasa(posizione: PosizioneUtente) {
        radice.put(K_CASA, JSONObject()
            .put("lat", posizione.latitudine)
            .put("lon", posizione.longitudine)
            .put("comune", posizione.comune ?: JSONObject.NULL)
            .put("segnata_ms", System.currentTimeMillis())
        )
        scriviSuDisco()
    }

    @Synchronized
    fun casa(): PosizioneUtente? {
        val o = radice.optJSONObject(K_CASA) ?: return null
        val lat = o.optDouble("lat", Double.NaN)
        val lon = o.optDouble("lon", Double.NaN)
        // Missing or non-numeric coordinates make the whole entry count as absent.
        if (lat.isNaN() || lon.isNaN()) return null
        return PosizioneUtente(
            latitudine = lat,
            longitudine = lon,
            comune = if (o.isNull("comune")) null else o.optString("comune"),
            regione = null,
            rilevataMs = o.optLong("segnata_ms", 0L)
        )
    }

    @Synchronized
    fun dimenticaCasa() {
        radice.remove(K_CASA)
        scriviSuDisco()
    }

    @Synchronized
    fun posizione(): PosizioneUtente? {
        val o = radice.optJSONObject(K_POSIZIONE) ?: return null
        val lat = o.optDouble("lat", Double.NaN)
        val lon = o.optDouble("lon", Double.NaN)
        if (lat.isNaN() || lon.isNaN()) return null
        return PosizioneUtente(
            latitudine = lat,
            longitudine = lon,
            comune = if (o.isNull("comune")) null else o.optString("comune"),
            regione = if (o.isNull("regione")) null else o.optString("regione"),
            rilevataMs = o.optLong("rilevata_ms", 0L),
            eUltimaNota = true
        )
    }

    // --------------------------- Cancellazione ---------------------------

    @Synchronized
    fun cancellaTutto() {
        // Replaces the whole tree, outage and update times included, and saves an empty object;
        // the directory and the open flag are kept.
        radice = JSONObject()
        scriviSuDisco()
    }

    // --------------------------- Disco ---------------------------

    private fun leggiDaDisco(): JSONObject {
        // Before apri there is no directory, so an empty tree is returned.
        val dir = cartella ?: return JSONObject()
        val file = File(dir, NOME_FILE)
        if (!file.exists()) return JSONObject()
        return try {
            JSONObject(file.readText())
        } catch (e: Exception) {
            // File illeggibile: si riparte da un archivio vuoto
            JSONObject()
        }
    }

    private fun scriviSuDisco() {
        val dir = cartella ?: return
        try {
            val temporaneo = File(dir, NOME_FILE_TEMPORANEO)
            // The full tree goes to the temporary file first, so a failed write leaves the
            // previous final file untouched.
            temporaneo.writeText(radice.toString())
            if (!temporaneo.renameTo(File(dir, NOME_FILE))) {
                // Rinomino non riuscito: si scrive direttamente sul file definitivo
                File(dir, NOME_FILE).writeText(radice.toString())
                // After the direct write the temporary copy is no longer needed and is removed.
                temporaneo.delete()
            }
        } catch (e: Exception) {
            // Errori di scrittura ignorati
        }
    }

    private fun daEvento(e: EventoSismico): JSONObject = JSONObject()
        .put("id", e.id)
        .put("ora_ms", e.oraOrigineMs)
        .put("lat", e.latitudine)
        .put("lon", e.longitudine)
        .put("prof_km", e.profonditaKm)
        .put("mag", if (e.magnitudo.isNaN()) JSONObject.NULL else e.magnitudo)
        .put("tipo_mag", e.tipoMagnitudo)
        .put("luogo", e.luogo)
        .put("revisionato", e.revisionato)

    private fun aEvento(o: JSONObject?): EventoSismico? {
        if (o == null) return null
        val id = o.optString("id")
        // An entry without an id is dropped; other missing fields default to 0, NaN, empty text or
        // false.
        if (id.isEmpty()) return null
        return EventoSismico(
            id = id,
            oraOrigineMs = o.optLong("ora_ms", 0L),
            latitudine = o.optDouble("lat", Double.NaN),
            longitudine = o.optDouble("lon", Double.NaN),
            profonditaKm = o.optDouble("prof_km", Double.NaN),
            magnitudo = if (o.isNull("mag")) Double.NaN else o.optDouble("mag", Double.NaN),
            tipoMagnitudo = o.optString("tipo_mag"),
            luogo = o.optString("luogo"),
            revisionato = o.optBoolean("revisionato", false)
        )
    }
}
