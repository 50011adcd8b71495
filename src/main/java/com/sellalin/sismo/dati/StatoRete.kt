package com.sellalin.sismo.dati

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * StatoRete — connettività osservata tramite i callback di rete del sistema.
 *
 * Bandiera volatile aggiornata dai callback; ogni cambio viene anche
 * registrato nell'archivio locale, se è aperto.
 */
object StatoRete {

    /**
     * Written from the system callback thread and read from any thread. Volatile makes each write
     * visible to all of them.
     */
    @Volatile var disponibile: Boolean = false
        private set

    @Volatile private var registrato: Boolean = false
    private var richiamo: ConnectivityManager.NetworkCallback? = null

    /** Registra il callback di rete una sola volta. Idempotente. */
    @Synchronized
    fun osserva(context: Context) {
        if (registrato) return
        val gestore = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        // Read once before registering, so disponibile is correct before the first callback
        // arrives.
        aggiorna(leggiAdesso(gestore))

        val nuovo = object : ConnectivityManager.NetworkCallback() {
            // Each callback re-reads the default network instead of using rete, so losing some
            // other network does not clear the flag while the default one still works.
            override fun onAvailable(rete: Network) = aggiorna(leggiAdesso(gestore))
            override fun onLost(rete: Network) = aggiorna(leggiAdesso(gestore))
            override fun onCapabilitiesChanged(rete: Network, caps: NetworkCapabilities) =
                aggiorna(leggiAdesso(gestore))
        }
        try {
            gestore.registerDefaultNetworkCallback(nuovo)
            richiamo = nuovo
            registrato = true
        } catch (_: Throwable) {
            // Se la registrazione fallisce resta lo stato appena letto e non si
            // considera registrato: una chiamata successiva ci riprova.
        }
    }

    @Synchronized
    fun smetti(context: Context) {
        val gestore = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Unregister errors are swallowed. The state is reset either way, so osserva can register
        // again.
        richiamo?.let { runCatching { gestore?.unregisterNetworkCallback(it) } }
        richiamo = null
        registrato = false
    }

    private fun leggiAdesso(gestore: ConnectivityManager): Boolean {
        val attiva = gestore.activeNetwork ?: return false
        val caps   = gestore.getNetworkCapabilities(attiva) ?: return false
        // Internet + Validated: il sistema ha verificato che la connessione
        // raggiunge davvero internet.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
               caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun aggiorna(adesso: Boolean) {
        disponibile = adesso
        // Registra lo stato nell'archivio, se è aperto.
        if (ArchivioLocale.eAperto()) ArchivioLocale.segnaStatoRete(adesso)
    }
}
