package com.sellalin.sismo.assistente

/**
 * Il motore quando è spento: non riformula nulla e dice sempre che non c’è.
 *
 * [motivoIndisponibilita] sceglie il testo che spiega perché il motore non lavora.
 */
class MotoreAssente(
    override val nomePubblico: String,
    private val testoNonDisponibile: String,
    private val testoBatteria: String,
    private val testoFaseAcuta: String,
) : MotoreLinguaggio {

    /**
     * Fase acuta o primo minuto dall'evento, poi batteria sotto il 20% fuori carica,
     * altrimenti il testo generico.
     */
    override fun motivoIndisponibilita(condizioni: CondizioniEsecuzione): String = when {
        // The checks run in order, so the acute-phase text wins over the battery text.
        condizioni.faseAcuta -> testoFaseAcuta
        // The range covers 0 to 59 999 ms. A negative value falls through.
        condizioni.msDallEvento in 0 until SogliePartenza.SILENZIO_DOPO_EVENTO_MS -> testoFaseAcuta
        // Battery percentages 0 to 19 count as low, but only when the device is not charging.
        !condizioni.inCarica && condizioni.batteriaPercento in 0 until SogliePartenza.BATTERIA_MINIMA_PERCENTO -> testoBatteria
        else -> testoNonDisponibile
    }

    override fun disponibile(condizioni: CondizioniEsecuzione): Boolean = false

    override fun riformula(richiesta: RichiestaLinguaggio, condizioni: CondizioniEsecuzione): EsitoMotore =
        EsitoMotore.NonDisponibile(motivoIndisponibilita(condizioni))
}
