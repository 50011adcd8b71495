/*
 * Pairs the simulated event, which may be absent, with the level that MotoreLivello computed for
 * it, as returned by MotoreSimulazione.componi.
 */
package com.sellalin.sismo.simulazione

import com.sellalin.sismo.dominio.EventoSismico
import com.sellalin.sismo.dominio.LivelloLocale

data class RisultatoSimulazione(
    /** L'evento simulato; `null` quando la simulazione parte senza una posizione da cui misurare. */
    val evento: EventoSismico?,
    val livello: LivelloLocale,
)
