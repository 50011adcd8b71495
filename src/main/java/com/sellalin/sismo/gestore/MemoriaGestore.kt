package com.sellalin.sismo.gestore

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Copia delle comunicazioni del gestore in `filesDir/comunicazioni_gestore.json`. Scrittura: file
 * temporaneo → rinomino → a mano se il rinomino fallisce. Se manca o è corrotta la lettura dà null.
 */
class MemoriaGestore private constructor(private val cartella: File) {

    private val file: File = File(cartella, NOME_FILE)

    /** Scrive la copia in un colpo solo. */
    fun salvaCopia(messaggi: List<ComunicazioneGestore>, scaricataMs: Long) {
        val radice = JSONObject().apply {
            put(K_SCARICATA, scaricataMs)
            val coda = JSONArray()
            messaggi.forEach { coda.put(aJson(it)) }
            put(K_MESSAGGI, coda)
        }
        scriviSuDisco(radice)
    }

    /** L'ultima copia salvata, o null se manca o non è leggibile. */
    fun leggiCopia(): CopiaGestore? {
        if (!file.exists()) return null
        // Unparseable content is treated like a missing file.
        val radice = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return null
        val scaricata = radice.optLong(K_SCARICATA, 0L)
        // A missing or non-positive timestamp makes the whole copy count as absent, even if
        // messages exist.
        if (scaricata <= 0L) return null
        val coda = radice.optJSONArray(K_MESSAGGI) ?: JSONArray()
        // Entries that are not objects, or that daJson rejects, are dropped instead of failing the
        // read.
        val messaggi = (0 until coda.length()).mapNotNull { daJson(coda.optJSONObject(it)) }
        return CopiaGestore(scaricata, messaggi)
    }

    /** Cancella la copia salvata. */
    fun cancellaCopia() {
        runCatching { file.delete() }
    }

    /**
     * Null optionals become JSON null, so every key is always present.
     */
    private fun aJson(m: ComunicazioneGestore): JSONObject = JSONObject()
        .put("tipo", ClienteGestore.TIPO_ATTESO)
        .put("id", m.id)
        .put("titolo", m.titolo ?: JSONObject.NULL)
        .put("testo", m.testo)
        .put("mittente", m.mittente ?: JSONObject.NULL)
        .put("destinatoA", m.destinatoA ?: JSONObject.NULL)
        .put("inviatoMs", m.inviatoMs)

    /** Riuso daJson di ClienteGestore. */
    private fun daJson(o: JSONObject?): ComunicazioneGestore? = ClienteGestore.daJson(o)

    /**
     * Any I/O failure is swallowed, so saving never throws.
     */
    private fun scriviSuDisco(radice: JSONObject) {
        runCatching {
            val temp = File(cartella, NOME_FILE_TEMPORANEO)
            temp.writeText(radice.toString())

            // Writing a temporary file first means a failed write leaves the previous copy
            // untouched.
            if (!temp.renameTo(file)) {
                // Se il rinomino fallisce scrivo direttamente.
                file.writeText(radice.toString())
                temp.delete()
            }
        }
    }

    companion object {
        private const val K_SCARICATA = "scaricata_ms"
        private const val K_MESSAGGI = "messaggi"
        private const val NOME_FILE = "comunicazioni_gestore.json"
        private const val NOME_FILE_TEMPORANEO = "comunicazioni_gestore.json.nuovo"

        fun ottieni(context: Context): MemoriaGestore = MemoriaGestore(context.filesDir)
    }
}
