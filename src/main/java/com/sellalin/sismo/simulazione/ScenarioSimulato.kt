package com.sellalin.sismo.simulazione

import com.sellalin.sismo.dominio.Contesto

/**
 * Lo scenario compilato: le domande che facciamo a chi simula, e nient'altro.
 */
data class ScenarioSimulato(
    val magnitudo: Double,
    /** Profondità della scossa, in chilometri. */
    val profonditaKm: Double,
    /** Distanza dell'epicentro dalla posizione, in chilometri. */
    val distanzaKm: Double,
    val direzione: Direzione,
    val momento: MomentoDelGiorno,
    val contesto: Contesto,
    /** Come te la sei sentita, se hai risposto. */
    val pesoSentita: Int? = null,
    /** Cosa ti risulta sia caduto, se hai risposto. */
    val pesoCaduto: Int? = null,
) {
    /** La risposta nella coppia che il motore si aspetta: o ci sono entrambe o non c'è risposta. */
    fun rispostaUtente(): Pair<Int, Int>? =
        if (pesoSentita != null && pesoCaduto != null) pesoSentita to pesoCaduto else null
}
