package com.sellalin.sismo.dati

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.OperationCanceledException
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.sellalin.sismo.dominio.PosizioneUtente
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Posizione dell'utente, ottenuta in due modi:
 * - [ultimaNota]: lettura sincrona dell'ultimo aggancio noto del sistema, senza
 *   scansione. Se quell'aggancio ha più di [SOGLIA_FRESCHEZZA_MS] lo segnala come
 *   "ultima nota" (vedi [StatoPosizione]); lo salva nell'archivio locale se è aperto.
 * - [chiediAdesso]: scansione attiva asincrona via [LocationManagerCompat.getCurrentLocation],
 *   su più fornitori (fused / gps / network) in parallelo; il primo aggancio vince.
 * - [arricchisciConLuogo]: geocodifica inversa tramite [Geocoder] per aggiungere
 *   località e regione alla posizione.
 *
 * Il permesso di posizione non viene chiesto qui: se manca, le funzioni
 * restituiscono un esito senza posizione nuova.
 */
object Posizione {

    /**
     * Un aggancio più vecchio di così, rispetto ad adesso, non viene usato come
     * posizione attuale: viene tenuto come ultima nota, con l'avviso.
     */
    const val SOGLIA_FRESCHEZZA_MS: Long = 5L * 60L * 1000L

    /**
     * Quanto aspettare una posizione in [chiediAdesso]. Se nessun fornitore
     * risponde entro questo tempo, viene consegnato null.
     */
    const val ATTESA_MASSIMA_MS: Long = 12_000L

    /**
     * A single daemon thread, so provider callbacks run one at a time and do not keep the JVM
     * alive.
     */
    private val esecutore = Executors.newSingleThreadExecutor { r ->
        Thread(r, "posizione").apply { isDaemon = true }
    }

