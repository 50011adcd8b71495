/*
 * Builds a fake earthquake from a filled-in scenario around the user's position and has
 * MotoreLivello rate it. componi calls evento, which uses puntoADistanza to move the position
 * along a great circle and istanteDelMomento to date the event. It then hands the event, the
 * position and the paired answer to MotoreLivello.calcola. The object holds no state between
 * calls.
 */
package com.sellalin.sismo.simulazione

import com.sellalin.sismo.dominio.EventoSismico
import com.sellalin.sismo.dominio.Geodesia
import com.sellalin.sismo.dominio.LivelloLocale
import com.sellalin.sismo.dominio.MotoreLivello
import com.sellalin.sismo.dominio.PosizioneUtente
import java.util.Calendar
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Il cuore della simulazione: monta l'evento finto dallo scenario e lo fa valutare a
 * `MotoreLivello`.
 */
object MotoreSimulazione {

    /** Prefisso dell'id dell'evento simulato. */
    const val PREFISSO_ID = "PROVA-"

    /**
     * Monta lo scenario, se c'è una posizione da cui misurare. Senza posizione l'evento del
     * risultato è `null`.
     */
    fun componi(
        scenario: ScenarioSimulato,
        posizione: PosizioneUtente?,
        luogo: String,
        oraMs: Long = System.currentTimeMillis(),
    ): RisultatoSimulazione {
        // This is null when posizione is null, yet MotoreLivello.calcola is still called with it,
        // so every result carries a non-null level.
        val evento = evento(scenario, posizione, luogo, oraMs)
        val livello: LivelloLocale = MotoreLivello.calcola(
            evento,
            posizione,
            null,
            scenario.rispostaUtente(),
        )
        return RisultatoSimulazione(evento = evento, livello = livello)
    }

    /** L'evento finto: spostato di `distanzaKm` dalla posizione, nella `direzione` scelta. */
    private fun evento(
        scenario: ScenarioSimulato,
        posizione: PosizioneUtente?,
        luogo: String,
        oraMs: Long,
    ): EventoSismico? {
        if (posizione == null) return null
        val (latitudine, longitudine) = puntoADistanza(
            lat = posizione.latitudine,
            lon = posizione.longitudine,
            distanzaKm = scenario.distanzaKm,
            gradi = scenario.direzione.gradi,
        )
        // The id is PREFISSO_ID followed by oraMs, so an oraMs of 5000 gives PROVA-5000.
        return EventoSismico(
            "$PREFISSO_ID$oraMs",
            istanteDelMomento(scenario.momento, oraMs),
            latitudine,
            longitudine,
            scenario.profonditaKm,
            scenario.magnitudo,
            "",
            luogo,
            false,
        )
    }

    /**
     * Di oggi, a quell'ora, ma sempre nel passato. Se l'ora di oggi non è ancora arrivata (lanci
     * la simulazione di notte e ti immagini una scossa di sera) si torna a ieri: scegliere le 21
     * di quella stessa sera sarebbe un evento datato nel futuro.
     */
    private fun istanteDelMomento(momento: MomentoDelGiorno, oraMs: Long): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = oraMs
        cal.set(Calendar.HOUR_OF_DAY, momento.ora)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // At 02:30 with SERA, 21:00 today is later than oraMs, so one day is taken off; NOTTE's
        // 03:00 is also later, so it moves to yesterday too. An exact match keeps today.
        if (cal.timeInMillis > oraMs) cal.add(Calendar.DAY_OF_YEAR, -1)
        return cal.timeInMillis
    }

    /**
     * Il punto a [distanzaKm] da quello di partenza, nella direzione data: geodetica diretta
     * sulla sfera.
     */
    fun puntoADistanza(
        lat: Double,
        lon: Double,
        distanzaKm: Double,
        gradi: Double,
    ): Pair<Double, Double> {
        // This is the angular distance in radians: 6371.0088 km of arc make one radian, so 111.2
        // km is about 0.01745 rad, roughly one degree.
        val grandeAngolo = distanzaKm / Geodesia.RAGGIO_TERRESTRE_KM
        val az = Math.toRadians(gradi)
        val la1 = Math.toRadians(lat)
        val lo1 = Math.toRadians(lon)

        // coerceIn keeps the asin argument inside [-1, 1], because rounding can push it slightly
        // past that range and asin would then return NaN.
        val la2 = asin(
            (sin(la1) * cos(grandeAngolo) + cos(la1) * sin(grandeAngolo) * cos(az)).coerceIn(-1.0, 1.0)
        )
        // Due east from lat 0, lon 0 over 111.2 km, la2 stays 0 and atan2 yields the angular
        // distance itself, so the longitude comes out at about 1 degree.
        val lo2 = lo1 + atan2(
            sin(az) * sin(grandeAngolo) * cos(la1),
            cos(grandeAngolo) - sin(la1) * sin(la2),
        )
        return Math.toDegrees(la2) to Math.toDegrees(lo2)
    }
}
