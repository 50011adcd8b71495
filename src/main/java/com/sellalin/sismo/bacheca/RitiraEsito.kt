package com.sellalin.sismo.bacheca

/** Ritira con la chiave del messaggio. */
internal suspend fun ritiraEsito(m: MessaggioBacheca, chiave: String): EsitoAzione =
    ClienteBacheca.ritira(m.id, chiave)