    /** Permesso di posizione (preciso o approssimativo) già concesso? */
    fun permessoConcesso(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Posizione dall'ultimo aggancio noto più recente fra i fornitori attivi
     * (nessuna scansione). Se nessun fornitore ne ha, ripiega sull'ultima
     * posizione salvata in [ArchivioLocale.posizione]; se manca anche quella,
     * l'esito non ha posizione. Senza permesso o senza LocationManager
     * restituisce la posizione dell'archivio con lo stato corrispondente.
     *
     * Confronta [Location.getTime] con l'ora attuale contro
     * [SOGLIA_FRESCHEZZA_MS] per decidere se l'aggancio è fresco o solo
     * un'ultima nota. Salva solo le coordinate, senza località né regione.
     */
    fun ultimaNota(context: Context): EsitoPosizione {
        if (!permessoConcesso(context)) {
            return EsitoPosizione(dallArchivio(), StatoPosizione.PERMESSO_NEGATO)
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return EsitoPosizione(dallArchivio(), StatoPosizione.SERVIZI_SPENTI)
        val ultimaNota = try {
            manager.getProviders(true)
                .mapNotNull { fornitore ->
                    try {
                        // An unknown provider or a revoked permission only drops that provider
                        // from the comparison.
                        manager.getLastKnownLocation(fornitore)
                    } catch (_: SecurityException) {
                        null
                    } catch (_: IllegalArgumentException) {
                        null
                    }
                }
                .maxByOrNull { it.time }
        } catch (_: SecurityException) {
            null
        }
        if (ultimaNota == null) {
            val salvata = dallArchivio()
            return if (salvata != null) {
                EsitoPosizione(salvata, StatoPosizione.ULTIMA_NOTA)
            } else {
                EsitoPosizione(null, StatoPosizione.NESSUNA_POSIZIONE_NOTA)
            }
        }
        // The comparison is strictly greater. A fix exactly 300000 ms old is still FRESCA, while
        // one 6 minutes old (360000 ms) is ULTIMA_NOTA.
        val antica = System.currentTimeMillis() - ultimaNota.time > SOGLIA_FRESCHEZZA_MS
        val posizione = PosizioneUtente(
            latitudine = ultimaNota.latitude,
            longitudine = ultimaNota.longitude,
            comune = null,
            regione = null,
            rilevataMs = ultimaNota.time,
            eUltimaNota = antica
        )
        // Salva solo se l'archivio è già aperto.
        if (ArchivioLocale.eAperto()) ArchivioLocale.salvaPosizione(posizione)
        return EsitoPosizione(posizione, if (antica) StatoPosizione.ULTIMA_NOTA else StatoPosizione.FRESCA)
    }

    /**
     * Scansione attiva di una posizione fresca.
     * Interroga in parallelo i fornitori disponibili (fused, gps, network)
     * tramite [LocationManagerCompat.getCurrentLocation]; il primo aggancio non
     * nullo viene consegnato al chiamante sul thread principale, al più una
     * volta, anche se più fornitori rispondono quasi insieme.
     *
     * Se nessun fornitore risponde entro [ATTESA_MASSIMA_MS], se tutti falliscono,
     * o se mancano permesso / LocationManager, consegna null. Un aggancio ricevuto
     * viene salvato nell'archivio locale se è aperto.
     */
    fun chiediAdesso(context: Context, quandoArriva: (PosizioneUtente?) -> Unit) {
        if (!permessoConcesso(context)) {
            quandoArriva(null)
            return
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (manager == null) {
            quandoArriva(null)
            return
        }
        // Fornitori disponibili in quest'ordine: fused (solo API 31+), gps, network.
        val disponibili = try {
            manager.getProviders(true)
        } catch (_: SecurityException) {
            emptyList()
        }
        val fornitori = buildList {
            // FUSED_PROVIDER exists only from API 31, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && LocationManager.FUSED_PROVIDER in disponibili) {
                add(LocationManager.FUSED_PROVIDER)
            }
            if (LocationManager.GPS_PROVIDER in disponibili) add(LocationManager.GPS_PROVIDER)
            if (LocationManager.NETWORK_PROVIDER in disponibili) add(LocationManager.NETWORK_PROVIDER)
        }
        if (fornitori.isEmpty()) {
            quandoArriva(null)
            return
        }

        val consegnata = AtomicBoolean(false)
        // Counts providers that ended without a fix, from either a null answer or an exception.
        // Reaching fornitori.size means no request is still pending, so failure is delivered
        // early.
        val fornitoriFalliti = AtomicInteger(0)
        val handler = Handler(Looper.getMainLooper())
        // One signal per provider, matched by index to fornitori, so the first delivery can cancel
        // every other outstanding request.
        val annullamenti = fornitori.map { CancellationSignal() }

        fun consegna(aggancio: Location?) {
            // Providers answer on the executor thread and the timeout fires on the main thread.
            // compareAndSet lets only the first caller through, so quandoArriva runs at most once
            // and later fixes or the timeout are dropped.
            if (!consegnata.compareAndSet(false, true)) return // già consegnato da chi ha risposto prima
            annullamenti.forEach {
                try {
                    it.cancel()
                } catch (_: Exception) {
                }
            }
            val posizione = aggancio?.let {
                // Marked as not old because it comes from an active scan rather than a cached fix.
                PosizioneUtente(it.latitude, it.longitude, null, null, it.time, eUltimaNota = false)
            }
            if (posizione != null && ArchivioLocale.eAperto()) ArchivioLocale.salvaPosizione(posizione)
            // Always posted and never called inline, so the caller gets the result on the main
            // thread even when consegna runs on the executor or inside this method.
            handler.post { quandoArriva(posizione) }
        }

        for ((i, fornitore) in fornitori.withIndex()) {
            // A fast fix from an earlier provider may already have been delivered. In that case no
            // further request is started.
            if (consegnata.get()) break
            try {
                LocationManagerCompat.getCurrentLocation(manager, fornitore, annullamenti[i], esecutore) { aggancio ->
                    if (aggancio != null) {
                        consegna(aggancio)
                    } else if (fornitoriFalliti.incrementAndGet() >= fornitori.size) {
                        // Tutti i fornitori hanno risposto senza aggancio: consegna
                        // subito il fallimento, senza attendere la scadenza.
                        consegna(null)
                    }
                }
            } catch (_: SecurityException) {
                if (fornitoriFalliti.incrementAndGet() >= fornitori.size) consegna(null)
            } catch (_: IllegalArgumentException) {
                // Fornitore scomparso tra elenco e chiamata: conta come fallito.
                if (fornitoriFalliti.incrementAndGet() >= fornitori.size) consegna(null)
            } catch (_: OperationCanceledException) {
                if (fornitoriFalliti.incrementAndGet() >= fornitori.size) consegna(null)
            }
        }

        // Scadenza complessiva: niente posizione in ATTESA_MASSIMA_MS → fallimento
        // e ogni richiesta ancora aperta viene cancellata.
        handler.postDelayed({ consegna(null) }, ATTESA_MASSIMA_MS)
    }

    /** Come [ultimaNota], ma restituisce solo la posizione. */
    fun ultimaNotaOppureNull(context: Context): PosizioneUtente? = ultimaNota(context).posizione

    /**
     * L'ultima posizione salvata nell'archivio locale, se l'archivio è aperto;
     * altrimenti null.
     */
    private fun dallArchivio(): PosizioneUtente? =
        if (ArchivioLocale.eAperto()) ArchivioLocale.posizione() else null

    /**
     * Geocodifica inversa (coordinate → nome di zona) che aggiunge località e
     * regione, solo se il servizio ne ha restituita almeno una.
     * Su qualunque errore restituisce [p] com'è, senza segnalazioni di errore.
     * Non tocca l'archivio locale.
     */
    fun arricchisciConLuogo(context: Context, p: PosizioneUtente): PosizioneUtente {
        return try {
            val indirizzo = @Suppress("DEPRECATION")
                // Asks for at most one result. This overload blocks until the lookup returns.
                Geocoder(context, Locale.ITALIAN).getFromLocation(p.latitudine, p.longitudine, 1)
                    ?.firstOrNull()
            // Locality is preferred and subAdminArea is the fallback. Either one is stored as
            // comune.
            val comune = indirizzo?.locality ?: indirizzo?.subAdminArea
            val regione = indirizzo?.adminArea
            // p is kept as is only when both values are missing. Otherwise both fields are
            // replaced, so one of them may become null.
            if (comune == null && regione == null) p
            else p.copy(comune = comune, regione = regione)
        } catch (_: Exception) {
            // Fallimento silenzioso: restituisce p invariato.
            p
        }
    }
}
