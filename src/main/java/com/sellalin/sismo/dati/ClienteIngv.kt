package com.sellalin.sismo.dati

import com.sellalin.sismo.contenuto.FontiDati
import com.sellalin.sismo.dominio.EventoSismico
import com.sellalin.sismo.dominio.magnitudoNota
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.math.BigDecimal
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Interrogazione del servizio `fdsnws-event` di INGV (FDSN): le ricerche per
 * intervallo di tempo, per zona e per aggiornamenti, la lettura di un evento noto
 * e il confronto tra una copia archiviata e quella appena letta.
 *
 * I parametri sono codificati con `URLEncoder`; le risposte si chiedono in
 * `format=geojson`, che non espone la modalità di valutazione.
 */
object ClienteIngv {

    /** Numero massimo di eventi chiesti quando chi chiama non indica un limite. */
    const val LIMITE_EVENTI_PREDEFINITO = 50

    /** Scarto oltre il quale la magnitudo si considera cambiata. */
    private const val TOLLERANZA_MAGNITUDO = 0.05
    /** Scarto in gradi oltre il quale l'evento si considera rilocalizzato. */
    private const val TOLLERANZA_GRADI = 0.001
    private const val TOLLERANZA_PROFONDITA_KM = 1.0

    /** Autori (la parte prima di '#') la cui pubblicazione conta come revisionata. */
    private val AUTORI_MANUALI_VERIFICATI = setOf(
        "SURVEY-INGV",
        "BULLETIN-INGV",
        "SURVEY-INGV-CT",
        "SURVEY-INGV-OV",
        "rei",
    )

    /** Un autore è un flusso automatico quando, tolto quanto segue '#', termina
     *  con "-A". */
    fun autoreAutomatico(autore: String): Boolean =
        autore.substringBefore('#').trim().endsWith("-A")

    /**
     * An empty author or an automatic author ("-A" suffix) is never revised. Otherwise only the
     * trimmed part before '#' is looked up, so "SURVEY-INGV#2" counts.
     */
    private fun revisionatoDa(autore: String): Boolean {
        if (autore.isEmpty()) return false
        if (autoreAutomatico(autore)) return false
        return autore.substringBefore('#').trim() in AUTORI_MANUALI_VERIFICATI
    }

    /** Lettura della modalità di valutazione dal QuakeML: non costruita, restituisce
     *  sempre un errore [ErroreIngv.NON_COSTRUITO]. */
    fun statoRevisioneDettagliato(id: String): EsitoIngv.Errore = EsitoIngv.Errore(
        ErroreIngv.NON_COSTRUITO,
        "Lettura di evaluationMode dal QuakeML non costruita: il documento di un " +
            "singolo evento supera il megabyte. Identificativo chiesto: $id"
    )

    /** L'indirizzo del servizio; la proprietà di sistema `sismo.ingv` lo sposta altrove. */
    private val SERVIZIO: String
        get() = System.getProperty("sismo.ingv", "https://webservices.ingv.it/fdsnws/event/1/query")
    private const val TIMEOUT_CONNESSIONE_MS = 8_000
    /** Lettura: più breve per le ricerche ordinarie, più lunga per quelle d'archivio. */
    private const val TIMEOUT_LETTURA_MS = 12_000
    private const val TIMEOUT_ARCHIVIO_MS = 40_000

    fun eventi(
        daMs: Long,
        aMs: Long? = null,
        magnitudoMinima: Double? = null,
        limite: Int = LIMITE_EVENTI_PREDEFINITO,
    ): EsitoIngv = interroga(buildMap {
        // istante drops milliseconds, so the start rounds down to the whole second and may include
        // earlier events in that same second.
        put("starttime", istante(daMs))
        aMs?.let { put("endtime", istante(it)) }
        magnitudoMinima?.let { put("minmagnitude", numero(it)) }
        put("limit", limite.toString())
        put("orderby", "time")
    })

