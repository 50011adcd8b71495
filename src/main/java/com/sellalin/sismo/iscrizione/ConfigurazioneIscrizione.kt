package com.sellalin.sismo.iscrizione

/**
 * Configurazione del servizio a cui l'app registra l'iscrizione agli avvisi
 * personali.
 *
 * Il messaggio è un JSON in `POST` con
 * `Content-Type: application/json; charset=utf-8`.
 */
object ConfigurazioneIscrizione {

    /**
     * Indirizzo (senza percorso) del servizio che raccoglie le iscrizioni. La proprietà di sistema
     * `sismo.iscrizioni`, se data, lo sostituisce.
     */
    val INDIRIZZO_SERVIZIO: String get() =
        System.getProperty("sismo.iscrizioni") ?: "https://servizio-iscrizioni.example"

    /** Percorso a cui si registra l'iscrizione. */
    const val PERCORSO_ISCRIVI: String = "/iscrizioni"

    /**
     * Percorsi provati in ordine per la cancellazione; un 404 fa passare al
     * successivo.
     */
    val PERCORSI_CANCELLA: List<String> = listOf("/iscrizioni/cancella")

    // ------------------------------------------------------------------
    // Tempi di attesa del client HTTP (POST JSON).
    // ------------------------------------------------------------------

    /** Attesa massima per stabilire la connessione. */
    const val TIMEOUT_CONNESSIONE_MS: Int = 8_000
    /** Attesa massima per ricevere la risposta. */
    const val TIMEOUT_LETTURA_MS: Int = 12_000

    // ------------------------------------------------------------------
    // Privacy: quanti decimali conservare della posizione.
    // ------------------------------------------------------------------

    /**
     * Due decimali di grado corrispondono, in prima approssimazione, a circa un
     * chilometro.
     */
    const val DECIMALI_POSIZIONE: Int = 2

    /** Vero se l'indirizzo è stato compilato. */
    fun servizioConfigurato(): Boolean = INDIRIZZO_SERVIZIO.isNotBlank()
}
