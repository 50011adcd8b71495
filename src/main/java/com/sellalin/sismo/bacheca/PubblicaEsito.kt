package com.sellalin.sismo.bacheca

/** Pubblica con l'id di questo dispositivo. */
internal suspend fun pubblicaEsito(bozza: BozzaMessaggio, memoria: MemoriaBacheca): EsitoPubblicazione =
    ClienteBacheca.pubblica(bozza, memoria.idDispositivo())