    /** Ricerca entro un raggio in km da un punto, in un intervallo di tempo. */
    fun eventiVicino(
        latitudine: Double,
        longitudine: Double,
        raggioKm: Double,
        daMs: Long,
        aMs: Long? = null,
        magnitudoMinima: Double? = null,
        limite: Int = LIMITE_EVENTI_PREDEFINITO,
        archivio: Boolean = false,
    ): EsitoIngv = interroga(buildMap {
        put("starttime", istante(daMs))
        aMs?.let { put("endtime", istante(it)) }
        // numero avoids scientific notation in the query. For example, 3.0 becomes "3" and 1.0E-4
        // becomes "0.0001".
        put("latitude", numero(latitudine))
        put("longitude", numero(longitudine))
        put("maxradiuskm", numero(raggioKm))
        magnitudoMinima?.let { put("minmagnitude", numero(it)) }
        put("limit", limite.toString())
        put("orderby", "time")
    }, archivio = archivio)

    /**
     * Passing the id makes "no data" come back as Ritirato instead of NessunEvento.
     */
    fun evento(id: String): EsitoIngv = interroga(buildMap { put("eventid", id) }, idChiesto = id)

    fun aggiornamenti(
        daMs: Long,
        aggiornatiDopoMs: Long,
        magnitudoMinima: Double? = null,
        limite: Int = LIMITE_EVENTI_PREDEFINITO,
    ): EsitoIngv = interroga(buildMap {
        put("starttime", istante(daMs))
        // The start time still applies, so only events after daMs that were updated after
        // aggiornatiDopoMs are returned.
        put("updatedafter", istante(aggiornatiDopoMs))
        magnitudoMinima?.let { put("minmagnitude", numero(it)) }
        put("limit", limite.toString())
        put("orderby", "time")
    })

    /**
     * Confronta la copia archiviata con quella appena letta e dice che cosa è
     * cambiato.
     */
    fun confronta(
        archiviato: EventoSismico,
        letto: EventoSismico?,
    ): Revisione = when {
        // The checks are ordered, so only one change is reported. A withdrawal outranks magnitude,
        // magnitude outranks relocation, and relocation outranks revision status.
        letto == null -> Revisione.RITIRATO
        // Se la magnitudo manca da uno dei due lati non si confronta (NaN come
        // magnitudo non rilevata, non come magnitudo zero o negativa).
        archiviato.magnitudoNota() && letto.magnitudoNota() &&
            abs(archiviato.magnitudo - letto.magnitudo) > TOLLERANZA_MAGNITUDO ->
            Revisione.MAGNITUDO_CAMBIATA
        // A NaN coordinate makes abs(...) > tolerance false, so missing coordinates never count as
        // a relocation.
        abs(archiviato.latitudine - letto.latitudine) > TOLLERANZA_GRADI ||
            abs(archiviato.longitudine - letto.longitudine) > TOLLERANZA_GRADI ||
            diversaProfondita(archiviato.profonditaKm, letto.profonditaKm) ->
            Revisione.RILOCALIZZATO
        // Only the change from unrevised to revised is reported. Losing the revised flag yields
        // INVARIATO.
        !archiviato.revisionato && letto.revisionato -> Revisione.PASSATO_A_REVISIONATO
        else -> Revisione.INVARIATO
    }

    /** Una sola profondità mancante (NaN) conta come differenza; due mancanti no. */
    private fun diversaProfondita(a: Double, b: Double): Boolean =
        a.isNaN() != b.isNaN() ||
            (!a.isNaN() && !b.isNaN() && abs(a - b) > TOLLERANZA_PROFONDITA_KM)

    // ----- lettura --------------------------------------------------------

