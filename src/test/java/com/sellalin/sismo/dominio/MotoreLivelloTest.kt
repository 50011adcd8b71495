/*
 * Tests two rules of MotoreLivello: which source wins when a level is computed, and the hysteresis
 * that holds back a drop. The precedence test installs a relation that returns 5.0 for any input,
 * so its results depend only on the precedence rules. The teardown sets the relation back to null
 * because it is shared state on the object and would otherwise leak into other tests.
 */
package com.sellalin.sismo.dominio

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Le regole di MotoreLivello: precedenza delle fonti e isteresi. */
class MotoreLivelloTest {

    private val evento = EventoSismico("e1", 0L, 42.35, 13.40, 10.0, 5.5, "Mw", "L'Aquila")
    private val posizione = PosizioneUtente(42.40, 13.45, rilevataMs = 0L)

    @After
    fun via() { MotoreLivello.relazione = null }

    @Test
    fun misuraBatteRaccontoCheBatteStima() {
        // Anonymous relation that ignores its arguments and always returns intensity 5.0.
        MotoreLivello.relazione = object : RelazioneAttenuazione {
            override val citazione = "prova"
            override fun intensitaAttesa(magnitudo: Double, distanzaEpicentraleKm: Double,
                distanzaIpocentraleKm: Double, profonditaKm: Double) = 5.0
        }
        val misurato = MotoreLivello.calcola(evento, posizione, 7.0, 0 to 4)
        // A measurement of 7.0 wins over both the pair and the fixed estimate, giving 3 and
        // MISURATO.
        assertEquals(3 to QualitaFonte.MISURATO, misurato.n to misurato.qualita)
        // Una misura NaN non conta: vince il racconto.
        val raccontato = MotoreLivello.calcola(evento, posizione, Double.NaN, 1 to 3)
        assertEquals(3 to QualitaFonte.RACCONTATO, raccontato.n to raccontato.qualita)
        val stimato = MotoreLivello.calcola(evento, posizione, null, null)
        // With neither a measurement nor a pair, the fixed intensity of 5.0 gives 2 and STIMATO.
        assertEquals(2 to QualitaFonte.STIMATO, stimato.n to stimato.qualita)
        // Senza posizione non si stima: livello ignoto.
        val ignoto = MotoreLivello.calcola(evento, null, null, null)
        assertEquals(MotoreLivello.LIVELLO_NON_NOTO to QualitaFonte.IGNOTO, ignoto.n to ignoto.qualita)
    }

    @Test
    fun isteresiTrattieneIlCaloEntroUnOra() {
        // Only n and the timestamp matter to the hysteresis here, so the text fields are left
        // empty.
        fun livello(n: Int, ms: Long) = LivelloLocale(n, "", QualitaFonte.STIMATO, "", ms)
        val prima = livello(3, 0L)
        val dieciMinuti = 600_000L

        // A drop from 3 to 1 ten minutes (600,000 ms) after the previous level, which was set at
        // 0, is held at 3 and flagged as held.
        val calo = MotoreLivello.applicaIsteresi(prima, livello(1, dieciMinuti), dieciMinuti)
        assertEquals(3, calo.n)
        assertTrue(calo.trattenutoDaIsteresi)

        // A rise is applied immediately and marked salito.
        val salita = MotoreLivello.applicaIsteresi(prima, livello(4, dieciMinuti), dieciMinuti)
        assertEquals(4, salita.n)
        assertTrue(salita.salito)

        // One millisecond past the window, counted from the previous level's time of 0, the drop
        // goes through and is no longer flagged.
        val dopo = MotoreLivello.FINESTRA_ISTERESI_MS + 1
        val scaduta = MotoreLivello.applicaIsteresi(prima, livello(1, dopo), dopo)
        assertEquals(1, scaduta.n)
        assertFalse(scaduta.trattenutoDaIsteresi)
    }
}
