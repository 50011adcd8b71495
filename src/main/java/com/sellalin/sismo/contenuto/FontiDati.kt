/*
 * Collects in one object the fixed texts the app uses to describe its data sources: service names
 * and query endpoints, licence names and links, identification strings for the client, attribution
 * lines in long and short form, and a list of sources the app does not query. Every member except
 * that list is a compile-time constant, so callers read them directly and no setup is needed.
 */
package com.sellalin.sismo.contenuto

/**
 * FontiDati: di dove viene ciascun dato e cosa l'app legge.
 */
object FontiDati {

    const val INGV_NOME = "Istituto Nazionale di Geofisica e Vulcanologia"
    /**
     * Holds only the base endpoint with no query parameters; request filters are not part of this
     * value.
     */
    const val INGV_SERVIZIO_EVENTI = "https://webservices.ingv.it/fdsnws/event/1/query"

    const val INGV_LICENZA = "Creative Commons Attribuzione 4.0 Internazionale (CC BY 4.0)"
    const val INGV_LICENZA_URL = "https://creativecommons.org/licenses/by/4.0/deed.it"

    const val METEO_NOME = "MET Norway (Istituto meteorologico norvegese)"
    const val METEO_NOME_APP = "Parthenope"
    const val METEO_SERVIZIO = "https://api.met.no/weatherapi/locationforecast/2.0/compact"
    // Identificazione dell'app nelle chiamate a MET Norway
    const val INTESTAZIONE_METEO = "(com.sellalin.sismo; info@esempio.example)"
    const val METEO_LICENZA = "Norwegian Licence for Open Government Data (NLOD) 2.0 e Creative Commons Attribuzione 4.0 Internazionale (CC BY 4.0)"
    const val METEO_LICENZA_URL = "https://api.met.no/doc/License"

    // Identificazione dell'app verso i servizi
    const val INTESTAZIONE_CLIENTE = "AppSismo/0.1 (com.sellalin.sismo)"

    // Fonti che l'app non interroga
    val FONTI_NON_INTERROGATE = listOf(
        "Piani di protezione civile comunali (aree di attesa)",
        "Comunicati di Comune, prefettura e Regione",
        "Avvisi sulla viabilita'",
        "Messaggi del Centro Allerta Tsunami",
        "Mappe dello scuotimento"
    )

    /**
     * Built from two string literals joined with plus; because both parts are literals, the result
     * is still a compile-time constant, which const val requires.
     */
    const val ATTRIBUZIONE_EVENTI =
        "Dati sismici: Istituto Nazionale di Geofisica e Vulcanologia (INGV), servizio eventi FDSN. " +
            "Licenza Creative Commons Attribuzione 4.0 Internazionale (CC BY 4.0)."

    // Forma corta dell'attribuzione
    const val ATTRIBUZIONE_EVENTI_CORTA = "Dati: INGV, licenza CC BY 4.0"

    /**
     * Short weather counterpart to ATTRIBUZIONE_EVENTI_CORTA, for places with room for a single
     * line.
     */
    const val ATTRIBUZIONE_METEO_CORTA = "Dati meteo: MET Norway (NLOD/CC BY 4.0)"

    /**
     * Kept as display text, not as a timestamp, so it cannot be compared with the clock.
     */
    const val VERIFICATO_IL = "16 agosto 2026"

    const val COMUNICATI_LETTI_DALL_APP = true

    /**
     * Read together with SCUOTIMENTO_NOME, the display name of that source.
     */
    const val SCUOTIMENTO_LETTO_DALL_APP = true
    const val SCUOTIMENTO_NOME = "Mappe dello scuotimento dell'Istituto Nazionale di Geofisica e Vulcanologia"
}
