package com.sellalin.sismo.bacheca

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Pubblica la bozza sulla bacheca. */
private fun pubblicaBozza(
    scope: CoroutineScope,
    configurato: Boolean,
    memoria: MemoriaBacheca,
    reteDisponibile: Boolean,
    invioInCorso: MutableState<Boolean>,
    esitoOperazione: MutableState<String>,
    mostraComposizione: MutableState<Boolean>,
    richiestaAggiornamento: MutableState<Int>,
): (BozzaMessaggio) -> Unit = { bozza ->
    pubblica(
        scope, configurato, memoria, reteDisponibile,
        invioInCorso, esitoOperazione, mostraComposizione,
        richiestaAggiornamento, bozza,
    )
}
