package com.sellalin.sismo.ui.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sellalin.sismo.contenuto.FontiDati
import java.util.Locale

/**
 * Legge ad alta voce, in italiano, le righe che riceve, con il motore di
 * sintesi vocale del telefono.
 */
class LettoreVoce(contesto: Context) {
    /** False se il motore non parte o non ha l'italiano. */
    var italianoDisponibile by mutableStateOf(true)
        private set

    /** True finche' una lettura e' in corso. */
    var inLettura by mutableStateOf(false)
        private set

    private val alMain = Handler(Looper.getMainLooper())
    private val motore: TextToSpeech
    private var pronto = false
    private var codaInAttesa: List<String>? = null
    /** Numero della lettura corrente, usato negli id degli enunciati. */
    private var giro = 0
    /** Id dell'enunciato che chiude la lettura corrente: solo lui spegne
     *  [inLettura]. Letto dai callback del motore. */
    @Volatile private var fineDelGiro: String = ""

    init {
        // The init callback can arrive on another thread, so its state changes are posted to the
        // main thread.
        motore = TextToSpeech(contesto) { stato ->
            // Lo stato si aggiorna sul thread principale.
            alMain.post {
                if (stato == TextToSpeech.SUCCESS) {
                    val esito = motore.setLanguage(Locale.ITALIAN)
                    val manca = esito == TextToSpeech.LANG_MISSING_DATA ||
                            esito == TextToSpeech.LANG_NOT_SUPPORTED
                    italianoDisponibile = !manca
                    pronto = !manca
                    // The voice list exists only once the engine is bound.
                    if (!manca) scegliLaVoceMigliore()
                    // Replays the last list that arrived before the engine was ready. It is
                    // dropped if Italian turned out missing.
                    val inAttesa = codaInAttesa
                    codaInAttesa = null
                    if (!manca && inAttesa != null) leggi(inAttesa)
                } else {
                    italianoDisponibile = false
                }
            }
        }
        // This runs before init completes; the voice is chosen in the init callback.
        motore.setSpeechRate(VELOCITA)
        motore.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {
                Log.i(REGISTRO, "dice $id")
            }
            override fun onDone(id: String?) = seFine(id, "fine")
            override fun onError(id: String?) = seFine(id, "errore")
            override fun onStop(id: String?, interrotto: Boolean) =
                seFine(id, "fermato")
        })
    }

    /** Spegne [inLettura] solo quando finisce l'ultimo enunciato della
     *  lettura corrente. */
    private fun seFine(id: String?, motivo: String) {
        // Callbacks from earlier readings carry an older round number and are ignored, so a
        // flushed reading cannot clear the state of the current one.
        if (id != fineDelGiro) return
        Log.i(REGISTRO, "lettura conclusa ($motivo)")
        // Engine callbacks run off the main thread. The post keeps Compose state writes on the
        // main thread.
        alMain.post { inLettura = false }
    }

    /** Legge le [righe] con una pausa tra l'una e l'altra, interrompendo
     *  la lettura precedente. Se il motore non e' ancora pronto, le tiene
     *  da parte. */
    fun leggi(righe: List<String>) {
        val righePulite = righe
            .map { perLaVoce(it.trim()) }
            .filter { it.isNotEmpty() }
        if (righePulite.isEmpty()) return
        // Only the newest list is kept while waiting. Earlier ones are overwritten.
        if (!pronto) { codaInAttesa = righePulite; return }
        // The round number makes ids unique per reading. For example, the third reading of two
        // lines queues g3-r0, g3-p0, g3-r1, g3-fine.
        giro++
        val fine = "g$giro-fine"
        // Set before QUEUE_FLUSH, so the stop callback of the flushed reading no longer matches.
        fineDelGiro = fine

        var accodate = 0
        // QUEUE_FLUSH discards whatever was still queued from the previous reading.
        if (motore.speak(righePulite.first(), TextToSpeech.QUEUE_FLUSH, null, "g$giro-r0") == TextToSpeech.SUCCESS) {
            accodate++
        }
        // The index starts at 0 from the second line, hence r${indice + 1} for the row.
        for ((indice, riga) in righePulite.drop(1).withIndex()) {
            motore.playSilentUtterance(PAUSA_MS, TextToSpeech.QUEUE_ADD, "g$giro-p$indice")
            if (motore.speak(riga, TextToSpeech.QUEUE_ADD, null, "g$giro-r${indice + 1}") == TextToSpeech.SUCCESS) {
                accodate++
            }
        }
        // Enunciato muto che segna la fine della lettura.
        motore.playSilentUtterance(1L, TextToSpeech.QUEUE_ADD, fine)
        Log.i(REGISTRO, "leggi: ${righePulite.size} righe, $accodate accodate")
        // Stays false if no line was accepted by the engine.
        inLettura = accodate > 0
    }

    /** Interrompe subito la lettura in corso. */
    fun ferma() {
        // Cleared before stop(), so the stop callbacks of this reading are not taken as its end.
        fineDelGiro = ""
        motore.stop()
        inLettura = false
    }

    /** Ferma e rilascia il motore. */
    fun chiudi() {
        motore.stop()
        motore.shutdown()
    }

    /** Scrive per esteso sigle e unita', e legge gli orari come "16 e 15". */
    private fun perLaVoce(testo: String): String = testo
        .replace(Regex("\\bM\\s*(?=\\d)"), "magnitudo ")
        .replace(Regex("\\bMd\\s*(?=\\d)"), "magnitudo durata ")
        .replace(Regex("\\bMl\\s*(?=\\d)", RegexOption.IGNORE_CASE), "magnitudo locale ")
        .replace(Regex("(?<=\\d)\\s*km\\b"), " chilometri")
        .replace(Regex("(?<=\\d)\\s*m\\b"), " metri")
        .replace("INGV", FontiDati.INGV_NOME)
        .replace("DPC", "Dipartimento della Protezione Civile")
        .replace(Regex("\\b(\\d{1,2}):(\\d{2})\\b"), "$1 e $2")

    /** Sceglie, tra le voci italiane installate che non richiedono la rete,
     *  quella di qualita' piu' alta. */
    private fun scegliLaVoceMigliore() {
        // Any failure while listing voices keeps the engine's default voice.
        val miglioreItaliana = runCatching {
            motore.voices
                ?.filter {
                    it.locale?.language == Locale.ITALIAN.language &&
                        !it.isNetworkConnectionRequired &&
                        "notInstalled" !in (it.features ?: emptySet())
                }
                ?.maxByOrNull { it.quality }
        }.getOrNull() ?: return
        runCatching { motore.voice = miglioreItaliana }
        Log.i(REGISTRO,
            "voce scelta: ${miglioreItaliana.name} (qualita' ${miglioreItaliana.quality})")
    }

    private companion object {
        /** Pausa tra una riga e la successiva. */
        const val PAUSA_MS = 450L

        /** Velocita' di lettura. */
        const val VELOCITA = 0.95f

        const val MOTORE_GOOGLE = "com.google.android.tts"
    }
}
