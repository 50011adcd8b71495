package com.sellalin.sismo.meteo

/**
 * Esito di una richiesta di previsione: temperature, pioggia e vento delle
 * prossime ore, oppure il motivo per cui non si è letto nulla.
 */
sealed class EsitoMeteo {

    /** Temperature in gradi, vento in kilometri l'ora. */
    data class Previsione(
        val temperaturaMinima: Double?,
        val temperaturaMassima: Double?,
        val millimetriDiPioggia: Double,
        val ventoMassimoKmh: Double?,
        val oreCoperte: Int,
        /** Quando il servizio ha risposto, non quando lo si è mostrata. */
        val lettoMs: Long,
    ) : EsitoMeteo() {

        /**
         * The threshold applies to the sum over the hours covered: 0.1 plus 0.1 counts.
         */
        val pioggiaPrevista: Boolean get() = millimetriDiPioggia >= 0.2

        /**
         * With no wind reading the value counts as zero and is never worth mentioning.
         */
        val ventoDaDire: Boolean
            get() = (ventoMassimoKmh ?: 0.0) >= ClienteMeteo.VENTO_DA_DIRE_KMH
    }

    /** Nessuna previsione, con il motivo. */
    data class NonLetto(val perche: String) : EsitoMeteo()
}
