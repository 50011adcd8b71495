package com.sellalin.sismo.bacheca

import com.sellalin.sismo.contenuto.FontiDati
import java.io.BufferedReader
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.time.Instant
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente HTTP della bacheca: HttpURLConnection puro, niente librerie di rete.
 *
 * Ogni esito e' un valore, non un'eccezione lasciata in giro, anche quando il
 * servizio non e' configurato.
 *
 * La pubblicazione passa a un controllo di moderazione e qui si vede solo il suo
 * esito in coda, mai un "pubblicato".
 */
object ClienteBacheca {

    /**
     * Trimming the trailing slash keeps the joined paths to a single "/".
     */
    private fun base(): String =
        ConfigurazioneBacheca.INDIRIZZO_SERVIZIO.trimEnd('/')

    /**
     * Legge la bacheca di una zona, tutta insieme o di una corsia sola.
     *
     * > [corsia] senza, il servizio restituisce le tre corsie insieme.
     */
    fun leggi(comune: String, corsia: Corsia? = null): EsitoLettura {
        // This check comes first, so in local test mode no connection is ever opened.
        if (!ConfigurazioneBacheca.servizioConfigurato()) {
            return EsitoLettura.Errore("Nessun servizio configurato: questa e' la modalita' prova locale.")
        }
        val parametri = buildMap {
            put("comune", comune)
            corsia?.let { put("corsia", it.chiave) }
        }
        // Keys and values are encoded as UTF-8 form data, e.g. "San Donà" becomes "San+Don%C3%A0".
        val query = parametri.entries.joinToString("&") {
            "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        return when (val grezza = esegui(base() + "/bacheca/messaggi?$query", metodo = "GET", corpo = null)) {
            is RispostaGrezza.Errore -> EsitoLettura.Errore(grezza.messaggio)
            is RispostaGrezza.Ok -> {
                val json = grezza.corpo ?: return EsitoLettura.Errore("Risposta vuota dal servizio.")
                val intestazione = IntestazioneBacheca(
                    cantiere = json.optBoolean("cantiere", true),
                    avvertenza = json.optString("avvertenza")
                )
                val ora = System.currentTimeMillis()
                // L'istante della risposta viene dal servizio; se manca, vale l'orologio del telefono.
                val aggiornata = istanteIso(json.optString("generataAlle")) ?: ora
                val mappa: Map<Corsia, List<MessaggioBacheca>> = buildMap {
                    // "corsie" wins over "messaggi". If neither key is present, the map is empty
                    // and the result is still Ok, not an error.
                    if (json.has("corsie")) {
                        // Un elenco per ogni corsia, sotto la sua chiave.
                        val secchi = json.optJSONObject("corsie") ?: JSONObject()
                        // Every Corsia gets an entry; a missing or non-array bucket becomes an
                        // empty list.
                        Corsia.values().forEach { c ->
                            put(c, elencoMessaggi(secchi.optJSONArray(c.chiave)))
                        }
                    } else if (json.has("messaggi")) {
                        // Forma con un solo elenco, per una corsia sola.
                        val c = corsia ?: Corsia.daChiave(json.optString("corsia")) ?: Corsia.STO_BENE
                        put(c, elencoMessaggi(json.optJSONArray("messaggi")))
                    }
                }
                EsitoLettura.Ok(intestazione, mappa, aggiornata, daCache = false)
            }
        }
    }

    /**
     * Mette un messaggio in coda di moderazione.
     *
     * > Non e' pubblicazione: la risposta dice che il messaggio e' in coda. La chiave
     * > di autore torna al dispositivo.
     */
    fun pubblica(bozza: BozzaMessaggio, idDispositivo: String): EsitoPubblicazione {
        if (!ConfigurazioneBacheca.servizioConfigurato()) {
            return EsitoPubblicazione.Rifiutata("Nessun servizio configurato: questa scrittura resta in prova locale.")
        }
        val json = JSONObject()
            .put("nome", bozza.nome)
            .put("recapito", bozza.recapito)
            .put("corsia", bozza.corsia.chiave)
            .put("comune", bozza.comune)
            .put("idDispositivo", idDispositivo)
        when (bozza.corsia) {
            Corsia.CERCO -> json
                .put("nomeCercato", bozza.nomeCercato)
                .put("legame", bozza.legame)
                .put("zona", bozza.zona)
                .put("contattoPubblico", bozza.contattoPubblico)
            // Il testo vuoto non si manda: il campo resta mancante.
            Corsia.STO_BENE, Corsia.AIUTO -> if (bozza.testo.isNotBlank()) {
                json.put("testo", bozza.testo)
            }
        }
        return when (val grezza = esegui("${base()}/bacheca/messaggi", "POST", json)) {
            is RispostaGrezza.Errore -> EsitoPubblicazione.Rifiutata(grezza.messaggio)
            is RispostaGrezza.Ok -> {
                val corpo = grezza.corpo ?: return EsitoPubblicazione.Rifiutata("Risposta vuota dal servizio.")
                val id = corpo.optJSONObject("messaggio")?.optString("id")?.takeIf { it.isNotBlank() }
                val chiave = corpo.optString("chiaveAutore").takeIf { it.isNotBlank() }
                val testoInCoda = corpo.optString("testoInCoda").takeIf { it.isNotBlank() }
                // All three fields are required, so a 2xx reply missing any of them is still
                // rejected, and InCoda never exists without the author key.
                if (id == null || chiave == null || testoInCoda == null) {
                    EsitoPubblicazione.Rifiutata("Risposta del servizio non leggibile.")
                } else {
                    EsitoPubblicazione.InCoda(id, chiave, testoInCoda)
                }
            }
        }
    }