    private fun interroga(
        parametri: Map<String, String>,
        idChiesto: String? = null,
        archivio: Boolean = false,
    ): EsitoIngv {
        // The plus replaces any "format" key a caller passed, so the response is always requested
        // as geojson.
        val completi = parametri + ("format" to "geojson")
        val quesito = completi.entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }
        // The three specific exceptions are all IOException subclasses, so they must be caught
        // before IOException or they would be reported as RETE_ASSENTE without distinction.
        val connessione = try {
            (URL("$SERVIZIO?$quesito").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT_CONNESSIONE_MS
                // The connect timeout is 8 s in both cases. Only the read timeout grows to 40 s
                // for archive searches.
                readTimeout = if (archivio) TIMEOUT_ARCHIVIO_MS else TIMEOUT_LETTURA_MS
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", FontiDati.INTESTAZIONE_CLIENTE)
            }
        } catch (e: UnknownHostException) {
            return EsitoIngv.Errore(ErroreIngv.RETE_ASSENTE, e.message ?: "Servizio non raggiungibile.")
        } catch (e: ConnectException) {
            return EsitoIngv.Errore(ErroreIngv.RETE_ASSENTE, e.message ?: "Connessione rifiutata.")
        } catch (e: SocketTimeoutException) {
            return EsitoIngv.Errore(ErroreIngv.TEMPO_SCADUTO, e.message ?: "Il servizio non ha risposto in tempo.")
        } catch (e: IOException) {
            return EsitoIngv.Errore(ErroreIngv.RETE_ASSENTE, e.message ?: "Lettura interrotta.")
        } catch (e: Exception) {
            return EsitoIngv.Errore(ErroreIngv.RISPOSTA_ILLEGGIBILE, e.message ?: "Risposta non leggibile.")
        }
        return try {
            // The request is actually sent here, so network failures can also surface here, not
            // only when the connection is opened.
            val codice = connessione.responseCode
            val adesso = System.currentTimeMillis()
            when (codice) {
                // In FDSN, 204 means no matching data. For a lookup by id, this counts as the
                // event being withdrawn.
                204 -> if (idChiesto != null) EsitoIngv.Ritirato(idChiesto, adesso)
                       else EsitoIngv.NessunEvento(adesso)
                200 -> {
                    val corpo = BufferedReader(
                        InputStreamReader(connessione.inputStream, Charsets.UTF_8)
                    ).use { it.readText() }
                    // A blank 200 body is treated the same way as a 204.
                    if (corpo.isBlank()) {
                        if (idChiesto != null) EsitoIngv.Ritirato(idChiesto, adesso)
                        else EsitoIngv.NessunEvento(adesso)
                    } else when (val letti = leggiGeojson(corpo)) {
                        null -> EsitoIngv.Errore(ErroreIngv.RISPOSTA_ILLEGGIBILE, "Risposta non conforme al geojson FDSN.", codice)
                        else -> if (letti.isEmpty() && idChiesto != null)
                                    EsitoIngv.Ritirato(idChiesto, adesso)
                                else if (letti.isEmpty()) EsitoIngv.NessunEvento(adesso)
                                else EsitoIngv.Eventi(letti, adesso)
                    }
                }
                400 -> EsitoIngv.Errore(ErroreIngv.RICHIESTA_RIFIUTATA, leggiErrore(connessione), codice)
                else -> if (codice >= 500)
                            EsitoIngv.Errore(ErroreIngv.SERVIZIO_NON_DISPONIBILE, leggiErrore(connessione), codice)
                        else EsitoIngv.Errore(ErroreIngv.RISPOSTA_ILLEGGIBILE, leggiErrore(connessione), codice)
            }
        } catch (e: UnknownHostException) {
            EsitoIngv.Errore(ErroreIngv.RETE_ASSENTE, e.message ?: "Servizio non raggiungibile.")
        } catch (e: ConnectException) {
            EsitoIngv.Errore(ErroreIngv.RETE_ASSENTE, e.message ?: "Connessione rifiutata.")
        } catch (e: SocketTimeoutException) {
            EsitoIngv.Errore(ErroreIngv.TEMPO_SCADUTO, e.message ?: "Il servizio non ha risposto in tempo.")
        } catch (e: IOException) {
            EsitoIngv.Errore(ErroreIngv.RETE_ASSENTE, e.message ?: "Lettura interrotta.")
        } catch (e: Exception) {
            EsitoIngv.Errore(ErroreIngv.RISPOSTA_ILLEGGIBILE, e.message ?: "Risposta non leggibile.")
        } finally {
            // This runs after every return from the block above, including error results.
            connessione.disconnect()
        }
    }

    /**
     * Never throws. The detail is cut to 300 characters, and a missing or unreadable error stream
     * gives the fixed text.
     */
    private fun leggiErrore(c: HttpURLConnection): String = try {
        c.errorStream?.let {
            BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText().take(300) }
        } ?: "Nessun dettaglio dal servizio."
    } catch (_: Exception) {
        "Nessun dettaglio dal servizio."
    }

    /**
     * Returns null only when parsing throws, for example when the body is not a JSON object. A
     * missing "features" array yields an empty list, and malformed features are skipped without
     * notice.
     */
    private fun leggiGeojson(corpo: String): List<EventoSismico>? = try {
        val root = JSONObject(corpo)
        val features = root.optJSONArray("features") ?: JSONArray()
        val eventi = ArrayList<EventoSismico>(features.length())
        for (i in 0 until features.length()) {
            val f = features.optJSONObject(i) ?: continue
            val proprieta = f.optJSONObject("properties") ?: continue
            val geom = f.optJSONObject("geometry") ?: continue
            val coord = geom.optJSONArray("coordinates") ?: continue
            // Both longitude and latitude are required. Depth is optional.
            if (coord.length() < 2) continue
            // Si tengono solo i terremoti (o gli eventi senza tipo).
            val tipo = proprieta.optString("type").lowercase()
            // The type is compared in lower case, so "Earthquake" is kept.
            if (tipo.isNotEmpty() && tipo != "earthquake") continue
            // Either spelling of the key is accepted. A numeric id becomes its text form, so 12345
            // becomes "12345".
            val identificativo = when {
                !proprieta.isNull("eventId") -> proprieta.get("eventId").toString()
                !proprieta.isNull("eventid") -> proprieta.get("eventid").toString()
                else -> continue
            }
            // GeoJSON: [longitudine, latitudine, profondità].
            val origine = istanteDa(proprieta.optString("time")) ?: continue
            eventi += EventoSismico(
                identificativo,
                origine,
                coord.optDouble(1, Double.NaN),
                coord.optDouble(0, Double.NaN),
                if (coord.length() > 2) coord.optDouble(2, Double.NaN) else Double.NaN,
                // Mai 0.0: assenza e zero non sono la stessa cosa.
                if (proprieta.isNull("mag")) Double.NaN
                else proprieta.optDouble("mag", Double.NaN),
                proprieta.optString("magType"),
                proprieta.optString("place"),
                revisionatoDa(proprieta.optString("author")),
            )
        }
        eventi
    } catch (_: Exception) {
        null
    }

    // ----- temporali ------------------------------------------------------

    private val LETTORE_ISTANTE = DateTimeFormatterBuilder()
        .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
        .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
        .toFormatter()
    /**
     * There is no fractional part, so the text written for a query is always truncated to whole
     * seconds.
     */
    private val SCRITTORE_ISTANTE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

    /** L'istante del servizio è in UTC; un eventuale suffisso "Z" si ignora. */
    fun istanteDa(testo: String?): Long? {
        if (testo.isNullOrBlank()) return null
        // Only a trailing "Z" is removed. Any other offset, such as "+01:00", leaves unparsed text
        // and yields null.
        val ripulito = testo.trim().removeSuffix("Z")
        return try {
            // The fraction takes 0 to 9 digits with an optional point, so both "10:15:30" and
            // "10:15:30.12" are accepted after the date.
            LocalDateTime.parse(ripulito, LETTORE_ISTANTE)
                .toInstant(ZoneOffset.UTC)
                .toEpochMilli()
        } catch (_: Exception) {
            null
        }
    }

    fun istante(ms: Long): String =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneOffset.UTC)
            .format(SCRITTORE_ISTANTE)

    /** Decimali senza zeri finali né notazione scientifica. */
    private fun numero(v: Double): String =
        BigDecimal(v.toString()).stripTrailingZeros().toPlainString()

    /** Citazione della fonte dei dati e della licenza (CC BY 4.0). */
    const val ATTRIBUZIONE =
        "Dati sismici: Istituto Nazionale di Geofisica e Vulcanologia (INGV), " +
            "servizio eventi FDSN. Licenza Creative Commons Attribuzione 4.0 " +
            "Internazionale (CC BY 4.0)."
}
