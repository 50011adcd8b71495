package com.sellalin.sismo.bacheca

import androidx.compose.runtime.MutableState

/** Rilegge la bacheca del comune scelto e restituisce il nuovo esito. */
internal suspend fun letturaComuneEsito(comune: MutableState<String>): EsitoLettura =
    ClienteBacheca.leggi(comune.value)
