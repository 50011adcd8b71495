package com.sellalin.sismo.bacheca

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Rinnova un messaggio della bacheca. */
private fun rinnovaMessaggio(
    scope: CoroutineScope,
    memoria: MemoriaBacheca,
    azioneInCorsoId: MutableState<String>,
    esitoOperazione: MutableState<String>,
    richiestaAggiornamento: MutableState<Int>,
): (MessaggioBacheca) -> Unit = { messaggio ->
    rinnova(
        scope, memoria, azioneInCorsoId, esitoOperazione,
        richiestaAggiornamento, messaggio,
    )
}
