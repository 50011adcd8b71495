package com.sellalin.sismo.ui.common

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Gestione del tocco sulla cornice dei tasti fissi.
 *
 * Se la cornice si può nascondere, ogni tocco alterna la richiesta di
 * nasconderla.
 */
internal suspend fun PointerInputScope.corniceTastiFissiTap(
    siPuoNascondere: Boolean,
    chiestoDiNascondere: MutableState<Boolean>,
) {
    // If hiding is not allowed, no tap detector runs and the request never changes. Otherwise each
    // tap undoes the previous one.
    if (siPuoNascondere) {
        detectTapGestures(onTap = { chiestoDiNascondere.value = !chiestoDiNascondere.value })
    }
}
