package com.sellalin.sismo.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.atomic.AtomicLong

/**
 * Il foglietto su cui ogni pezzo della schermata annota ciò che va letto a voce.
 */
class VoceSchermata {
    /**
     * State map, so anything reading righe is updated when pieces are added, removed or changed.
     */
    private val pezzi = mutableStateMapOf<Long, Pezzo>()
    private var dichiarate by mutableStateOf<List<String>>(emptyList())

    /** Ciò che va letto, in ordine: prima ciò che abbiamo in alto, poi a sinistra di quello. */
    val righe: List<String>
        get() {
            // Sorts by window y, then x, then creation order. Pieces not yet positioned sit at
            // MAX_VALUE, so they come last.
            val dallaPiuAlta = compareBy<Pezzo>({ it.alto }, { it.sinistra }, { it.ordine })

            val letti =
                pezzi.values.sortedWith(dallaPiuAlta)
                    .map { it.testo.trim() }
                    .filter { it.isNotEmpty() }

            // toglie le righe uguali a quella appena prima
            val unici = letti.filterIndexed { i, s -> i == 0 || s != letti[i - 1] }

            // se nessun pezzo ha testo valgono le righe dichiarate
            if (unici.isEmpty()) return dichiarate
            return unici
        }

    /** Un nodo annotato: il suo testo e il punto in cui si trova nella finestra. */
    private class Pezzo(val ordine: Long) {
        var testo: String by mutableStateOf("")
        /**
         * Stays at MAX_VALUE until the first layout report, so unplaced pieces sort after placed
         * ones.
         */
        var alto: Float by mutableStateOf(Float.MAX_VALUE)
        var sinistra: Float by mutableStateOf(Float.MAX_VALUE)
    }

    internal fun annota(
        chiave: Long,
        testo: String,
    ) {
        // Il pezzo nasce al primo testo annotato.
        val esistente = pezzi[chiave] ?: Pezzo(chiave).also { pezzi[chiave] = it }
        if (esistente.testo != testo) esistente.testo = testo
    }

    internal fun posiziona(
        chiave: Long,
        alto: Float,
        sinistra: Float,
    ) {
        // A position for a key with no text yet is dropped. The SideEffect in daLeggere creates
        // the entry before layout.
        val pezzo = pezzi[chiave] ?: return
        if (pezzo.alto != alto || pezzo.sinistra != sinistra) {
            pezzo.alto = alto
            pezzo.sinistra = sinistra
        }
    }

    internal fun dimentica(chiave: Long) {
        pezzi.remove(chiave)
    }

    internal fun dichiara(righe: List<String>) {
        dichiarate = righe
    }

    companion object {
        // Crescente: a parità di posto, i pezzi si leggono nell'ordine in cui sono nati.
        fun nuovoOrdine(): Long = contatore.incrementAndGet()

        /**
         * AtomicLong gives unique keys even if they are drawn from several threads. The first key
         * is 1.
         */
        private val contatore = AtomicLong()
    }
}
