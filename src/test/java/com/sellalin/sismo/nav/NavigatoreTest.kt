package com.sellalin.sismo.nav

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** La pila del Navigatore: vai, indietro, tornaA, ripartiDa. */
class NavigatoreTest {

    @Test
    fun pilaDelleSchermate() {
        val nav = Navigatore("PACE")
        nav.vai("S2")
        nav.vai("S2") // la stessa rotta in cima non si ripete
        nav.vai("S4")
        nav.vai("S3")
        assertEquals(4, nav.profondita)
        assertTrue(nav.contiene("S2"))

        // tornaA toglie tutto quello che sta sopra la rotta.
        nav.tornaA("S2")
        assertEquals("S2", nav.corrente)
        assertEquals(2, nav.profondita)

        // Se la rotta non c'e', tornaA la mette in cima.
        nav.tornaA("S18")
        assertEquals(listOf("S18", 3), listOf(nav.corrente, nav.profondita))

        assertTrue(nav.indietro())
        assertTrue(nav.indietro())
        // La radice non si toglie mai.
        assertFalse(nav.indietro())
        assertEquals("PACE", nav.corrente)

        nav.vai("S2")
        nav.ripartiDa("S12")
        assertEquals(listOf("S12", 1), listOf(nav.corrente, nav.profondita))
        assertFalse(nav.contiene("PACE"))
    }
}
