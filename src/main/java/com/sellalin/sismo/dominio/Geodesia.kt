package com.sellalin.sismo.dominio

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/** Distanza fra due punti sulla terra e distanza vera nello spazio (un po' di trigonometria). */
object Geodesia {

    const val RAGGIO_TERRESTRE_KM = 6371.0088

    /** Distanza lungo la superficie fra epicentro ed un punto (formula dell'haversine). */
    fun distanzaEpicentraleKm(
        latA: Double,
        lonA: Double,
        latB: Double,
        lonB: Double
    ): Double {
        // Any NaN coordinate gives NaN instead of a distance.
        if (latA.isNaN() || lonA.isNaN() ||
            latB.isNaN() || lonB.isNaN()
        ) {
            return Double.NaN
        }
        val lat1 = Math.toRadians(latA)
        val lat2 = Math.toRadians(latB)
        val diffLat = Math.toRadians(latB - latA)
        val diffLon = Math.toRadians(lonB - lonA)
        val a = sin(diffLat / 2) * sin(diffLat / 2) +
                cos(lat1) * cos(lat2) * sin(diffLon / 2) * sin(diffLon / 2)
        // Clamping keeps asin defined when rounding pushes a slightly outside zero to one, as near
        // antipodal points.
        val angoloCentrale = 2 * asin(sqrt(a.coerceIn(0.0, 1.0)))
        return RAGGIO_TERRESTRE_KM * angoloCentrale
    }

    /** Distanza in linea retta dalla sorgente, profondita' compresa. */
    fun distanzaIpocentraleKm(distanzaEpicentraleKm: Double, profonditaKm: Double): Double {
        if (distanzaEpicentraleKm.isNaN()) return Double.NaN
        if (profonditaKm.isNaN()) return Double.NaN
        // Square root of both squared: epicentral 30 km and depth 40 km give 50 km.
        return hypot(distanzaEpicentraleKm, profonditaKm)
    }
}
