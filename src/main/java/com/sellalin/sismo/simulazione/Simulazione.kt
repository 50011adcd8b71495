/*
 * Holds the app-wide simulation state as Compose mutable state, so composables that read these
 * fields recompose when they change. Only this object writes the fields. avvia enters with a built
 * scenario, marchiaDaNotifica enters from a notification with nothing built, and esci or
 * interrompiPerEventoVero clear everything. The DaMostrare methods choose between these values and
 * ArchivioLocale depending on attiva.
 */
package com.sellalin.sismo.simulazione

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sellalin.sismo.dati.ArchivioLocale
import com.sellalin.sismo.dominio.Contesto
import com.sellalin.sismo.dominio.EventoSismico
import com.sellalin.sismo.dominio.LivelloLocale

/**
 * Quale evento sta mostrando la UI: lo scenario finto durante una simulazione, altrimenti l'ultimo
 * vero dall'archivio. Lo stato della simulazione vive solo in memoria.
 */
object Simulazione {
    var attiva by mutableStateOf(false)
        private set
    var scenario by mutableStateOf<ScenarioSimulato?>(null)
        private set
    var evento by mutableStateOf<EventoSismico?>(null)
        private set
    var livello by mutableStateOf<LivelloLocale?>(null)
        private set
    /** La profondità a cui tornare all'uscita dalla simulazione. */
    var profonditaDiRientro by mutableStateOf(0)
        private set
    /** `true` quando la simulazione è stata aperta da una notifica, senza scenario. */
    var daNotifica by mutableStateOf(false)
        private set

    /**
     * Calling this again while already active replaces the scenario, event and level but keeps the
     * first return depth; it also clears daNotifica.
     */
    fun avvia(scenario: ScenarioSimulato, risultato: RisultatoSimulazione, profondita: Int) {
        /** Se la simulazione è già attiva si conserva la profondità di rientro di quando si è entrati. */
        if (!attiva) profonditaDiRientro = profondita
        this.scenario = scenario
        evento = risultato.evento
        livello = risultato.livello
        daNotifica = false
        attiva = true
    }

    /** Il tocco dalla notifica: si entra nella simulazione ma non si monta nulla. */
    fun marchiaDaNotifica(profondita: Int) {
        // Returns with no changes when a simulation is already active, so a notification tap never
        // discards a scenario in progress or its return depth.
        if (attiva) return
        profonditaDiRientro = profondita
        scenario = null
        evento = null
        livello = null
        daNotifica = true
        attiva = true
    }

    /** Chiude la simulazione e azzera tutto lo stato. */
    fun esci() {
        attiva = false
        scenario = null
        evento = null
        livello = null
        daNotifica = false
        profonditaDiRientro = 0
    }

    /**
     * Chiude la simulazione all'arrivo di un evento vero. Restituisce `true` se una simulazione
     * era attiva.
     */
    fun interrompiPerEventoVero(): Boolean {
        // Clears the same fields as esci; the Boolean tells the caller whether a simulation was
        // actually cut short.
        if (!attiva) return false
        attiva = false
        scenario = null
        evento = null
        livello = null
        daNotifica = false
        profonditaDiRientro = 0
        return true
    }

    /** L'evento finto durante la simulazione, altrimenti l'ultimo dell'archivio se è aperto. */
    fun eventoDaMostrare(): EventoSismico? =
        if (attiva) evento else if (ArchivioLocale.eAperto()) ArchivioLocale.ultimoEvento() else null

    /** Il livello che accompagna `eventoDaMostrare`. */
    fun livelloDaMostrare(): LivelloLocale? =
        if (attiva) livello else if (ArchivioLocale.eAperto()) ArchivioLocale.livello() else null

    /** Il contesto dello scenario durante la simulazione, altrimenti `Contesto.IGNOTO`. */
    fun contestoDaMostrare(): Contesto =
        if (attiva) scenario?.contesto ?: Contesto.IGNOTO else Contesto.IGNOTO
}
