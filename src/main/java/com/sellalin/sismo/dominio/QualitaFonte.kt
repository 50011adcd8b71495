package com.sellalin.sismo.dominio

/**
 * Provenienza del livello: MISURATO = da un'intensità misurata; RACCONTATO = riportato
 * dall'utente; STIMATO = dalla relazione di attenuazione; IGNOTO = nessuna fonte
 * utilizzabile.
 */
enum class QualitaFonte {
    MISURATO,
    RACCONTATO,
    STIMATO,
    /**
     * In MotoreLivello.calcola, IGNOTO always comes with level -1.
     */
    IGNOTO,
}
