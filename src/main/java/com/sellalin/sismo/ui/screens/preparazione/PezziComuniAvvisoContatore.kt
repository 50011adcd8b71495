package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.runtime.DisposableEffectResult

import com.sellalin.sismo.ui.common.ContatoreAvvisi

/** Alla fine dell'effetto segnala al contatore che l'avviso esce. */
class PezziComuniAvvisoContatore(private val contatore: ContatoreAvvisi) :
    DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() = contatore.esce()
}
