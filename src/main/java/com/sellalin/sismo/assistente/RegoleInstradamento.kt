package com.sellalin.sismo.assistente

/**
 * Sceglie la rotta in base alle espressioni di ciascuna rotta trovate nel testo.
 * Se le espressioni trovate compaiono solo dopo una negazione, la rotta resta incerta.
 */
object RegoleInstradamento {

    private data class Vista(
        val rotta: String,
        val espressione: String,
        val negata: Boolean
    )

    // A parità, vince la rotta che compare prima in questo elenco; le altre seguono in ordine alfabetico.
    val PRECEDENZA = listOf("S5", "S4", "S6", "S8", "S9")

    private val NEGATORI = setOf("non", "nessun", "nessuno", "nessuna", "niente", "senza", "mai")

    // Quante parole prima dell'espressione si cerca un negatore.
    private const val FINESTRA_NEGAZIONE = 3

    fun valuta(testo: String, elenco: Map<String, List<String>>): EsitoInstradamento {
        val tokens = Parole.spezza(testo)
        if (tokens.isEmpty()) return EsitoInstradamento.Nessuno

        val viste = mutableListOf<Vista>()
        for ((rotta, esp) in elenco) {
            for (stringa in esp) {
                val parti = Parole.spezza(stringa)
                if (parti.isEmpty()) continue
                val pos = Parole.posizioni(tokens, parti)
                // Positions are non-empty past this check, so the all() below can't be vacuously
                // true. A single occurrence with no negator before it makes the sighting clean.
                if (pos.isEmpty()) continue
                // Un'espressione che comincia già con un negatore non viene mai considerata negata.
                val negata = parti.first() !in NEGATORI && pos.all { p -> negataPrima(tokens, p) }
                viste.add(Vista(rotta, stringa, negata))
            }
        }
        if (viste.isEmpty()) return EsitoInstradamento.Nessuno

        // Se esiste almeno una vista non negata, la rotta si sceglie solo tra quelle;
        // le espressioni mostrate comprendono comunque tutte le viste della rotta scelta.
        val pulite = viste.filter { !it.negata }
        // When every sighting is negated, the route is picked from all of them, so the uncertain
        // result can still name one.
        val contatore = if (pulite.isNotEmpty()) pulite else viste
        // Vince la rotta con piu' espressioni trovate; a parita', l'ordine di [ordina].
        val conteggi = contatore.groupingBy { it.rotta }.eachCount()
        val rotta = ordina(conteggi.keys).maxBy { conteggi.getValue(it) }
        val mostrare = viste.filter { it.rotta == rotta }.map { it.espressione }

        // Se tutte le viste compaiono dopo un negatore, si chiede chiarimento.
        if (pulite.isEmpty()) {
            return EsitoInstradamento.Incerto(
                rotta = rotta,
                viste = mostrare,
                motivo = "la parola compare dopo una negazione"
            )
        }

        // Una domanda sulle condizioni di una persona non porta a una rotta certa.
        val rifiutoPersona = RegoleRifiuto.valuta(testo)?.chiave == RegoleRifiuto.PERSONA
        // This check comes only after the all-negated case, so a fully negated text reports the
        // negation reason instead.
        if (rifiutoPersona) {
            return EsitoInstradamento.Incerto(
                rotta = rotta,
                viste = mostrare,
                motivo = "domanda sulle condizioni di una persona"
            )
        }

        return EsitoInstradamento.Certo(rotta, mostrare)
    }

    fun rotta(testo: String, elenco: Map<String, List<String>>): String? =
        (valuta(testo, elenco) as? EsitoInstradamento.Certo)?.rotta

    private fun ordina(rotte: Set<String>): List<String> =
        rotte.sortedWith(compareBy({ PRECEDENZA.indexOf(it).let { i -> if (i < 0) PRECEDENZA.size else i } }, { it }))

    private fun negataPrima(parole: List<String>, posizione: Int): Boolean {
        // At posizione 5 this checks tokens 2 to 4. At position 0 the range is empty, so nothing
        // counts as negated.
        val inizio = maxOf(0, posizione - FINESTRA_NEGAZIONE)
        return (inizio until posizione).any { parole[it] in NEGATORI }
    }
}
