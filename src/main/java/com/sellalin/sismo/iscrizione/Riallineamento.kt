package com.sellalin.sismo.iscrizione

import android.content.Context
import android.util.Log
import com.sellalin.sismo.dominio.PosizioneUtente
import com.sellalin.sismo.notifiche.ServizioMessaggiPush
import kotlin.math.abs

/**
 * Si accorge quando l'iscrizione non è più aggiornata e rimedia da sola.
 *
 * Due cose possono scivolare: cambia il gettone push, oppure ti sposti. Lo
 * spostamento si rileva CONFRONTANDO con la posizione che ricordiamo d'aver
 * mandato ([MemoriaIscrizione.posizioneMandata]).
 *
 * Mandiamo sempre il gettone attuale e sempre la posizione arrotondata, non un «delta».
 */
object Riallineamento {

    private const val ARCHIVIO = "sismo_riallineamento"

    /** Tolleranza del confronto, in gradi (~500 m). */
    private const val TOLLERANZA_GRADI = 0.005

    /** Tempo minimo tra un tentativo e l'altro. */
    private const val ATTESA_TRA_TENTATIVI_MS = 60_000L

    private const val K_GETTONE_DA_MANDARE = "gettone_da_mandare"
    private const val K_GETTONE_MANDATO = "gettone_mandato"
    private const val K_ULTIMO_TENTATIVO_MS = "ultimo_tentativo_ms"

    private const val ETICHETTA = "SismoIscrizione"

    private fun archivio(contesto: Context) =
        contesto.getSharedPreferences(ARCHIVIO, Context.MODE_PRIVATE)

    // --- Il gettone attuale VISTO, separato da quello MANDATO -------------------
    //
    // Se quello visto non coincide con quello mandato al servizio, c'è da
    // riallineare: lo sappiamo prima di toccare la rete.

    /** Il gettone visto, da mandare al servizio. */
    fun segnaGettoneDaMandare(contesto: Context, gettone: String) {
        archivio(contesto).edit().putString(K_GETTONE_DA_MANDARE, gettone).apply()
    }

    /** Il riallineamento è riuscito: il servizio ha quel gettone. */
    fun segnaGettoneMandato(contesto: Context, gettone: String?) {
        archivio(contesto).edit().putString(K_GETTONE_MANDATO, gettone).apply()
    }

    /** True se il gettone da mandare non coincide con quello che il servizio ha. */
    fun gettoneInSospeso(contesto: Context): Boolean {
        // If no token has ever been seen, nothing is pending.
        val daMandare = archivio(contesto).getString(K_GETTONE_DA_MANDARE, null) ?: return false
        // A token that was seen but never marked as sent (null) always counts as pending.
        return daMandare != archivio(contesto).getString(K_GETTONE_MANDATO, null)
    }

    // --- Lo spostamento: confronto con quel che il server crede -----------------

    /** True se la posizione attuale esce dalla tolleranza attorno a quella mandata. */
    fun posizioneSpostata(contesto: Context, posizione: PosizioneUtente): Boolean {
        // With no remembered position the answer is always "moved", which forces a send.
        val mandata = MemoriaIscrizione.posizioneMandata(contesto) ?: return true
        // Rounding before comparing matches what was sent and stored. For example, 45.460 stored
        // and 45.466 now differ by 0.006 > 0.005, so that counts as moved.
        val lat = ClienteIscrizione.arrotonda(posizione.latitudine)
        val lon = ClienteIscrizione.arrotonda(posizione.longitudine)
        return abs(lat - mandata.first) > TOLLERANZA_GRADI ||
            abs(lon - mandata.second) > TOLLERANZA_GRADI
    }

    // --- Serve oggi? -------------------------------------------------------------

    /**
     * C'è una posizione? Il servizio è configurato? Sei iscritto? E il servizio è
     * rimasto indietro sul gettone o sulla posizione?
     */
    fun serve(contesto: Context, posizione: PosizioneUtente?): Boolean {
        posizione ?: return false
        if (!ConfigurazioneIscrizione.servizioConfigurato()) return false
        // Only REGISTRATO is realigned; a cancelled or undelivered consent is never re-sent from
        // here.
        if (MemoriaIscrizione.stato(contesto) != StatoIscrizione.REGISTRATO) return false
        if (!gettoneInSospeso(contesto) && !posizioneSpostata(contesto, posizione)) return false
        return true
    }

    /**
     * Se serve davvero lo fa, qui e adesso; altrimenti torna senza fare niente.
     *
     * Ritorna null se non era il caso di provare (già allineato, o attesa in corso).
     */
    fun esegui(contesto: Context, posizione: PosizioneUtente?): EsitoIscrizione? {
        posizione ?: return null
        if (!serve(contesto, posizione)) return null

        val ora = System.currentTimeMillis()
        // A default of 0 lets the first attempt through. If the clock goes backwards the
        // difference is negative, so attempts are skipped until it passes the saved time again.
        if (ora - archivio(contesto).getLong(K_ULTIMO_TENTATIVO_MS, 0L) < ATTESA_TRA_TENTATIVI_MS) {
            return null  // tentato da poco: niente raffica
        }
        // This is saved before the network call, so a failure also starts the 60-second wait.
        archivio(contesto).edit().putLong(K_ULTIMO_TENTATIVO_MS, ora).apply()

        // Posizione sempre arrotondata, gettone sempre quello attuale.
        val lat = ClienteIscrizione.arrotonda(posizione.latitudine)
        val lon = ClienteIscrizione.arrotonda(posizione.longitudine)
        val gettone = ServizioMessaggiPush.gettone(contesto)

        val esito = ClienteIscrizione.iscrivi(
            MemoriaIscrizione.idDispositivo(contesto),
            lat,
            lon,
            MemoriaIscrizione.segreto(contesto),
            gettone,
        )
        if (esito is EsitoIscrizione.Registrata) {
            // Store exactly the rounded values and the token just sent, so later checks compare
            // against what the server holds.
            MemoriaIscrizione.segnaRegistrato(contesto, lat, lon, esito.quandoMs)
            segnaGettoneMandato(contesto, gettone)
            Log.i(ETICHETTA, "iscrizione riallineata (posizione arrotondata, gettone attuale)")
        } else {
            // Nessun nuovo tentativo qui: si riprova alla prossima occasione, passata l'attesa.
            Log.w(ETICHETTA, "riallineamento non riuscito: $esito — riprovo alla prossima occasione")
        }
        return esito
    }

    /** Come [esegui], su un thread a parte. */
    fun eseguiInBackground(contesto: Context, posizione: PosizioneUtente?) {
        // Checked on the caller's thread so no thread is started when nothing needs doing; esegui
        // checks again.
        if (!serve(contesto, posizione)) return
        // The application context keeps the thread from holding a shorter-lived context.
        val ctx = contesto.applicationContext
        Thread(
            {
                try {
                    // Exceptions are caught so the thread never brings down the process; as a
                    // daemon it does not keep the JVM alive.
                    esegui(ctx, posizione)
                } catch (e: Exception) {
                    Log.w(ETICHETTA, "riallineamento interrotto: ${e.message}")
                }
            },
            "riallineamento",
        ).apply { isDaemon = true }.start()
    }
}
