package com.sellalin.sismo.bacheca

import android.content.Context
import java.io.File
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Memoria locale della bacheca, salvata in un unico file JSON.
 *
 *  - [chiavePer]: la chiave di autore dei messaggi pubblicati da questo telefono.
 *  - [leggiCopia] e [rinnovaProvaLocale]/[ritiraProvaLocale]: la bacheca scaricata e le vite delle prove
 *    locali.
 *
 * Il file resta nella cartella privata dell'app.
 * Si aggiorna in blocco: si legge tutto, si modifica nel punto giusto, si riscrive tutto.
 */
class MemoriaBacheca private constructor(private val cartella: File) {

    /**
     * Declared before radice because property initialisers run in order and leggiDaDisco reads
     * file; moved below, file would still be null there.
     */
    private val file = File(cartella, NOME_FILE)

    /** La copia in memoria, riscritta su disco a ogni modifica. */
    private var radice: JSONObject = leggiDaDisco()

    // ---------------------------------------------------------------------
    // Identita' anonima di questo dispositivo verso la bacheca
    // ---------------------------------------------------------------------

    /**
     * Identificativo anonimo di questo dispositivo, generato al primo uso e stabile da allora.
     */
    @Synchronized
    fun idDispositivo(): String {
        val giaCustodito = radice.optString(CHIAVE_DISPOSITIVO, "")
        if (giaCustodito.isNotEmpty()) return giaCustodito
        val nuovo = UUID.randomUUID().toString()
        radice.put(CHIAVE_DISPOSITIVO, nuovo)
        scriviSuDisco()
        return nuovo
    }

    // ---------------------------------------------------------------------
    // Chiavi di autore (prova locale)
    // ---------------------------------------------------------------------

    @Synchronized
    fun ricordaChiave(id: String, chiaveAutore: String) {
        val chiavi = radice.optJSONObject(CHIAVE_CHIAVI) ?: JSONObject()
        chiavi.put(id, chiaveAutore)
        radice.put(CHIAVE_CHIAVI, chiavi)
        scriviSuDisco()
    }

    @Synchronized
    fun chiavePer(id: String): String? =
        radice.optJSONObject(CHIAVE_CHIAVI)?.let { chiavi ->
            if (chiavi.has(id)) chiavi.optString(id) else null
        }

    @Synchronized
    fun dimenticaChiave(id: String) {
        radice.optJSONObject(CHIAVE_CHIAVI)?.remove(id)
        scriviSuDisco()
    }

    /** Vero se questo messaggio e' stato pubblicato da questo telefono. */
    @Synchronized
    fun eProprioMio(id: String): Boolean = chiavePer(id) != null

    // ---------------------------------------------------------------------
    // Mi piace: quali ho messo, e il conteggio della prova locale
    // ---------------------------------------------------------------------

    /** Vero se questo telefono ha gia' dato il suo mi piace a questo messaggio (un voto solo a testa). */
    @Synchronized
    fun haMessoMiPiace(id: String): Boolean {
        val miePiaciuti = radice.optJSONArray(CHIAVE_MIPIACE) ?: return false
        for (i in 0 until miePiaciuti.length()) {
            if (miePiaciuti.optString(i) == id) return true
        }
        return false
    }

    @Synchronized
    fun segnaMiPiace(id: String) {
        // The guard keeps one entry per id, so this phone's vote counts once.
        if (haMessoMiPiace(id)) return
        val miePiaciuti = radice.optJSONArray(CHIAVE_MIPIACE) ?: JSONArray()
        miePiaciuti.put(id)
        radice.put(CHIAVE_MIPIACE, miePiaciuti)
        scriviSuDisco()
    }

    /** Toglie questo telefono dai mi piace di un messaggio. */
    @Synchronized
    fun togliMiPiace(id: String) {
        val miePiaciuti = radice.optJSONArray(CHIAVE_MIPIACE) ?: return
        // Rebuilt rather than edited in place; every occurrence of id is dropped.
        val rinnovati = JSONArray()
        for (i in 0 until miePiaciuti.length()) {
            val uno = miePiaciuti.optString(i)
            if (uno != id) rinnovati.put(uno)
        }
        radice.put(CHIAVE_MIPIACE, rinnovati)
        scriviSuDisco()
    }

    /**
     * Alterna il mi piace sulla prova locale: il contatore esce da qui.
     * Restituisce il nuovo conteggio.
     */
    @Synchronized
    fun alternaMiPiaceProvaLocale(id: String): Int {
        val prove = radice.optJSONArray(CHIAVE_PROVA) ?: return 0
        // Read before anything changes, since it picks both the new count and which list update
        // runs below.
        val giaMessoMiPiace = haMessoMiPiace(id)
        // The count is set outright, never added to: a local trial only ever holds this phone's
        // single vote. Already liked gives 0 and the id leaves the list; otherwise 1 and it is
        // added.
        val nuovoConteggio = if (giaMessoMiPiace) 0 else 1
        for (i in 0 until prove.length()) {
            // optJSONObject hands back the object stored in radice, so put changes it in place;
            // every trial sharing this id gets the same count.
            prove.optJSONObject(i)?.let { messaggio ->
                if (messaggio.optString("id") == id) messaggio.put("mi_piace", nuovoConteggio)
            }
        }
        if (giaMessoMiPiace) togliMiPiace(id) else segnaMiPiace(id)
        scriviSuDisco()
        return nuovoConteggio
    }

