package com.sellalin.sismo.assistente

import com.sellalin.sismo.dati.SchedaConoscenza

/** Esito di un recupero: la scheda e quanto è pertinente alla domanda. */
data class EsitoRecupero(val scheda: SchedaConoscenza, val punteggio: Double)
