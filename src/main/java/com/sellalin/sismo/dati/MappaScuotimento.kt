package com.sellalin.sismo.dati

import com.sellalin.sismo.contenuto.FontiDati
import com.sellalin.sismo.dominio.DettaglioMappaScuotimento
import org.json.JSONObject
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException

/**
 * IL LIVELLO A: scuotimento misurato nel punto esatto della persona, chiesto al
 * servizio delle mappe di scuotimento.
 *
 * I punti fuori dai contorni della mappa ricevono un errore
 * ([ErroreIngv.PUNTO_FUORI_CONTORNI]), MAI un'intensita' inventata.
 *
 * RETE: questo oggetto fa una chiamata HTTP e puo' durare secondi. Va richiamato
 * da una coroutine su un dispatcher di I/O; si usa HttpURLConnection semplice.
 */
object MappaScuotimento {

    /** bibliografia del servizio interrogato: ne mostriamo la provenienza */
    const val FONTE = "Mappe dello scuotimento dell'Istituto Nazionale di Geofisica e Vulcanologia"

    /** l'app parla col servizio del livello A solo se si e' configurato un indirizzo */
    val DISPONIBILE: Boolean get() = ConfigurazioneScuotimento.servizioConfigurato()

    /**
     * Chiede al servizio l'intensita' dello scuotimento nel punto della persona,
     * per l'evento scelto. CHIAMARE da una coroutine su Dispatchers.IO, mai dal
     * thread principale.
     *
     * @param idEvento l'id dell'evento come lo da' il catalogo di questa app
     * @param latitudine/longitudine il punto di cui chiediamo lo scuotimento
     */
    fun intensitaNelPunto(idEvento: String, latitudine: Double, longitudine: Double): EsitoScuotimento {
        if (!ConfigurazioneScuotimento.servizioConfigurato()) {
            return EsitoScuotimento.Errore(
                ErroreIngv.NON_CONFIGURATO,
                "Il servizio del livello A non ha un indirizzo configurato: vedi ConfigurazioneScuotimento.kt."
            )
        }
        if (idEvento.isBlank()) {
            return EsitoScuotimento.Errore(
                ErroreIngv.RICHIESTA_RIFIUTATA,
                "Identificativo evento mancante."
            )
        }
        if (latitudine.isNaN() || longitudine.isNaN()) {
            return EsitoScuotimento.Errore(
                ErroreIngv.RICHIESTA_RIFIUTATA,
                "Posizione della persona mancante."
            )
        }

        val url = buildString {
            // indirizzo di base del servizio, senza barra finale
            append(ConfigurazioneScuotimento.INDIRIZZO_SERVIZIO.trimEnd('/'))
            append("/scuotimento?eventId=")
            append(URLEncoder.encode(idEvento, "UTF-8"))
            append("&lat=")
            // Double.toString gives e.g. "41.9028" or "1.0E-4". Encoding leaves digits, letters,
            // '.' and '-' unchanged.
            append(URLEncoder.encode(latitudine.toString(), "UTF-8"))
            append("&lon=")
            append(URLEncoder.encode(longitudine.toString(), "UTF-8"))
        }

        var connessione: HttpURLConnection? = null
        return try {
            val apertura = URL(url).openConnection() as HttpURLConnection
            // Stored in the outer variable only after the cast succeeds, so the finally block
            // disconnects exactly the connection that was opened.
            connessione = apertura
            apertura.requestMethod = "GET"
            apertura.connectTimeout = ConfigurazioneScuotimento.TIMEOUT_CONNESSIONE_MS
            apertura.readTimeout = ConfigurazioneScuotimento.TIMEOUT_LETTURA_MS
            apertura.setRequestProperty("Accept", "application/json")
            apertura.setRequestProperty("User-Agent", FontiDati.INTESTAZIONE_CLIENTE)

            val codice = apertura.responseCode
            // For codes outside 2xx the body comes from errorStream, because inputStream would
            // throw. errorStream can be null, which then ends as an empty body.
            val flusso = if (codice in 200..299) apertura.inputStream else apertura.errorStream
            // A null stream or empty text becomes "", so both cases reach the blank-body error
            // below instead of a JSON parse failure.
            val corpo = flusso?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (corpo.isBlank()) {
                return EsitoScuotimento.Errore(
                    ErroreIngv.RISPOSTA_ILLEGGIBILE,
                    "Il servizio ha risposto $codice senza corpo."
                )
            }

            val json = JSONObject(corpo)
            // The body's "ok" flag decides success, not the HTTP code. A 2xx reply with ok=false
            // or no "ok" key goes to leggiErrore.
            if (json.optBoolean("ok", false)) leggiMisurato(json)
            else leggiErrore(json, codice)
        } catch (rete: UnknownHostException) {
            EsitoScuotimento.Errore(ErroreIngv.RETE_ASSENTE, rete.message ?: "Servizio non raggiungibile.")
        } catch (rifiuto: ConnectException) {
            EsitoScuotimento.Errore(ErroreIngv.RETE_ASSENTE, rifiuto.message ?: "Connessione rifiutata.")
        } catch (scaduto: SocketTimeoutException) {
            EsitoScuotimento.Errore(ErroreIngv.TEMPO_SCADUTO, scaduto.message ?: "Il servizio non ha risposto in tempo.")
        } catch (e: IOException) {
            // Reached only by IOExceptions not matched above. The three narrower network
            // exceptions are IOException subclasses and must stay before this catch, or they would
            // all map here to RETE_ASSENTE.
            EsitoScuotimento.Errore(ErroreIngv.RETE_ASSENTE, e.message ?: "Lettura interrotta.")
        } catch (e: Exception) {
            // Catches a JSONException from a body that is not valid JSON, plus any other failure
            // while reading the reply.
            EsitoScuotimento.Errore(ErroreIngv.RISPOSTA_ILLEGGIBILE, e.message ?: "Risposta non leggibile.")
        } finally {
            connessione?.disconnect()
        }
    }

