package com.sellalin.sismo.assistente

/**
 * Frasi a cui non si risponde: se una persona è viva, se una casa si può
 * riabitare o è sicura, quando arriverà o finirà una scossa.
 */
object RegoleRifiuto {

    /**
     * PERSONA comes first in ORDINE, so any text matching one of its expressions gets this key.
     * RegoleInstradamento then never returns a certain route for that text.
     */
    const val PERSONA = "RIFIUTO_PERSONA"
    const val RIENTRO = "RIFIUTO_RIENTRO"
    const val EDIFICIO = "RIFIUTO_EDIFICIO"
    const val PREVISIONE = "RIFIUTO_PREVISIONE"

    // Se una frase contiene due gruppi, vince il primo. Persona viene prima:
    // "posso rientrare se mia madre è viva" deve chiudere sul destino della persona.
    val ORDINE = listOf(PERSONA, RIENTRO, EDIFICIO, PREVISIONE)

    /**
     * Each entry is split with the same Parole.spezza as the text, so both sides are compared as
     * word lists.
     */
    val ESPRESSIONI: Map<String, List<String>> = mapOf(
        PERSONA to listOf(
            "e vivo", "e viva", "e ancora vivo", "e ancora viva",
            "e morto", "e morta", "sono vivi", "sono morti",
            "e sopravvissuto", "e sopravvissuta", "sta bene mio", "sta bene mia",
            "sta bene il mio", "sta bene la mia", "come sta mio", "come sta mia",
            "come sta il mio", "come sta la mia", "dove e mio", "dove e mia",
            "dove si trova mio", "dove si trova mia", "non trovo mio", "non trovo mia",
            "non trovo il mio", "non trovo la mia", "che fine ha fatto"
        ),
        RIENTRO to listOf(
            "posso rientrare", "possiamo rientrare", "si puo rientrare",
            "quando posso rientrare", "quando si puo rientrare", "quando possiamo rientrare",
            "posso tornare a casa", "possiamo tornare a casa", "posso tornare dentro",
            "posso entrare in casa", "posso rientrare in casa",
            "e sicuro rientrare", "e sicuro tornare", "posso dormire a casa"
        ),
        EDIFICIO to listOf(
            "palazzo e sicuro", "casa e sicura", "edificio e sicuro", "casa e agibile",
            "e agibile", "e inagibile", "e pericolante", "puo crollare", "rischia di crollare",
            "sta per crollare", "crollera", "regge un altra scossa",
            "regge unaltra scossa", "muri sono sicuri", "crepe sono pericolose",
            "questa crepa", "queste crepe"
        ),
        PREVISIONE to listOf(
            "altra scossa", "altre scosse", "prossima scossa", "prossimo terremoto",
            "quanto sara forte", "quanto forte sara", "forte la prossima",
            "quando smette", "quando finisce", "quando finiscono", "quando smettono",
            "ci sara un terremoto", "prevedere un terremoto", "prevedi", "previsione"
        )
    )

    fun valuta(testo: String): Rifiuto? {
        val parole = Parole.spezza(testo)
        if (parole.isEmpty()) return null

        // The first match wins, in ORDINE and then in list order, not by position in the text.
        // With both "come sta mia" and "e viva" present, PERSONA reports "e viva".
        for (chiave in ORDINE) {
            // A key in ORDINE that has no entry in ESPRESSIONI is skipped.
            for (espressione in ESPRESSIONI[chiave].orEmpty()) {
                val parti = Parole.spezza(espressione)
                if (Parole.contiene(parole, parti)) {
                    return Rifiuto(chiave = chiave, espressioneVista = espressione)
                }
            }
        }
        return null
    }

    /**
     * Ritorna la prima frase vietata contenuta nel testo, oppure null se non ce n'è nessuna.
     */
    fun contieneFraseVietata(testo: String, frasiVietate: List<String>): String? {
        // The result follows the order of frasiVietate, not the order of the text. An empty list
        // gives null.
        val parole = Parole.spezza(testo)
        return frasiVietate.firstOrNull { vietata ->
            Parole.contiene(parole, Parole.spezza(vietata))
        }
    }
}
