package com.sellalin.sismo.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Quanti avvisi sono aperti a schermo e quanti sono stati chiusi.
 */
class ContatoreAvvisi {
    var quanti by mutableStateOf(0)
        private set
    var chiusi by mutableStateOf(0)
        private set

    fun entra() { quanti += 1 }
    /**
     * Never goes below zero, so an extra esce is ignored.
     */
    fun esce() { if (quanti > 0) quanti -= 1 }
    fun chiudi() { chiusi += 1 }
    fun azzeraChiusi() { chiusi = 0 }
}
