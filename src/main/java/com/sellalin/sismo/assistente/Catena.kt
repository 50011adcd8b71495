package com.sellalin.sismo.assistente

/** Esito della catena: il testo così com'è entra, la risposta (o la disambiguazione) esce. */
object Catena {

    fun risolvi(
        testo: String,
        paroleEmergenza: Map<String, List<String>>,
        schede: List<SchedaLeggera>,
        rottaSiDisambigua: String
    ): EsitoAssistente {
        // L'emergenza batte tutto — e per costruzione sa solo aprire.
        val instradamento = RegoleInstradamento.valuta(testo, paroleEmergenza)
        return when (instradamento) {
            is EsitoInstradamento.Certo -> EsitoAssistente.ApriSchermata(instradamento.rotta, instradamento.viste)
            is EsitoInstradamento.Incerto -> EsitoAssistente.Domanda(
                // Sotto soglia si chiede, NON si inventa una schermata.
                rottaSi = rottaSiDisambigua,
                seNo = senzaEmergenza(testo, schede),
                motivo = instradamento.motivo)
            EsitoInstradamento.Nessuno -> senzaEmergenza(testo, schede)
        }
    }

    fun senzaEmergenza(testo: String, schede: List<SchedaLeggera>): EsitoAssistente {
        // I rifiuti anticipano la ricerca tra le schede.
        RegoleRifiuto.valuta(testo)?.let { return EsitoAssistente.RifiutoFisso(it.chiave) }

        val miglior = Punteggi.piuVicina(testo, schede)
        if (miglior != null && miglior.second >= Punteggi.SOGLIA) {
            return EsitoAssistente.DallaScheda(miglior.first.id, miglior.second)
        }
        // Rifiuto generico: schedaVicinaId indica la più vicina anche SOTTO soglia (punteggio > 0)
        // così la UI può suggerire una scheda simile.
        return EsitoAssistente.RifiutoGenerico(schedaVicinaId = miglior?.takeIf { it.second > 0.0 }?.first?.id)
    }
}