    // ---------------------------------------------------------------------
    // Copia locale della bacheca
    // ---------------------------------------------------------------------

    @Synchronized
    fun salvaCopia(comune: String, messaggiPerCorsia: Map<Corsia, List<MessaggioBacheca>>, scaricataMs: Long) {
        val copie = radice.optJSONObject(CHIAVE_COPIE) ?: JSONObject()
        // scaricataMs must be above zero, or leggiCopia treats this copy as absent.
        val copia = JSONObject().put("scaricata_ms", scaricataMs)
        val corsie = JSONObject()
        for ((corsia, messaggi) in messaggiPerCorsia) {
            corsie.put(corsia.chiave, JSONArray(messaggi.map { daMessaggio(it) }))
        }
        copia.put(CHIAVE_CORSIE, corsie)
        // A new download replaces the whole previous copy for that comune; " Roma " and "roma"
        // share one key.
        copie.put(chiaveComune(comune), copia)
        radice.put(CHIAVE_COPIE, copie)
        scriviSuDisco()
    }

    @Synchronized
    fun leggiCopia(comune: String): CopiaLocale? {
        val copie = radice.optJSONObject(CHIAVE_COPIE) ?: return null
        val copia = copie.optJSONObject(chiaveComune(comune)) ?: return null
        val scaricataMs = copia.optLong("scaricata_ms", 0L)
        // An entry without a positive download time counts as no copy at all.
        if (scaricataMs <= 0L) return null
        val corsie = copia.optJSONObject(CHIAVE_CORSIE) ?: JSONObject()
        // Every Corsia gets a list, empty when the copy has none; entries aMessaggio rejects are
        // left out.
        val perCorsia = Corsia.values().associateWith { corsia ->
            val messaggi = corsie.optJSONArray(corsia.chiave) ?: JSONArray()
            (0 until messaggi.length()).mapNotNull { i -> aMessaggio(messaggi.optJSONObject(i)) }
        }
        return CopiaLocale(scaricataMs, perCorsia)
    }

    // ---------------------------------------------------------------------
    // Prove locali
    // ---------------------------------------------------------------------

    @Synchronized
    fun aggiungiProvaLocale(messaggio: MessaggioBacheca) {
        val prove = radice.optJSONArray(CHIAVE_PROVA) ?: JSONArray()
        prove.put(daMessaggio(messaggio))
        radice.put(CHIAVE_PROVA, prove)
        scriviSuDisco()
    }

    /** Gli annunci di prova ancora validi per questo comune. */
    @Synchronized
    fun messaggiProvaLocale(comune: String, adessoMs: Long = System.currentTimeMillis()): List<MessaggioBacheca> {
        val prove = radice.optJSONArray(CHIAVE_PROVA) ?: return emptyList()
        return (0 until prove.length())
            .mapNotNull { aMessaggio(prove.optJSONObject(it)) }
            .filter { it.scadenzaMs > adessoMs && it.comune.equals(comune, ignoreCase = true) }
    }

    @Synchronized
    fun potaProvaLocale(adessoMs: Long = System.currentTimeMillis()) {
        val prove = radice.optJSONArray(CHIAVE_PROVA) ?: return
        val daTenere = JSONArray()
        for (i in 0 until prove.length()) {
            val messaggio = aMessaggio(prove.optJSONObject(i)) ?: continue
            // Strict comparison: a trial expiring exactly at adessoMs is dropped. Kept entries are
            // re-serialised, so only fields daMessaggio writes survive; unreadable ones are
            // discarded.
            if (messaggio.scadenzaMs > adessoMs) daTenere.put(daMessaggio(messaggio))
        }
        radice.put(CHIAVE_PROVA, daTenere)
        scriviSuDisco()
    }

    /**
     * "Mi serve ancora" su una prova locale: estende soltanto la vita sul telefono.
     */
    @Synchronized
    fun rinnovaProvaLocale(id: String, adessoMs: Long = System.currentTimeMillis()): Boolean {
        val prove = radice.optJSONArray(CHIAVE_PROVA) ?: return false
        var trovata = false
        for (i in 0 until prove.length()) {
            val messaggio = prove.optJSONObject(i) ?: continue
            if (messaggio.optString("id") == id) {
                // Expiry restarts from now rather than extending the old one: renewing at 1,000 ms
                // gives 1,000 + 259,200,000 (3 × 86,400,000) = 259,201,000, however often it was
                // renewed before.
                messaggio.put("scadenza_ms", adessoMs + FINESTRA_PROVA_MS)
                trovata = true
            }
        }
        // Every entry with this id is renewed; when none matches, nothing is written.
        if (trovata) scriviSuDisco()
        return trovata
    }

