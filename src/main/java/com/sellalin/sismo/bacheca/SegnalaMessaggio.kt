package com.sellalin.sismo.bacheca

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Segnala un messaggio della bacheca. */
private fun segnalaMessaggio(
    scope: CoroutineScope,
    azioneInCorsoId: MutableState<String>,
    esitoOperazione: MutableState<String>,
    richiestaAggiornamento: MutableState<Int>,
): (MessaggioBacheca) -> Unit = { messaggio ->
    segnala(
        scope, azioneInCorsoId, esitoOperazione,
        richiestaAggiornamento, messaggio,
    )
}
