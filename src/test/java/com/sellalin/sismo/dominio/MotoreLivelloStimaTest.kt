/*
 * Checks MotoreLivello.calcola with the attenuation relation installed in setup,
 * RelazioneAllen2012. The estimate drops with distance, and an unknown magnitude gives the
 * not-known value. A measurement or a report takes precedence over the estimate. Every quake lies
 * due north of the same point at 10 km depth; dividing by 111.2 turns kilometres into degrees of
 * latitude, so 5 km is about 0.045°.
 */
package com.sellalin.sismo.dominio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 7: la stima del livello con la relazione che l'app imposta all'avvio. */
@RunWith(RobolectricTestRunner::class)
class MotoreLivelloStimaTest {

    private val qui = PosizioneUtente(latitudine = 42.35, longitudine = 13.40, rilevataMs = 0L)

    /** Una scossa di magnitudo [m] a [km] chilometri a nord di [qui], profonda 10 km. */
    private fun scossa(m: Double, km: Double) =
        EventoSismico("e", 1L, qui.latitudine + km / 111.2, qui.longitudine, 10.0, m, "Mw", "prova")

    @Before
    fun imposta() {
        // The relation is a shared setting on the MotoreLivello object, so it is set before each
        // test.
        MotoreLivello.relazione = RelazioneAllen2012
    }

    @Test
    fun stimaCalaConLaDistanzaEMisuraERaccontoVincono() {
        val vicino = MotoreLivello.calcola(scossa(5.5, 5.0), qui, null, null)
        val lontano = MotoreLivello.calcola(scossa(5.5, 80.0), qui, null, null)
        assertEquals(QualitaFonte.STIMATO, vicino.qualita)
        assertEquals(QualitaFonte.STIMATO, lontano.qualita)
        // Same magnitude at 5 and 80 km: the nearer quake must give a strictly larger n, and the
        // farther one must not go below 0.
        assertTrue("${vicino.n} > ${lontano.n}", lontano.n >= 0 && vicino.n > lontano.n)

        // A NaN magnitude cannot be estimated, so the result is the not-known value with quality
        // IGNOTO.
        val ignota = MotoreLivello.calcola(scossa(Double.NaN, 5.0), qui, null, null)
        assertEquals(MotoreLivello.LIVELLO_NON_NOTO, ignota.n)
        assertEquals(QualitaFonte.IGNOTO, ignota.qualita)

        // With a measurement of 3.0 and the pair 0 to 4, the result is 1 and MISURATO, whatever
        // the close 5.5 estimate would give.
        val misurato = MotoreLivello.calcola(scossa(5.5, 5.0), qui, 3.0, 0 to 4)
        assertEquals(1, misurato.n)
        assertEquals(QualitaFonte.MISURATO, misurato.qualita)
        // With no measurement, the pair 0 to 0 alone decides: 0 and RACCONTATO.
        val raccontato = MotoreLivello.calcola(scossa(5.5, 5.0), qui, null, 0 to 0)
        assertEquals(0, raccontato.n)
        assertEquals(QualitaFonte.RACCONTATO, raccontato.qualita)
    }
}
