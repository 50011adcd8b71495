/*
 * Builds the handler that reports a message to the service, sharing the busy id, outcome text and
 * reload counter with the screen. Unlike the other actions it uses no author key, no local memory
 * and no local-proof branch: every message goes to segnalaEsito on the IO dispatcher.
 */
package com.sellalin.sismo.bacheca

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Segnala un messaggio della bacheca. */
internal fun segnalaMessaggio(
    scope: CoroutineScope,
    azioneInCorsoId: MutableState<String?>,
    esitoOperazione: MutableState<String?>,
    richiestaAggiornamento: MutableState<Int>,
): (MessaggioBacheca) -> Unit = { messaggio ->
    segnala(
        scope, azioneInCorsoId, esitoOperazione,
        richiestaAggiornamento, messaggio,
    )
}

/** Segnala il messaggio al servizio e ne mostra l'esito. */
private fun segnala(
    scope: CoroutineScope,
    statoAzione: MutableState<String?>,
    statoEsito: MutableState<String?>,
    statoRichiesta: MutableState<Int>,
    messaggio: MessaggioBacheca,
) {
    var azioneInCorsoId by statoAzione
    var esitoOperazione by statoEsito
    var richiestaAggiornamento by statoRichiesta
    scope.launch {
        // Marks the message busy until the reply arrives.
        azioneInCorsoId = messaggio.id
        when (val esito = withContext(Dispatchers.IO) { segnalaEsito(messaggio) }) {
            EsitoAzione.Ok -> {
                esitoOperazione = dalCatalogo("bacheca.segnalazione.fatto")
                // Only success asks for a reload; an error leaves the list as it is and shows its
                // text.
                richiestaAggiornamento += 1
            }
            is EsitoAzione.Errore -> esitoOperazione = esito.messaggio
        }
        // Cleared after both outcomes.
        azioneInCorsoId = null
    }
}
