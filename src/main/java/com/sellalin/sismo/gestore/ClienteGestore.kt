/*
 * Fetches entries of type comunicazioneGestore from the configured HTTP service with one GET and
 * wraps the outcome in an EsitoGestore. leggi reads the body from the success or the error stream.
 * It turns error replies into Errore and parses a 2xx body's top-level object. Each element of its
 * "elenco" array goes through daJson, which drops wrong or incomplete entries. Network, IO and
 * parsing failures become Errore values with fixed messages instead of propagating, and the
 * connection is disconnected in finally.
 */
package com.sellalin.sismo.gestore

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

/** Legge le comunicazioni del gestore dal servizio. Solo lettura. */
object ClienteGestore {

    // Unico tipo di voce accettato dall'elenco del servizio.
    const val TIPO_ATTESO = "comunicazioneGestore"

    private fun base(): String = ConfigurazioneGestore.INDIRIZZO_SERVIZIO.trimEnd('/')

    /** Legge al massimo [limite] comunicazioni. */
    fun leggi(limite: Int = ConfigurazioneGestore.LIMITE_LETTURA): EsitoGestore {
        // Returns before any connection is opened, so the finally block has nothing to close.
        if (!ConfigurazioneGestore.servizioConfigurato()) return EsitoGestore.ServizioNonConfigurato
        val url = "${base()}/comunicazioni?limite=$limite"

        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = ConfigurazioneGestore.TIMEOUT_CONNESSIONE_MS
                readTimeout = ConfigurazioneGestore.TIMEOUT_LETTURA_MS
                setRequestProperty("Accept", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", FontiDati.INTESTAZIONE_CLIENTE)
            }
            val codice = conn.responseCode
            // Non-2xx replies carry their body on errorStream, which can be null.
            val flusso = if (codice in 200..299) conn.inputStream else conn.errorStream
            // Senza flusso il corpo resta vuoto.
            val corpo = flusso?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

            if (codice !in 200..299) {
                // runCatching covers error bodies that are not JSON. A missing or blank "errore"
                // falls back to a message with the status code, e.g. "Il servizio ha risposto
                // 503.".
                val detto = runCatching { JSONObject(corpo).optString("errore") }.getOrNull()
                return EsitoGestore.Errore(
                    if (detto.isNullOrBlank()) "Il servizio ha risposto $codice." else detto,
                )
            }
            if (corpo.isBlank()) return EsitoGestore.Errore("Risposta vuota dal servizio.")

            // A body that is not a JSON object throws here and ends in the generic Exception
            // branch. A missing "generataAlle" falls back to the current time, and a missing
            // "soloAllApertura" counts as true.
            val o = JSONObject(corpo)
            EsitoGestore.Ok(
                messaggi = elenco(o.optJSONArray("elenco")),
                generataAlleMs = istanteIso(o.optString("generataAlle")) ?: System.currentTimeMillis(),
                soloAllApertura = o.optBoolean("soloAllApertura", true),
            )
        } catch (e: UnknownHostException) {
            // The three specific exceptions are subclasses of IOException, so their branches must
            // come before the IOException branch to be reached.
            EsitoGestore.Errore("Servizio non raggiungibile: manca la rete.")
        } catch (e: ConnectException) {
            EsitoGestore.Errore("Connessione rifiutata dal servizio.")
        } catch (e: SocketTimeoutException) {
            EsitoGestore.Errore("Il servizio non ha risposto in tempo.")
        } catch (e: IOException) {
            EsitoGestore.Errore("Lettura interrotta.")
        } catch (e: Exception) {
            EsitoGestore.Errore("Risposta del servizio non leggibile.")
        } finally {
            conn?.disconnect()
        }
    }

    private fun elenco(a: JSONArray?): List<ComunicazioneGestore> {
        if (a == null) return emptyList()
        // optJSONObject gives null for elements that are not objects; mapNotNull drops those and
        // the entries daJson rejects, keeping the service's order.
        return (0 until a.length()).mapNotNull { daJson(a.optJSONObject(it)) }
    }

    /**
     * Costruisce una comunicazione da un oggetto del servizio. Salta le voci con tipo
     * diverso o senza identificativo, testo o istante.
     */
    internal fun daJson(o: JSONObject?): ComunicazioneGestore? {
        o ?: return null
        if (o.optString("tipo") != TIPO_ATTESO) return null
        val id = o.optString("id").ifBlank { return null }
        val testo = o.optString("testo").ifBlank { return null }
        // A positive inviatoMs wins. Zero, negative or missing falls through to the ISO "inviato"
        // string. If neither yields a time, the entry is skipped.
        val inviato = o.optLong("inviatoMs", 0L).takeIf { it > 0 }
            ?: istanteIso(o.optString("inviato"))
            ?: return null

        return ComunicazioneGestore(
            id = id,
            titolo = stringaOpzionale(o, "titolo"),
            testo = testo,
            mittente = stringaOpzionale(o, "mittente"),
            destinatoA = stringaOpzionale(o, "destinatoA"),
            inviatoMs = inviato,
        )
    }

    /** Null se il campo manca, è null o è vuoto. */
    private fun stringaOpzionale(o: JSONObject, chiave: String): String? =
        if (o.isNull(chiave)) null else o.optString(chiave).takeIf { it.isNotBlank() }

    /** Converte l'istante ISO 8601 in millisecondi UTC. Null se mancante o non leggibile. */
    private fun istanteIso(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        return try {
            // ISO_INSTANT parsing needs a zone designator, so a local date-time without one is
            // unreadable and gives null.
            Instant.parse(s).toEpochMilli()
        } catch (e: DateTimeParseException) {
            null
        }
    }
}