    /**
     * Lettura del corpo in caso di successo: intensita', versione della mappa, se e'
     * "almeno" quel valore, l'evento a cui risponde, la sua scala di partenza.
     * Impacchetta tutto in un [EsitoScuotimento.Misurato].
     */
    private fun leggiMisurato(json: JSONObject): EsitoScuotimento {
        // isNull covers both an absent key and an explicit JSON null. A non-numeric string passes
        // this check and is caught by the NaN test below.
        if (json.isNull("intensitaMcs")) {
            return EsitoScuotimento.Errore(
                ErroreIngv.RISPOSTA_ILLEGGIBILE,
                "Risposta senza intensitaMcs nonostante ok=true."
            )
        }
        val intensitaMcs = json.optDouble("intensitaMcs", Double.NaN)
        if (intensitaMcs.isNaN()) {
            return EsitoScuotimento.Errore(
                ErroreIngv.RISPOSTA_ILLEGGIBILE,
                "intensitaMcs non e' un numero leggibile."
            )
        }

        // The isNull guard keeps a missing value as null, because optInt/optLong alone would turn
        // it into 0.
        val versioneMappa = if (json.isNull("versioneMappa")) null else json.optInt("versioneMappa")
        val dataCalcoloMs = if (json.isNull("dataCalcoloMs")) null else json.optLong("dataCalcoloMs")
        val eventId = json.optString("eventId")
        // A missing or blank scale falls back to "mmi".
        val scalaOriginale = json.optString("scalaOriginale").ifBlank { "mmi" }

        // per la scheda: la stessa misura col dettaglio ACCANTO (versione della
        // mappa, data del calcolo, "almeno quel valore")
        val scuotimento = DettaglioMappaScuotimento(
            versione = versioneMappa,
            dataCalcoloMs = dataCalcoloMs,
            almenoValore = json.optBoolean("almenoValore", false)
        )

        // lettoMs is the device time when the reply was read, not the map's
        // calculation time (dataCalcoloMs).
        return EsitoScuotimento.Misurato(
            eventId = eventId,
            intensitaMcs = intensitaMcs,
            scalaOriginale = scalaOriginale,
            dettaglio = scuotimento,
            lettoMs = System.currentTimeMillis()
        )
    }

    /**
     * Lettura delle risposte in errore (PARAMETRO_MANCANTE = la NOSTRA richiesta
     * era malformata -> richiesta rifiutata). Un `errore` ignoto con codice HTTP
     * da 500 in su e' letto come servizio non disponibile, altrimenti come
     * risposta illeggibile.
     */
    private fun leggiErrore(json: JSONObject, codiceHttp: Int): EsitoScuotimento.Errore {
        val codice = json.optString("errore")
        val dettaglio = json.optString("dettaglio").ifBlank { "Il servizio ha risposto $codiceHttp senza dettaglio." }
        // Only these three codes are recognised. Any other, including a missing "errore", is
        // classified by the HTTP status.
        val motivo = when (codice) {
            "MAPPA_NON_CALCOLATA" -> ErroreIngv.MAPPA_NON_CALCOLATA
            "PUNTO_FUORI_CONTORNI" -> ErroreIngv.PUNTO_FUORI_CONTORNI
            "PARAMETRO_MANCANTE" -> ErroreIngv.RICHIESTA_RIFIUTATA
            else -> if (codiceHttp >= 500) ErroreIngv.SERVIZIO_NON_DISPONIBILE
            else ErroreIngv.RISPOSTA_ILLEGGIBILE
        }
        return EsitoScuotimento.Errore(motivo, dettaglio)
    }
}