    /** "Non serve piu'": la prova viene tolta dal telefono. */
    @Synchronized
    fun ritiraProvaLocale(id: String): Boolean {
        val prove = radice.optJSONArray(CHIAVE_PROVA) ?: return false
        val daTenere = JSONArray()
        var trovata = false
        for (i in 0 until prove.length()) {
            val messaggio = prove.optJSONObject(i) ?: continue
            if (messaggio.optString("id") == id) {
                trovata = true
            } else {
                // Non-object entries are skipped by continue, so they vanish too once any match is
                // found and the array is saved.
                daTenere.put(messaggio)
            }
        }
        if (trovata) {
            radice.put(CHIAVE_PROVA, daTenere)
            scriviSuDisco()
        }
        return trovata
    }

    // ---------------------------------------------------------------------
    // Lettura e scrittura su disco
    // ---------------------------------------------------------------------

    private fun leggiDaDisco(): JSONObject {
        if (!file.exists()) return JSONObject()
        return try {
            // Any read or parse failure yields an empty store; the next write then replaces the
            // file with it.
            JSONObject(file.readText())
        } catch (_: Exception) {
            // Un file corrotto si tratta come vuoto.
            JSONObject()
        }
    }

    private fun scriviSuDisco() {
        try {
            // Prima un file provvisorio, poi la rinomina: un'interruzione non lascia mai un file a meta'.
            val provvisorio = File(cartella, NOME_FILE_TEMPORANEO)
            provvisorio.writeText(radice.toString())
            if (!provvisorio.renameTo(file)) {
                // Se la rinomina non riesce si scrive direttamente sul file definitivo.
                file.writeText(radice.toString())
                provvisorio.delete()
            }
        } catch (_: Exception) {
            // Un disco che non scrive non deve fermare l'applicazione: la memoria resta in RAM
            // e si riscrivera' alla prossima modifica.
        }
    }

    /**
     * Locale.ROOT keeps the key independent of the device language, where lowercasing can map some
     * letters differently.
     */
    private fun chiaveComune(comune: String) = comune.trim().lowercase(Locale.ROOT)

    private fun daMessaggio(m: MessaggioBacheca): JSONObject = JSONObject()
        .put("id", m.id)
        .put("corsia", m.corsia.chiave)
        .put("comune", m.comune)
        .put("nome", m.nome)
        .put("pubblicato_ms", m.pubblicatoMs)
        .put("scadenza_ms", m.scadenzaMs)
        .put("testo", m.testo ?: JSONObject.NULL)
        .put("nome_cercato", m.nomeCercato ?: JSONObject.NULL)
        .put("legame", m.legame ?: JSONObject.NULL)
        .put("zona", m.zona ?: JSONObject.NULL)
        .put("contatto_pubblico", m.contattoPubblico ?: JSONObject.NULL)
        .put("prova_locale", m.provaLocale)
        .put("mi_piace", m.miPiace)

    private fun aMessaggio(o: JSONObject?): MessaggioBacheca? {
        if (o == null) return null
        val id = o.optString("id").takeIf { it.isNotEmpty() } ?: return null
        val corsia = Corsia.daChiave(o.optString("corsia")) ?: return null
        return MessaggioBacheca(
            id = id,
            corsia = corsia,
            comune = o.optString("comune"),
            nome = o.optString("nome"),
            pubblicatoMs = o.optLong("pubblicato_ms", 0L),
            scadenzaMs = o.optLong("scadenza_ms", 0L),
            testo = o.takeUnless { it.isNull("testo") }?.optString("testo"),
            nomeCercato = o.takeUnless { it.isNull("nome_cercato") }?.optString("nome_cercato"),
            legame = o.takeUnless { it.isNull("legame") }?.optString("legame"),
            zona = o.takeUnless { it.isNull("zona") }?.optString("zona"),
            contattoPubblico = o.takeUnless { it.isNull("contatto_pubblico") }?.optString("contatto_pubblico"),
            provaLocale = o.optBoolean("prova_locale", false),
            miPiace = o.optInt("mi_piace", 0),
        )
    }

    companion object {
        private const val NOME_FILE = "bacheca_locale.json"
        private const val NOME_FILE_TEMPORANEO = "bacheca_locale.json.nuovo"

        private const val CHIAVE_DISPOSITIVO = "id_dispositivo"

        private const val CHIAVE_CHIAVI = "chiavi"
        private const val CHIAVE_COPIE = "copie"
        private const val CHIAVE_CORSIE = "corsie"
        private const val CHIAVE_PROVA = "prova"
        private const val CHIAVE_MIPIACE = "mi_piace"

        /** Tre giorni di vita aggiunti a una prova locale, nuova o rinnovata. */
        internal const val FINESTRA_PROVA_MS = 259_200_000L

        @Volatile
        private var istanza: MemoriaBacheca? = null

        fun ottieni(context: Context): MemoriaBacheca =
            istanza ?: synchronized(this) {
                istanza ?: MemoriaBacheca(context.applicationContext.filesDir).also { istanza = it }
            }
    }
}