    /** Rinnova il messaggio, con la chiave dell'autore. */
    fun rinnova(id: String, chiaveAutore: String): EsitoAzione =
        azioneConChiave("/bacheca/rinnova", id, chiaveAutore)

    /** Ritira il messaggio, con la chiave dell'autore. */
    fun ritira(id: String, chiaveAutore: String): EsitoAzione =
        azioneConChiave("/bacheca/ritira", id, chiaveAutore)

    /** Segnala il messaggio al servizio. */
    fun segnala(id: String): EsitoAzione {
        if (!ConfigurazioneBacheca.servizioConfigurato()) {
            return EsitoAzione.Errore("Nessun servizio configurato.")
        }
        val corpo = JSONObject().put("id", id)
        return when (val grezza = esegui("${base()}/bacheca/segnala", "POST", corpo)) {
            is RispostaGrezza.Errore -> EsitoAzione.Errore(grezza.messaggio)
            is RispostaGrezza.Ok -> EsitoAzione.Ok
        }
    }

    /** Aggiunge un mi piace a nome del dispositivo. */
    fun mettiMiPiace(id: String, idDispositivo: String): EsitoMiPiace =
        miPiaceAzione("/bacheca/mi-piace", id, idDispositivo)

    /** Toglie il mi piace gia' messo dal dispositivo. */
    fun ritiraMiPiace(id: String, idDispositivo: String): EsitoMiPiace =
        miPiaceAzione("/bacheca/mi-piace/ritira", id, idDispositivo)

    private fun miPiaceAzione(percorso: String, id: String, idDispositivo: String): EsitoMiPiace {
        if (!ConfigurazioneBacheca.servizioConfigurato()) {
            return EsitoMiPiace.Errore("Nessun servizio configurato.")
        }
        val corpo = JSONObject().put("id", id).put("idDispositivo", idDispositivo)
        return when (val grezza = esegui("${base()}$percorso", "POST", corpo)) {
            is RispostaGrezza.Errore -> EsitoMiPiace.Errore(grezza.messaggio)
            is RispostaGrezza.Ok -> {
                val json = grezza.corpo ?: return EsitoMiPiace.Errore("Risposta vuota dal servizio.")
                EsitoMiPiace.Ok(
                    miPiace = json.optInt("miPiace", 0),
                    daQuestoDispositivo = json.optBoolean("daQuestoDispositivo")
                )
            }
        }
    }

    /** Azione dell'autore su un messaggio: l'indirizzo dice quale, il corpo porta id e chiave. */
    private fun azioneConChiave(percorso: String, id: String, chiaveAutore: String): EsitoAzione {
        if (!ConfigurazioneBacheca.servizioConfigurato()) {
            return EsitoAzione.Errore("Nessun servizio configurato.")
        }
        val corpo = JSONObject().put("id", id).put("chiaveAutore", chiaveAutore)
        return when (val grezza = esegui("${base()}$percorso", "POST", corpo)) {
            is RispostaGrezza.Errore -> EsitoAzione.Errore(grezza.messaggio)
            is RispostaGrezza.Ok -> EsitoAzione.Ok
        }
    }

    private fun elencoMessaggi(a: JSONArray?): List<MessaggioBacheca> {
        if (a == null) return emptyList()
        val lista = ArrayList<MessaggioBacheca>(a.length())
        for (i in 0 until a.length()) {
            // Elements that are not objects come back as null here and are skipped, so the list
            // can be shorter than the array.
            messaggioDaJson(a.optJSONObject(i))?.let { lista.add(it) }
        }
        return lista
    }

