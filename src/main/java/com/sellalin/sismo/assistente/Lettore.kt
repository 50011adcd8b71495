/*
 * Speaks instruction sentences aloud in Italian through Android TextToSpeech. The engine starts
 * asynchronously and sets a readiness flag; leggi does nothing until then, taci stops speech, and
 * rilascia also shuts the engine down.
 */
package com.sellalin.sismo.assistente

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Lettura a voce alta delle istruzioni. */
class Lettore(context: Context) {
    private var pronto = false
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { stato ->
        pronto = stato == TextToSpeech.SUCCESS
    }

    fun leggi(frasi: List<String>) {
        // Sentences that arrive before initialisation succeeds are dropped, not queued.
        if (!pronto) return
        tts.language = Locale.ITALIAN
        tts.setSpeechRate(0.9f)
        // The first sentence flushes any earlier speech. Later sentences and the 400 ms silences
        // are appended, so each sentence is followed by a pause.
        frasi.forEachIndexed { i, riga ->
            tts.speak(riga, if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, "sismo")
            tts.playSilentUtterance(400, TextToSpeech.QUEUE_ADD, "pausa")
        }
    }

    fun taci() {
        try {
            tts.stop()
        } catch (e: Exception) {
        }
    }

    fun rilascia() {
        try {
            tts.stop()
            tts.shutdown()
        } catch (e: Exception) {
        }
    }
}
