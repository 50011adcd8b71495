package com.sellalin.sismo.nav

import androidx.compose.runtime.mutableStateListOf

class Navigatore(radice: String) {

    private val pila = mutableStateListOf(radice)

    val corrente: String
        get() = pila.last()

    val profondita: Int
        get() = pila.size

    fun vai(rotta: String) {
        // A route equal to the top is ignored, so repeated taps push no duplicate.
        if (pila.last() != rotta) pila.add(rotta)
    }

    fun indietro(): Boolean {
        // The root is never removed; false means there was nothing to go back to.
        if (pila.size <= 1) return false
        pila.removeAt(pila.lastIndex)
        return true
    }

    /** Dimentica gli schermi precedenti e si ferma su [rotta]. */
    fun ripartiDa(rotta: String) {
        pila.clear()
        pila.add(rotta)
    }

    fun contiene(rotta: String): Boolean = rotta in pila

    /** Torna indietro fin sopra [rotta]. Se non c'è, la accoda sopra la corrente. */
    fun tornaA(rotta: String) {
        val posizione = pila.lastIndexOf(rotta)
        if (posizione < 0) {
            vai(rotta)
        } else {
            // Stops at the last copy of rotta, leaving it on top; earlier copies stay below.
            while (pila.lastIndex > posizione) pila.removeAt(pila.lastIndex)
        }
    }
}
