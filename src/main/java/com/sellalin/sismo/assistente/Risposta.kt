package com.sellalin.sismo.assistente

import com.sellalin.sismo.dati.SchedaConoscenza

/**
 * [frasi] è il discorso da mostrare. [perche] resta separato, così chi la mostra
 * può scegliere se farlo vedere.
 */
data class Risposta(
    val frasi: List<String>,
    val perche: String?,
    val scheda: SchedaConoscenza?,
    val tasto: TastoFinale
)
