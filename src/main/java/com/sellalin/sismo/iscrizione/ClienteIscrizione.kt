package com.sellalin.sismo.iscrizione

import android.util.Log
import com.sellalin.sismo.contenuto.FontiDati
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import org.json.JSONObject

/**
 * Registra l'iscrizione agli avvisi sul servizio centrale.
 *
 * Porta al servizio l'identificativo del dispositivo, il segreto e la posizione
 * approssimata.
 *
 * - ogni esito di rete diventa un [EsitoIscrizione];
 * - non stampa mai il segreto nei log.
 */
object ClienteIscrizione {

    private const val ETICHETTA = "SismoIscrizione"

    private fun base(): String =
        ConfigurazioneIscrizione.INDIRIZZO_SERVIZIO.trimEnd('/')

    /** Arrotonda a [ConfigurazioneIscrizione.DECIMALI_POSIZIONE] decimali. */
    fun arrotonda(valore: Double): Double =
        BigDecimal(valore).setScale(ConfigurazioneIscrizione.DECIMALI_POSIZIONE, RoundingMode.HALF_UP)
            .toDouble()

    /**
     * Invia il corpo dell'iscrizione.
     *
     * @param idDispositivo identificativo del dispositivo.
     * @param lat latitudine.
     * @param lon longitudine.
     * @param segreto da ritrasmettere per la verifica.
     * @param gettonePush gettone di invio; se assente o vuoto si manda `null`.
     */
    fun iscrivi(
        idDispositivo: String,
        lat: Double,
        lon: Double,
        segreto: String,
        gettonePush: String? = null
    ): EsitoIscrizione {
        // With a blank address no request is attempted.
        if (!ConfigurazioneIscrizione.servizioConfigurato()) {
            return EsitoIscrizione.NonConfigurato
        }

        // The "gettoneInvio" key is always present. A null or blank token is sent as JSON null,
        // never as an empty string.
        val corpo = JSONObject()
            .put("idDispositivo", idDispositivo)
            .put("segreto", segreto)
            .put(
                "gettoneInvio",
                if (gettonePush.isNullOrBlank()) JSONObject.NULL else gettonePush
            )
            .put("lat", lat)
            .put("lon", lon)
            .put("aggiornataMs", System.currentTimeMillis())

        return when (val risposta = esegui(base() + ConfigurazioneIscrizione.PERCORSO_ISCRIVI, corpo)) {
            is Risposta.Ok -> {
                Log.i(ETICHETTA, "iscrizione accettata dal servizio, codice ${risposta.codice}")
                // This timestamp is taken after the reply, so it is later than "aggiornataMs" in
                // the body.
                EsitoIscrizione.Registrata(System.currentTimeMillis())
            }
            is Risposta.Errore -> {
                Log.w(ETICHETTA, "iscrizione rifiutata: ${risposta.messaggio}")
                EsitoIscrizione.Errore(risposta.messaggio)
            }
        }
    }

    /**
     * Chiede al servizio di cancellare l'iscrizione di questo dispositivo.
     */
    fun cancella(idDispositivo: String, segreto: String): EsitoIscrizione {
        if (!ConfigurazioneIscrizione.servizioConfigurato()) {
            return EsitoIscrizione.NonConfigurato
        }

        val corpo = JSONObject()
            .put("idDispositivo", idDispositivo)
            .put("segreto", segreto)

        // Un codice 2xx è definitivo, mentre un 404 su un percorso vuol dire solo
        // "non lo so gestire, provo il prossimo".
        var ultimoErrore = "Il servizio non ha nessuna rotta per cancellare l'iscrizione."
        for (percorso in ConfigurazioneIscrizione.PERCORSI_CANCELLA) {
            when (val risposta = esegui(base() + percorso, corpo)) {
                is Risposta.Ok -> {
                    Log.i(ETICHETTA, "cancellazione accettata su $percorso, codice ${risposta.codice}")
                    // A successful cancellation is also reported as Registrata, with the current
                    // time.
                    return EsitoIscrizione.Registrata(System.currentTimeMillis())
                }
                is Risposta.Errore -> {
                    ultimoErrore = risposta.messaggio
                    // Only 404 moves on to the next path. Any other status, or a network failure,
                    // ends the attempt.
                    if (risposta.codice == 404) {
                        // Percorso sconosciuto: passo al prossimo, senza fallire.
                        Log.w(ETICHETTA, "rotta $percorso sconosciuta al servizio, provo la successiva")
                    } else {
                        // Un errore diverso dal 404 si restituisce subito.
                        return EsitoIscrizione.Errore(risposta.messaggio)
                    }
                }
            }
        }
        // Reached only when every path answered 404, leaving the last 404 message here. An empty
        // path list keeps the default text.
        return EsitoIscrizione.Errore(ultimoErrore)
    }

