/*
 * Fetches official bulletins and their sources' status from a configured HTTP service and turns
 * the outcome into an EsitoComunicati. leggi sends the request, reads the body and picks Errore or
 * Ok. On success, the private helpers map the JSON into lists, and istanteIso converts each
 * timestamp. Bad entries are dropped one by one rather than failing the whole read, while network
 * and parsing failures become Errore with a fixed message.
 */
package com.sellalin.sismo.comunicati

import com.sellalin.sismo.contenuto.FontiDati
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.time.Instant
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parla al servizio dei comunicati ufficiali ([ConfigurazioneComunicati.INDIRIZZO_SERVIZIO]).
 *
 * Legge l'elenco dei comunicati e lo stato delle fonti e li traduce in [EsitoComunicati].
 */
object ClienteComunicati {
    /**
     * Trailing slashes are stripped so that appending "/comunicati" yields a single slash between
     * base and path.
     */
    private fun base(): String = ConfigurazioneComunicati.INDIRIZZO_SERVIZIO.trimEnd('/')

    /**
     * Una lettura del servizio.
     *
     * Blocca: va chiamata da un thread di IO.
     *
     * Se il servizio non e configurato risponde all'istante, senza toccare la rete.
     */
    fun leggi(limite: Int = ConfigurazioneComunicati.LIMITE_LETTURA): EsitoComunicati {
        if (!ConfigurazioneComunicati.servizioConfigurato()) return EsitoComunicati.Errore("Nessun servizio configurato.")

        // limite goes into the query as given, with no range check.
        val url = "${base()}/comunicati?limite=$limite"
        var connessione: HttpURLConnection? = null
        try {
            connessione = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = ConfigurazioneComunicati.TIMEOUT_CONNESSIONE_MS
                readTimeout = ConfigurazioneComunicati.TIMEOUT_LETTURA_MS
                setRequestProperty("Accept", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", FontiDati.INTESTAZIONE_CLIENTE)
            }

            // Reading responseCode sends the request, so connection failures surface here and
            // reach the catch clauses below.
            val codice = connessione.responseCode
            val flusso = if (codice in 200..299) connessione.inputStream else connessione.errorStream
            // errorStream may be null; orEmpty turns that into empty text so the branches below
            // still work.
            val testo = flusso?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            return if (codice !in 200..299) {
                // Se il servizio manda un messaggio leggibile nel campo "errore", lo si usa
                // cosi com'e.
                val dalServizio = runCatching { JSONObject(testo).optString("errore") }.getOrNull()
                val messaggio = dalServizio?.takeIf { it.isNotBlank() } ?: "Il servizio dei comunicati ha risposto $codice."
                EsitoComunicati.Errore(messaggio)
            } else if (testo.isBlank()) {
                EsitoComunicati.Errore("Risposta vuota dal servizio.")
            } else {
                // A 2xx body that is not a JSON object throws here and is caught by the generic
                // Exception clause.
                val radice = JSONObject(testo)
                // A missing or invalid generataAlle falls back to the local clock.
                EsitoComunicati.Ok(
                    elencoComunicati(radice.optJSONArray("elenco")),
                    elencoFonti(radice.optJSONObject("fonti")),
                    istanteIso(radice.optString("generataAlle")) ?: System.currentTimeMillis(),
                )
            }
        } catch (e: UnknownHostException) {
            // These three exceptions are subclasses of IOException, so they must stay above its
            // clause to keep their own messages.
            return EsitoComunicati.Errore("Servizio non raggiungibile: manca la rete.")
        } catch (e: ConnectException) {
            return EsitoComunicati.Errore("Connessione rifiutata dal servizio dei comunicati.")
        } catch (e: SocketTimeoutException) {
            return EsitoComunicati.Errore("Il servizio dei comunicati non ha risposto in tempo.")
        } catch (e: IOException) {
            return EsitoComunicati.Errore("Lettura interrotta.")
        } catch (e: Exception) {
            return EsitoComunicati.Errore("Risposta del servizio non leggibile.")
        } finally {
            // Runs on every exit, including the returns inside try, releasing the connection
            // whenever one was opened.
            connessione?.disconnect()
        }
    }

    private fun elencoComunicati(array: JSONArray?): List<ComunicatoUfficiale> {
        if (array == null) return emptyList()
        // Items that are not objects or lack required fields are skipped; the rest keep their
        // array order.
        return (0 until array.length()).mapNotNull { comunicatoDaJson(array.optJSONObject(it)) }
    }

    private fun comunicatoDaJson(o: JSONObject?): ComunicatoUfficiale? {
        if (o == null) return null
        // ifEmpty is inline, so return null exits comunicatoDaJson itself; a missing key reads as
        // an empty string and drops the entry.
        val id = o.optString("id").ifEmpty { return null }
        val titolo = o.optString("titolo").ifEmpty { return null }
        val collegamento = o.optString("collegamento").ifEmpty { return null }
        // Senza un istante di raccolta valido il comunicato viene scartato.
        val raccoltoAlle = istanteIso(o.optString("raccoltoIl")) ?: return null
        // testo, fonte and the two other dates are optional; an absent testo becomes an empty
        // string.
        val testo = o.optString("testo")

        return ComunicatoUfficiale(
            id,
            o.optString("fonte"),
            titolo,
            testo,
            collegamento,
            istanteIso(o.optString("dataRiferimento")),
            raccoltoAlle,
            istanteIso(o.optString("scadeIl")),
        )
    }

    private fun elencoFonti(o: JSONObject?): List<FonteComunicati> {
        if (o == null) return emptyList()
        return o.keys().asSequence().mapNotNull { sigla ->
            val dati = o.optJSONObject(sigla) ?: return@mapNotNull null
            // A missing attiva counts as inactive, and an empty ente or motivo becomes null.
            FonteComunicati(
                sigla,
                dati.optString("ente").ifEmpty { null },
                dati.optBoolean("attiva", false),
                dati.optString("motivo").ifEmpty { null },
            )
        }.toList()
    }

    /** Istante ISO-8601 in millisecondi, null se assente o non valido. */
    private fun istanteIso(valore: String?): Long? {
        if (valore.isNullOrBlank()) return null
        return try {
            // Text that Instant.parse rejects yields null instead of an exception, so one bad date
            // affects only its own field or entry.
            Instant.parse(valore).toEpochMilli()
        } catch (e: DateTimeParseException) {
            null
        }
    }
}
