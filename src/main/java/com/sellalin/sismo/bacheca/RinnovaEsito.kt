package com.sellalin.sismo.bacheca

/** Rinnova con la chiave del messaggio. */
internal suspend fun rinnovaEsito(m: MessaggioBacheca, chiave: String): EsitoAzione =
    ClienteBacheca.rinnova(m.id, chiave)
