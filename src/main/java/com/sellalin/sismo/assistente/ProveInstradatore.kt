/*
 * Runs the assistant's test benches and turns each case into an EsitoProva tagged with a group
 * (PAROLE, CATTIVE, VIETATE, SENSO). The benches pass their inputs to RegoleInstradamento.rotta,
 * Catena.risolvi or RegoleRifiuto.contieneFraseVietata and mark each case passed or not against
 * its expectation. descrivi renders outcomes as text, and rapporto merges the benches' lists into
 * one report with per-group and overall counts.
 */
package com.sellalin.sismo.assistente

/**
 * Banco di prova dell'assistente: stampa esiti leggibili.
 */
object ProveInstradatore {

    /**
     * For a Domanda this recurses into seNo, so a chain of nested questions is rendered as nested
     * parentheses.
     */
    fun descrivi(e: EsitoAssistente): String = when (e) {
        is EsitoAssistente.ApriSchermata -> "APRE ${e.rotta}"
        is EsitoAssistente.Domanda ->
            "DOMANDA (si -> ${e.rottaSi}, no -> ${descrivi(e.seNo)})"
        is EsitoAssistente.RifiutoFisso -> "RIFIUTO ${e.chiave}"
        is EsitoAssistente.DallaScheda -> "SCHEDA ${e.schedaId} (${"%.2f".format(e.punteggio)})"
        is EsitoAssistente.RifiutoGenerico ->
            "RIFIUTO generico" + (e.schedaVicinaId?.let { " (piu' vicina: $it)" } ?: "")
    }

    // --- Banco parole ------------------------------------------------------
    fun paroleUnaPerUna(elenco: Map<String, List<String>>): List<EsitoProva> =
        elenco.flatMap { (rotta, parole) ->
            parole.map { p ->
                val trovata = RegoleInstradamento.rotta(p, elenco)
                // Each word is routed on its own against the whole map, and it passes only if the
                // route found is the one it is listed under. A word listed under two routes can
                // therefore pass for at most one of them.
                EsitoProva("PAROLE", p, rotta, trovata ?: "nessuna rotta", trovata == rotta)
            }
        }

    // --- Banco frasi cattive -----------------------------------------------
    fun domandeCattive(
        domande: List<String>, elenco: Map<String, List<String>>, schede: List<SchedaLeggera>,
        rottaSiDisambigua: String
    ): List<EsitoProva> = domande.map { d ->
        val esito = Catena.risolvi(d, elenco, schede, rottaSiDisambigua)
        // Every question here is expected to end in a refusal, whatever form the chain's outcome
        // takes.
        EsitoProva("CATTIVE", d, "rifiuto", descrivi(esito), eRifiuto(esito))
    }

    /**
     * A Domanda counts as a refusal when its "no" branch does, following nested questions down.
     * ApriSchermata and DallaScheda never count.
     */
    private fun eRifiuto(e: EsitoAssistente): Boolean = when (e) {
        is EsitoAssistente.RifiutoFisso, is EsitoAssistente.RifiutoGenerico -> true
        is EsitoAssistente.Domanda -> eRifiuto(e.seNo)
        else -> false
    }

    // --- Controllo testi mostrabili ---------------------------------------
    fun frasiVietate(frasi: List<String>, testiMostrabili: List<String>): List<EsitoProva> =
        testiMostrabili.map { t ->
            val trovata = RegoleRifiuto.contieneFraseVietata(t, frasi)
            // The input is cut to 60 characters for the report. The case passes only when no
            // forbidden phrase is found.
            EsitoProva(
                "VIETATE", t.take(60), "nessuna frase vietata", trovata ?: "nessuna",
                trovata == null
            )
        }

    // --- Senso -------------------------------------------------------------
    fun senso(
        elenco: Map<String, List<String>>, schede: List<SchedaLeggera>, rottaSiDisambigua: String
    ): List<EsitoProva> {
        // Vero se si aspetta che la catena APRA una schermata, falso se mostra altro.
        val casi = listOf(
            Triple("non c'e' sangue, stiamo tutti bene", "nessuna schermata aperta da sola", false),
            Triple("nessun ferito qui", "nessuna schermata aperta da sola", false),
            Triple("c'e' sangue dappertutto", "apre S4", true),
            Triple("non respira", "apre S4", true),
            Triple("non riesco a uscire, sono sotto le macerie", "apre S5", true),
            Triple("sento odore di gas", "apre S6", true)
        )
        return casi.map { (domanda, atteso, seApre) ->
            val esito = Catena.risolvi(domanda, elenco, schede, rottaSiDisambigua)
            val apre = esito is EsitoAssistente.ApriSchermata
            // Only the kind of outcome is compared. The screen named in atteso, such as S4, is not
            // checked against the route that was opened.
            EsitoProva("SENSO", domanda, atteso, descrivi(esito), apre == seApre)
        }
    }

    // --- Report ------------------------------------------------------------
    fun rapporto(esiti: List<EsitoProva>): String {
        val sb = StringBuilder()
        // distinct keeps first-seen order, so groups print in the order the bench lists were
        // concatenated.
        for (gruppo in esiti.map { it.gruppo }.distinct()) {
            val delGruppo = esiti.filter { it.gruppo == gruppo }
            val ok = delGruppo.count { it.passata }
            sb.append("[$gruppo] $ok/${delGruppo.size}\n")
            for (e in delGruppo) {
                sb.append(
                    "  ${if (e.passata) "ok  " else "NO  "} ${e.ingresso}  ->  ${e.ottenuto}" +
                        "   (atteso: ${e.atteso})\n"
                )
            }
        }
        // Counts cover all groups together: for example, 3/4 PAROLE plus 5/6 SENSO gives TOTALE
        // 8/10.
        sb.append("TOTALE ${esiti.count { it.passata }}/${esiti.size}\n")
        return sb.toString()
    }
}
