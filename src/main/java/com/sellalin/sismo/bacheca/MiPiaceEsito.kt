package com.sellalin.sismo.bacheca

/** Mette o toglie il "mi piace" e restituisce l'esito. */
internal suspend fun miPiaceEsito(
    giaMesso: Boolean,
    messaggio: MessaggioBacheca,
    memoria: MemoriaBacheca,
): EsitoMiPiace {
    val idDispositivo = memoria.idDispositivo()
    // The caller's giaMesso picks the call: true withdraws this device's like, false adds it.
    return if (giaMesso) {
        ClienteBacheca.ritiraMiPiace(messaggio.id, idDispositivo)
    } else {
        ClienteBacheca.mettiMiPiace(messaggio.id, idDispositivo)
    }
}
