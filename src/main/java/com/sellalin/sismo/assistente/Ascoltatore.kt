/*
 * Wraps the platform SpeechRecognizer to capture one phrase at a time and hand it back through
 * callbacks. The first call to ascolta creates a recognizer, on-device when available and
 * otherwise the system one, and later calls reuse it until rilascia destroys it. The inAscolto
 * flag, shared with the listener, keeps a new session from starting while one is in progress.
 * ferma only stops the current session, so the same recognizer can listen again.
 */
package com.sellalin.sismo.assistente

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Riconoscimento vocale per l'assistente, offline quando disponibile;
 * il riconoscitore si rilascia con rilascia().
 */
class Ascoltatore(private val context: Context) {

    private var riconoscitore: SpeechRecognizer? = null
    /**
     * Set by onReadyForSpeech and cleared by end of speech, error, results, ferma or rilascia;
     * while it is true, ascolta returns without acting.
     */
    private var inAscolto = false

    /** C'e un riconoscitore (offline da Android 13, o quello di sistema). */
    fun disponibile(): Boolean =
        Build.VERSION.SDK_INT >= 33 && SpeechRecognizer.isOnDeviceRecognitionAvailable(context) ||
                SpeechRecognizer.isRecognitionAvailable(context)

    /**
     * The on-device path is taken only on API 33 or higher. Any exception thrown while creating
     * the recognizer becomes null, which ascolta reports through onNiente.
     */
    private fun crea(): SpeechRecognizer? = try {
        when {
            // Offline dove possibile; altrimenti quello di sistema.
            Build.VERSION.SDK_INT >= 33 && SpeechRecognizer.isOnDeviceRecognitionAvailable(context) ->
                SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            SpeechRecognizer.isRecognitionAvailable(context) ->
                SpeechRecognizer.createSpeechRecognizer(context)
            else -> null
        }
    } catch (e: Exception) { null }

    /** Ascolta una frase: onDetto col testo, onNiente se l'ascolto cade o e vuoto. */
    fun ascolta(onDetto: (String) -> Unit, onNiente: () -> Unit) {
        if (inAscolto) return
        // Uses the stored recognizer if there is one, otherwise creates one and stores it; if none
        // can be made, onNiente is called and nothing listens.
        val riconoscitore = this.riconoscitore ?: crea()?.also { this.riconoscitore = it } ?: run {
            onNiente()
            return
        }

        val intento = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it-IT")
            putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        }

        // The listener is set again on each call, so callbacks reach this call's onDetto and
        // onNiente.
        riconoscitore.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) { inAscolto = true }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() { inAscolto = false }
            override fun onError(error: Int) { inAscolto = false; onNiente() }
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
            override fun onResults(results: Bundle?) {
                inAscolto = false
                val detto = results
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                // A null bundle, an empty list or a blank phrase such as "  " all end in onNiente.
                if (!detto.isNullOrBlank()) onDetto(detto) else onNiente()
            }
        })

        // If starting fails, the flag is cleared and onNiente is called, so the caller still gets
        // an outcome.
        try {
            riconoscitore.startListening(intento)
        } catch (e: Exception) {
            inAscolto = false
            onNiente()
        }
    }

    /** Stop a un tap: chiude l'ascolto e lascia il riconoscitore pronto. */
    fun ferma() {
        inAscolto = false
        try { riconoscitore?.stopListening() } catch (e: Exception) {}
    }

    /** In uscita dall'assistente: rilascia il riconoscitore. */
    fun rilascia() {
        inAscolto = false
        try { riconoscitore?.destroy() } catch (e: Exception) {}
        // Cleared so the next ascolta builds a fresh recognizer through crea.
        riconoscitore = null
    }
}