    /** Una riga con un pezzo sbagliato non rifiuta la bacheca: viene saltata. */
    private fun messaggioDaJson(o: JSONObject?): MessaggioBacheca? {
        o ?: return null
        // A row without an id, with an unknown corsia, or with a missing or bad timestamp is
        // dropped rather than failing the whole list.
        val id = o.optString("id").ifEmpty { return null }
        val corsia = Corsia.daChiave(o.optString("corsia")) ?: return null
        val pubblicato = istanteIso(o.optString("pubblicato")) ?: return null
        val scadenza = istanteIso(o.optString("scadenza")) ?: return null
        return MessaggioBacheca(
            id = id,
            corsia = corsia,
            comune = o.optString("comune"),
            nome = o.optString("nome"),
            pubblicatoMs = pubblicato,
            scadenzaMs = scadenza,
            testo = o.optString("testo").ifEmpty { null },
            nomeCercato = o.optString("nomeCercato").ifEmpty { null },
            legame = o.optString("legame").ifEmpty { null },
            zona = o.optString("zona").ifEmpty { null },
            contattoPubblico = o.optString("contattoPubblico").ifEmpty { null },
            miPiace = o.optInt("miPiace", 0)
        )
    }

    private fun istanteIso(s: String?): Long? {
        // Blank input returns null without trying to parse; a parse failure also gives null, and
        // each caller picks its own fallback.
        if (s.isNullOrBlank()) return null
        return try {
            Instant.parse(s).toEpochMilli()
        } catch (e: DateTimeParseException) {
            null
        }
    }

    private sealed class RispostaGrezza {
        data class Ok(val codice: Int, val corpo: JSONObject?) : RispostaGrezza()
        data class Errore(val messaggio: String) : RispostaGrezza()
    }

    /**
     * Una sola richiesta HTTP, qualunque sia il metodo e la forma della risposta.
     *
     * > Le eccezioni di rete diventano un esito di errore, con un messaggio per
     * > ciascun caso.
     */
    private fun esegui(indirizzo: String, metodo: String, corpo: JSONObject?): RispostaGrezza {
        var conn: HttpURLConnection? = null
        // The catch order matters: UnknownHostException, ConnectException and
        // SocketTimeoutException are all IOException subclasses, so they must stay above the
        // IOException catch or their messages would never be used.
        return try {
            conn = (URL(indirizzo).openConnection() as HttpURLConnection).apply {
                requestMethod = metodo
                // Both values are in milliseconds: 8 s to connect and 12 s for each read wait, so
                // a whole call can take longer than 12 s.
                connectTimeout = ConfigurazioneBacheca.TIMEOUT_CONNESSIONE_MS
                readTimeout = ConfigurazioneBacheca.TIMEOUT_LETTURA_MS
                setRequestProperty("Accept", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", FontiDati.INTESTAZIONE_CLIENTE)
                if (corpo != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // doOutput and Content-Type must be set before outputStream is opened, because
                    // headers are fixed once the body starts. Writing here, before responseCode,
                    // sends the body with the request.
                    outputStream.use { it.write(corpo.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            // This is where the request is actually sent and the call blocks; network failures
            // surface here as the exceptions caught below.
            val codice = conn.responseCode
            // On a non-2xx status HttpURLConnection throws from inputStream, so the error body is
            // read from errorStream instead; that stream can be null, and then the text is empty.
            val flusso = if (codice in 200..299) conn.inputStream else conn.errorStream
            val testo = flusso?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
            // A body that is not a JSON object, such as HTML or a top-level array, becomes null
            // rather than an exception; on a 2xx status the callers then report an empty response.
            val json = if (testo.isBlank()) null else runCatching { JSONObject(testo) }.getOrNull()
            if (codice in 200..299) {
                RispostaGrezza.Ok(codice, json)
            } else {
                // Il messaggio d'errore del servizio, se c'e', passa tale e quale.
                RispostaGrezza.Errore(
                    json?.optString("errore")?.takeIf { it.isNotBlank() }
                        ?: "Il servizio della bacheca ha risposto $codice."
                )
            }
        } catch (e: UnknownHostException) {
            RispostaGrezza.Errore("Servizio non raggiungibile: manca la rete.")
        } catch (e: ConnectException) {
            RispostaGrezza.Errore("Connessione rifiutata dal servizio della bacheca.")
        } catch (e: SocketTimeoutException) {
            RispostaGrezza.Errore("Il servizio della bacheca non ha risposto in tempo.")
        } catch (e: IOException) {
            RispostaGrezza.Errore("Lettura interrotta.")
        } catch (e: Exception) {
            RispostaGrezza.Errore("Risposta del servizio non leggibile.")
        } finally {
            // This runs on every path; conn is still null if openConnection itself threw.
            conn?.disconnect()
        }
    }
}
