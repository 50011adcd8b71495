/*
 * Fetches a weather forecast for a point over HTTP, keeps the last JSON body for one point, and
 * turns it into an EsitoMeteo summary of the coming hours. previsione rounds the coordinates into
 * a cache key and returns the cached body while it is unexpired. Otherwise it sends a GET, adding
 * If-Modified-Since when the cache holds the same point. A 200 replaces the cache, and a 304
 * extends the old entry's expiry. Other codes and exceptions go to diRiserva, which reuses a body
 * for the same point read within three hours. leggi does all the parsing, so fresh, revalidated
 * and fallback answers are summarized the same way.
 */
package com.sellalin.sismo.meteo

import com.sellalin.sismo.contenuto.FontiDati
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.Locale
import org.json.JSONObject

/**
 * Previsione meteo da un servizio pubblico e senza chiave.
 *
 * Al servizio arrivano solo le coordinate arrotondate a quattro decimali.
 */
object ClienteMeteo {

    /** La proprietà di sistema `sismo.meteo`, se data, sostituisce l'indirizzo predefinito. */
    private val SERVIZIO: String get() =
        System.getProperty("sismo.meteo") ?: FontiDati.METEO_SERVIZIO

    /**
     * Sets both the end of the window in leggi (now plus 12 hours) and the most entries it counts.
     */
    const val ORE_AVANTI = 12
    /**
     * Threshold read by EsitoMeteo.Previsione.ventoDaDire.
     */
    const val VENTO_DA_DIRE_KMH = 30
    /**
     * Converts wind_speed from m/s to km/h, so 10 m/s becomes 36 km/h.
     */
    private const val MS_IN_KMH = 3.6

    /** User-Agent che identifica l'app e un contatto presso il servizio. */
    fun intestazione(versioneApp: String): String =
        "${FontiDati.METEO_NOME_APP}/$versioneApp (com.sellalin.sismo; contatti@esempio.example)"

    /**
     * Volatile so a call sees the latest Cache another thread assigned; readers copy it to a local
     * so the checks and the use hit one instance.
     */
    @Volatile
    private var cache: Cache? = null

