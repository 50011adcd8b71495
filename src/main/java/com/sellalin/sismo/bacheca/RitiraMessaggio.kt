package com.sellalin.sismo.bacheca

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Ritira un messaggio dalla bacheca. */
private fun ritiraMessaggio(
    scope: CoroutineScope,
    memoria: MemoriaBacheca,
    azioneInCorsoId: MutableState<String>,
    esitoOperazione: MutableState<String>,
    richiestaAggiornamento: MutableState<Int>,
): (MessaggioBacheca) -> Unit = { messaggio ->
    ritira(
        scope, memoria, azioneInCorsoId, esitoOperazione,
        richiestaAggiornamento, messaggio,
    )
}
