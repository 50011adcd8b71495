package com.sellalin.sismo.bacheca

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Mette o toglie il proprio "mi piace" a un messaggio della bacheca. */
private fun miPiaceMessaggio(
    scope: CoroutineScope,
    memoria: MemoriaBacheca,
    reteDisponibile: Boolean,
    azioneInCorsoId: MutableState<String>,
    esitoOperazione: MutableState<String>,
    richiestaAggiornamento: MutableState<Int>,
): (MessaggioBacheca) -> Unit = { messaggio ->
    miPiace(
        scope, memoria, reteDisponibile, azioneInCorsoId,
        esitoOperazione, richiestaAggiornamento, messaggio,
    )
}
