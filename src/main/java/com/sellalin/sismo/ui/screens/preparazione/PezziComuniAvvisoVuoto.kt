package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.runtime.DisposableEffectResult

/* Effetto senza nulla da rilasciare. */
class PezziComuniAvvisoVuoto : DisposableEffectResult {
    /**
     * Returned when the effect has nothing to undo, so dispose does nothing.
     */
    override fun dispose() {}
}
