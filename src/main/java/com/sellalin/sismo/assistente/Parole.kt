package com.sellalin.sismo.assistente

import java.text.Normalizer
import java.util.Locale

/**
 * Utilità sulle parole: normalizzazione di testo italiano, e ricerca di
 * espressioni (sequenze di parole) dentro un elenco di parole.
 */
object Parole {

    /**
     * NFD splits an accented letter into its base letter plus a combining mark, so removing the
     * marks turns "è" into "e".
     */
    private val SEGNI = Regex("\\p{Mn}+")        // accenti separati (diacritici)
    /**
     * This runs after lowercasing, so only a-z and 0-9 survive; any other character, including
     * letters with no plain decomposition, becomes a space.
     */
    private val NON_LETTERE = Regex("[^a-z0-9]+") // tutto ciò che non è lettera/cifra

    /** Minuscole, senza accenti, solo lettere/cifre separate da spazio singolo. */
    fun normalizza(grezzo: String): String =
        Normalizer.normalize(grezzo.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(SEGNI, "")
            .replace(NON_LETTERE, " ")
            .trim()

    /** Parole del testo, normalizzato. */
    fun spezza(grezzo: String): List<String> =
        normalizza(grezzo).split(" ").filter { it.isNotEmpty() }

    /**
     * Posizioni (indice di partenza) in cui l'espressione appare come
     * sequenza continua di parole, nell'ordine.
     */
    fun posizioni(parole: List<String>, espressione: List<String>): List<Int> {
        // An empty expression would otherwise match at every position, and one longer than the
        // text would make the range below negative.
        if (espressione.isEmpty() || espressione.size > parole.size) return emptyList()
        val trovate = mutableListOf<Int>()
        // The last possible start is size minus length: with 5 words and a 2-word expression,
        // starts 0 to 3.
        for (i in 0..parole.size - espressione.size) {
            var uguali = true
            for (j in espressione.indices) {
                if (parole[i + j] != espressione[j]) {
                    uguali = false
                    break
                }
            }
            // Matches may overlap: "a a a" searched for "a a" gives positions 0 and 1.
            if (uguali) trovate.add(i)
        }
        return trovate
    }

    fun contiene(parole: List<String>, espressione: List<String>): Boolean =
        posizioni(parole, espressione).isNotEmpty()

    /**
     * Both sides go through the same normalization, so case, accents and punctuation never block a
     * match. An empty expression gives false.
     */
    fun contiene(testo: String, espressione: String): Boolean =
        contiene(spezza(testo), spezza(espressione))

    // --- Forma della radice: riconosce le variazioni di flessione ----------
    // Confrontando la radice (le prime lettere) le parole che differiscono per
    // desinenza combaciano. Sotto le 6 lettere non si tronca.
    private const val PREFISSO = 5

    /**
     * "feriti" and "ferito" both become "ferit". Words of 5 letters or fewer are compared whole.
     */
    fun radice(parola: String): String =
        if (parola.length >= 6) parola.take(PREFISSO) else parola
}