    // ------------------------------------------------------------------
    // Trasporto HTTP (POST JSON)
    // ------------------------------------------------------------------

    /** Esito interno di una POST, prima di essere tradotto in [EsitoIscrizione]. */
    private sealed class Risposta {
        data class Ok(val codice: Int) : Risposta()
        /**
         * Transport failures keep -1, so they never match the 404 check in cancella and stop the
         * path loop at once.
         */
        data class Errore(val messaggio: String, val codice: Int = -1) : Risposta()
    }

    /** POST del [corpo] su [indirizzo]; gli errori diventano [Risposta.Errore]. */
    private fun esegui(indirizzo: String, corpo: JSONObject): Risposta {
        var connessione: HttpURLConnection? = null
        try {
            connessione = URL(indirizzo).openConnection() as HttpURLConnection
            connessione.requestMethod = "POST"
            connessione.connectTimeout = ConfigurazioneIscrizione.TIMEOUT_CONNESSIONE_MS
            connessione.readTimeout = ConfigurazioneIscrizione.TIMEOUT_LETTURA_MS
            connessione.doOutput = true
            connessione.setRequestProperty("Accept", "application/json; charset=utf-8")
            connessione.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connessione.setRequestProperty("User-Agent", FontiDati.INTESTAZIONE_CLIENTE)

            // `use` chiude lo stream anche se la scrittura fallisce a metà.
            connessione.outputStream.use { uscita ->
                uscita.write(corpo.toString().toByteArray(Charsets.UTF_8))
            }

            val codice = connessione.responseCode
            // Any non-2xx status lands here. The error body is used only if it parses as JSON with
            // a non-blank "errore" field. A missing, empty or non-JSON body falls back to the
            // generic text carrying the status, e.g. "ha risposto 503".
            if (codice !in 200..299) {
                // Se il servizio ha detto perché ha rifiutato (campo "errore" in
                // JSON), lo mostriamo così com'è.
                val messaggioServizio = connessione.errorStream?.bufferedReader()?.use { it.readText() }
                    ?.let { grezzo -> runCatching { JSONObject(grezzo).optString("errore") }.getOrNull() }
                    ?.takeIf { it.isNotBlank() }

                return Risposta.Errore(
                    messaggio = messaggioServizio
                        ?: "Il servizio delle iscrizioni ha risposto $codice.",
                    codice = codice
                )
            }
            return Risposta.Ok(codice)
        } catch (e: UnknownHostException) {
            // Nome del server non risolvibile: di norma rete assente o indirizzo sbagliato.
            return Risposta.Errore("Servizio non raggiungibile: manca la rete.")
        } catch (e: ConnectException) {
            return Risposta.Errore("Connessione rifiutata dal servizio degli avvisi.")
        } catch (e: SocketTimeoutException) {
            return Risposta.Errore("Il servizio degli avvisi non ha risposto in tempo.")
        } catch (e: IOException) {
            // Catches only IOExceptions not matched above. The more specific subclasses must stay
            // before this clause or they would end up here.
            return Risposta.Errore("Lettura interrotta.")
        } catch (e: Exception) {
            return Risposta.Errore("Risposta del servizio non leggibile.")
        } finally {
            // This runs on every return and exception. The connection is still null if building
            // the URL or opening the connection threw.
            connessione?.disconnect()
        }
    }
}
