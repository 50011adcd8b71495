package com.sellalin.sismo.assistente

/**
 * Punteggi leggeri per trovare la scheda più vicina a una domanda.
 *
 * Niente modelli, niente rete: conta le parole in comune, dando più peso al
 * TITOLO che al testo.
 */
object Punteggi {

    /** Voto minimo perché una scheda valga come risposta. */
    const val SOGLIA = 0.34

    /** Articoli, preposizioni e verbi di servizio: non contano. */
    private val VUOTE = setOf(
        "il", "lo", "la", "i", "gli", "le", "un", "uno", "una", "l", "d", "c", "n", "s",
        "di", "a", "da", "in", "con", "su", "per", "tra", "fra", "e", "o", "ma", "se",
        "che", "chi", "cosa", "come", "quando", "dove", "perche", "quanto", "quale", "quali",
        "mi", "ti", "si", "ci", "vi", "ne", "non", "piu", "meno", "molto", "poco",
        "del", "dello", "della", "dei", "degli", "delle", "dal", "dalla", "al", "alla",
        "ai", "alle", "nel", "nella", "nei", "negli", "nelle", "sul", "sulla", "col",
        "sono", "sei", "ho", "hai", "ha", "abbiamo", "avete", "hanno", "essere", "avere",
        "devo", "deve", "dobbiamo", "posso", "puo", "possiamo", "voglio", "vuole",
        "fare", "faccio", "fa", "serve", "adesso", "ora", "mio", "mia", "miei", "mie",
        "questo", "questa", "questi", "queste", "qui", "li", "me", "te", "io", "tu", "noi"
    )

    /** Radici delle parole utili (senza le vuote), senza duplicati. */
    fun paroleUtili(domanda: String): List<String> =
        Parole.spezza(domanda)
            .filter { it !in VUOTE && it.length > 1 }
            .map(Parole::radice)
            .distinct()

    /** Voto 0.0-1.0: quanto la scheda «assomiglia» alla domanda. Il TITOLO
     * conta tre volte il testo. Le parole si confrontano per RADICE, così
     * reggono le flessioni. */
    fun punteggio(domanda: String, titolo: String, testo: String): Double {
        val utili = paroleUtili(domanda)
        // No useful words scores zero, which also avoids dividing by zero below.
        if (utili.isEmpty()) return 0.0
        val nelTitolo = Parole.spezza(titolo).map(Parole::radice).toSet()
        val nelTesto = Parole.spezza(testo).map(Parole::radice).toSet()
        val valore = utili.sumOf { p ->
            when {
                // The title is checked first, so a word found in both counts 3, not 4.
                p in nelTitolo -> 3
                p in nelTesto -> 1
                else -> 0
            }
        }
        // Each word is worth at most 3. With 3 useful words, one in the title and one only in the
        // text: (3+1)/9 = 0.44, above SOGLIA. One in the title alone gives 3/9 = 0.33, just below
        // it.
        return valore / (utili.size * 3.0)
    }

    /** La scheda più vicina, col suo voto. Null se nessuna ha voto sopra zero. */
    fun piuVicina(domanda: String, schede: List<SchedaLeggera>): Pair<SchedaLeggera, Double>? {
        var scelta: SchedaLeggera? = null
        var voto = 0.0
        for (scheda in schede) {
            val p = punteggio(domanda, scheda.titolo, scheda.testo)
            // A strict comparison keeps the first card among equal scores and never picks a zero
            // score. An empty list, or all zeros, gives null.
            if (p > voto) {
                scelta = scheda
                voto = p
            }
        }
        return scelta?.let { it to voto }
    }

    /** La scheda migliore solo se il voto raggiunge la soglia, altrimenti null. */
    fun migliore(domanda: String, schede: List<SchedaLeggera>): Pair<SchedaLeggera, Double>? =
        piuVicina(domanda, schede)?.takeIf { it.second >= SOGLIA }
}
