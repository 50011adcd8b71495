/*
 * Maps four rough times of day to a whole hour from 0 to 23, which MotoreSimulazione applies to
 * today or to yesterday, plus a text key.
 */
package com.sellalin.sismo.simulazione

/**
 * A che ora del giorno avviene la scossa immaginata. Basta un'indicazione grezza: l'ora
 * viene applicata a oggi o a ieri, così ogni momento qui è un istante già passato.
 */
enum class MomentoDelGiorno(val ora: Int, val chiave: String) {
    NOTTE(3, "simulazione.ora_notte"),
    MATTINA(9, "simulazione.ora_mattina"),
    POMERIGGIO(15, "simulazione.ora_pomeriggio"),
    SERA(21, "simulazione.ora_sera"),
}
