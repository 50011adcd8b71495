package com.sellalin.sismo.bacheca

/** Segnala un messaggio (senza chiave). */
internal suspend fun segnalaEsito(m: MessaggioBacheca): EsitoAzione = ClienteBacheca.segnala(m.id)
