package com.sellalin.sismo.assistente

/**
 * Un motore linguistico che riformula in linguaggio chiaro.
 */
interface MotoreLinguaggio {

    /** Come questo motore si nomina davanti a chi legge. */
    val nomePubblico: String

    /** Se il motore può lavorare in questo istante, dato lo stato del dispositivo. */
    fun disponibile(condizioni: CondizioniEsecuzione): Boolean

    /** Il testo che spiega perché il motore non può lavorare nelle [condizioni] date. */
    fun motivoIndisponibilita(condizioni: CondizioniEsecuzione): String

    /**
     * Riformula in linguaggio chiaro la [richiesta].
     */
    fun riformula(richiesta: RichiestaLinguaggio, condizioni: CondizioniEsecuzione): EsitoMotore
}
