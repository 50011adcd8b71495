package com.sellalin.sismo.dominio

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt

/**
 * Relazione di previsione dell'intensità per le regioni crostali attive, nella forma
 * con la distanza ipocentrale (Allen, Wald e Worden, 2012):
 *
 * I = c0 + c1·M + c2·ln(√(R² + Rm²)) [+ c4·ln(R/50) oltre i 50 km],
 * con Rm = m1 + m2·e^(M−5) e R la distanza ipocentrale in km.
 *
 * Dà l'intensità Mercalli modificata; la si legge come intensità MCS, di valore
 * vicino nei gradi che decidono i livelli. Null se un dato manca (NaN, infinito)
 * o è negativo: lì la relazione non si applica.
 */
object RelazioneAllen2012 : RelazioneAttenuazione {

    override val citazione: String =
        "Allen T. I., Wald D. J., Worden C. B. (2012). Intensity attenuation for active " +
            "crustal regions. Journal of Seismology 16, 409-433, doi:10.1007/s10950-012-9278-7"

    // Coefficienti del modello a distanza ipocentrale, come pubblicati.
    private const val C0 = 2.085
    private const val C1 = 1.428
    private const val C2 = -1.402
    private const val C4 = 0.078
    private const val M1 = -0.209
    private const val M2 = 2.042

    /** Oltre questa distanza ipocentrale (km) si aggiunge il termine c4. */
    private const val DISTANZA_CERNIERA_KM = 50.0

    override fun intensitaAttesa(
        magnitudo: Double,
        distanzaEpicentraleKm: Double,
        distanzaIpocentraleKm: Double,
        profonditaKm: Double,
    ): Double? {
        val r = distanzaIpocentraleKm
        if (!magnitudo.isFinite() || !r.isFinite() || r < 0.0) return null
        val rm = M1 + M2 * exp(magnitudo - 5.0)
        val base = C0 + C1 * magnitudo + C2 * ln(sqrt(r * r + rm * rm))
        return if (r <= DISTANZA_CERNIERA_KM) base else base + C4 * ln(r / DISTANZA_CERNIERA_KM)
    }
}