    fun previsione(
        latitudine: Double,
        longitudine: Double,
        versioneApp: String,
        adessoMs: Long = System.currentTimeMillis(),
    ): EsitoMeteo {
        // numero gives four decimals with a dot, so 45.123456 becomes "45.1235", and nearby
        // positions share one cache key.
        val lat = numero(latitudine)
        val lon = numero(longitudine)
        val chiave = "$lat,$lon"

        // Returns early only for the same rounded point with now strictly before scadeMs.
        val memorizzata = cache
        if (memorizzata != null &&
            memorizzata.chiave == chiave &&
            adessoMs < memorizzata.scadeMs
        ) {
            // Passes the cached lettoMs so the result reports when the service answered, not now.
            return leggi(memorizzata.corpo, adessoMs, memorizzata.lettoMs)
        }

        var connessione: HttpURLConnection? = null
        return try {
            // SERVIZIO is read on every call, so a changed system property applies from the next
            // request.
            connessione = (URL("$SERVIZIO?lat=$lat&lon=$lon")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT_CONNESSIONE_MS
                readTimeout = TIMEOUT_LETTURA_MS
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", intestazione(versioneApp))
                // The conditional header is sent only when a 304 could be answered from a body for
                // this point.
                val precedente = cache
                if (precedente != null && precedente.chiave == chiave) {
                    precedente.ultimaModifica?.let {
                        setRequestProperty("If-Modified-Since", it)
                    }
                }
            }

            // Reading responseCode performs the request; network errors thrown here reach the
            // catch below.
            when (val codice = connessione.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val corpo = connessione.inputStream
                        .bufferedReader(Charsets.UTF_8)
                        .use { it.readText() }
                    // A body that is not a JSON object throws before the cache is replaced, so the
                    // previous entry stays for diRiserva.
                    val json = JSONObject(corpo)
                    cache = Cache(
                        chiave = chiave,
                        corpo = json,
                        lettoMs = adessoMs,
                        scadeMs = scadenza(connessione.expiration, adessoMs),
                        ultimaModifica = connessione.getHeaderField("Last-Modified"),
                    )
                    leggi(json, adessoMs, adessoMs)
                }
                HttpURLConnection.HTTP_NOT_MODIFIED -> {
                    val riutilizzabile = cache
                    if (riutilizzabile != null && riutilizzabile.chiave == chiave) {
                        // Only the expiry moves; lettoMs keeps the original read time, so the
                        // three-hour fallback age still counts from it.
                        riutilizzabile.scadeMs = scadenza(connessione.expiration, adessoMs)
                        leggi(riutilizzabile.corpo, adessoMs, riutilizzabile.lettoMs)
                    } else {
                        EsitoMeteo.NonLetto("HTTP 304 senza risposta precedente")
                    }
                }
                else -> {
                    diRiserva(chiave, adessoMs)
                        ?: EsitoMeteo.NonLetto("HTTP $codice")
                }
            }
        } catch (e: Exception) {
            diRiserva(chiave, adessoMs)
                ?: EsitoMeteo.NonLetto(e.message ?: "lettura non riuscita")
        } finally {
            // Runs on every path, including the early returns inside the when.
            connessione?.disconnect()
        }
    }

    /**
     * Se la rete non risponde, si riusa la risposta per lo stesso punto,
     * purché non sia più vecchia di [RIUSO_SU_GUASTO_MS].
     */
    private fun diRiserva(chiave: String, adessoMs: Long): EsitoMeteo? {
        val memorizzata = cache ?: return null
        if (memorizzata.chiave != chiave) return null
        // Example: a body read at time 0 is refused at 3 h plus 1 ms.
        if (adessoMs - memorizzata.lettoMs > RIUSO_SU_GUASTO_MS) return null
        return leggi(memorizzata.corpo, adessoMs, memorizzata.lettoMs)
    }

    /**
     * Non si chiede di nuovo prima di [ATTESA_MINIMA_MS], né prima della
     * scadenza indicata dal servizio.
     */
    private fun scadenza(expiresMs: Long, adessoMs: Long): Long =
        maxOf(expiresMs, adessoMs + ATTESA_MINIMA_MS)

    /** Ultima risposta ricevuta, per un solo punto. */
    private class Cache(
        val chiave: String,
        val corpo: JSONObject,
        val lettoMs: Long,
        var scadeMs: Long,
        val ultimaModifica: String?,
    )

    /** Legge i campi utili senza fidarsi di una forma della risposta. */
    internal fun leggi(radice: JSONObject, adessoMs: Long, lettoMs: Long): EsitoMeteo {
        // A missing properties object or timeseries array yields NonLetto instead of an exception.
        val serie = radice.optJSONObject("properties")
            ?.optJSONArray("timeseries")
            ?: return EsitoMeteo.NonLetto("senza previsione")

        // Starts an hour back so the current hour's entry counts: at 10:40 an entry for 10:00 is
        // kept, one for 09:30 is not; the limit is exclusive.
        val inizioFinestra = adessoMs - 60 * 60 * 1000L
        val limite = adessoMs + (ORE_AVANTI * 60 * 60 * 1000L)

        val temperature = mutableListOf<Double>()
        val venti = mutableListOf<Double>()
        var millimetri = 0.0
        var ore = 0

        // Entries lacking a parsable time, data, instant details or a non-null temperature are
        // skipped and do not add to ore.
        for (i in 0 until serie.length()) {
            val voce = serie.optJSONObject(i) ?: continue
            val quando = istante(voce.optString("time")) ?: continue
            if (quando < inizioFinestra || quando >= limite) continue
            val dati = voce.optJSONObject("data") ?: continue

            val istantanea = dati.optJSONObject("instant")
                ?.optJSONObject("details") ?: continue
            if (!istantanea.has("air_temperature") ||
                istantanea.isNull("air_temperature")
            ) continue

            ore++
            temperature += istantanea.getDouble("air_temperature")
            // Wind is optional per entry, so venti may stay empty and ventoMassimoKmh becomes
            // null.
            if (istantanea.has("wind_speed") && !istantanea.isNull("wind_speed")) {
                venti += istantanea.getDouble("wind_speed") * MS_IN_KMH
            }
            // Rain is summed from each entry's next_1_hours amount, counting 0 when absent.
            millimetri += dati.optJSONObject("next_1_hours")
                ?.optJSONObject("details")
                ?.takeIf { it.has("precipitation_amount") && !it.isNull("precipitation_amount") }
                ?.getDouble("precipitation_amount")
                ?: 0.0

            // Stops at 12 counted entries, even though the window spans 13 hours.
            if (ore >= ORE_AVANTI) break
        }

        // Past this check the list is non-empty, so the minimum and maximum are never null.
        if (temperature.isEmpty()) return EsitoMeteo.NonLetto("senza temperatura")

        return EsitoMeteo.Previsione(
            temperaturaMinima = temperature.minOrNull(),
            temperaturaMassima = temperature.maxOrNull(),
            millimetriDiPioggia = millimetri,
            ventoMassimoKmh = venti.maxOrNull(),
            oreCoperte = ore,
            lettoMs = lettoMs,
        )
    }

    /**
     * Null, blank or unparsable text gives null, which makes leggi skip that entry.
     */
    private fun istante(testo: String?): Long? {
        if (testo.isNullOrBlank()) return null
        return try {
            Instant.parse(testo).toEpochMilli()
        } catch (e: DateTimeParseException) {
            null
        }
    }

    internal fun numero(valore: Double): String = String.format(Locale.US, "%.4f", valore)

    private const val TIMEOUT_CONNESSIONE_MS = 8_000
    private const val TIMEOUT_LETTURA_MS = 12_000

    /**
     * Three hours, 10,800,000 ms: the oldest body diRiserva will reuse.
     */
    private const val RIUSO_SU_GUASTO_MS = 3 * 60 * 60 * 1000L
    /**
     * Thirty minutes, 1,800,000 ms: the shortest time a response is served from cache before
     * asking again.
     */
    private const val ATTESA_MINIMA_MS = 30 * 60 * 1000L
}
