package com.sellalin.sismo.iscrizione

import android.content.Context
import java.security.SecureRandom
import java.util.UUID

/**
 * Chi sono qui e cosa ho già fatto col server dell'iscrizione.
 *
 * Tutto resta sul telefono: l'identificativo casuale del dispositivo, il segreto,
 * l'ultimo stato che ricordiamo e la posizione che abbiamo mandato.
 */
object MemoriaIscrizione {

    private const val ARCHIVIO = "sismo_iscrizione"
    private const val K_ID = "id_dispositivo"
    private const val K_SEGRETO = "segreto"
    private const val K_STATO = "stato"
    private const val K_QUANDO = "quando_ms"
    private const val K_LAT = "lat_mandata"
    private const val K_LON = "lon_mandata"

    private fun archivio(contesto: Context) =
        contesto.applicationContext.getSharedPreferences(ARCHIVIO, Context.MODE_PRIVATE)

    /** Identificativo casuale del dispositivo: creato alla prima chiamata, poi stabile. */
    fun idDispositivo(contesto: Context): String {
        val a = archivio(contesto)
        // An empty stored id counts as missing, so a fresh UUID replaces it.
        a.getString(K_ID, null)?.takeIf { it.isNotEmpty() }?.let { return it }
        val nuovo = UUID.randomUUID().toString()
        // apply() writes in the background; the value returned is the one just queued, so the
        // caller never waits on disk.
        a.edit().putString(K_ID, nuovo).apply()
        return nuovo
    }

    /** Segreto: 24 byte casuali in esadecimale, creato alla prima chiamata e poi custodito qui. */
    fun segreto(contesto: Context): String {
        val a = archivio(contesto)
        // A blank secret, not just an empty one, is regenerated and overwritten.
        a.getString(K_SEGRETO, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val byte = ByteArray(24).also { SecureRandom().nextBytes(it) }
        // Each byte becomes two lowercase hex digits, negative ones included (-1 gives "ff"), so
        // the secret is always 48 characters.
        val esadecimale = byte.joinToString("") { "%02x".format(it) }
        a.edit().putString(K_SEGRETO, esadecimale).apply()
        return esadecimale
    }

    /** Ho già generato un identificativo? (per sapere se è «la prima volta») */
    fun idGiaGenerato(contesto: Context): Boolean =
        !archivio(contesto).getString(K_ID, null).isNullOrEmpty()

    /** L'ultimo stato salvato; MAI_ISCRITTO se manca o non si riconosce. */
    fun stato(contesto: Context): StatoIscrizione {
        val grezzo = archivio(contesto).getString(K_STATO, null)
            ?: return StatoIscrizione.MAI_ISCRITTO
        // valueOf throws on a name that is not an enum constant; that case falls back to
        // MAI_ISCRITTO.
        return runCatching { StatoIscrizione.valueOf(grezzo) }
            .getOrDefault(StatoIscrizione.MAI_ISCRITTO)
    }

    /**
     * Zero, the default for a missing key, and negative values both read as "no time recorded".
     */
    fun quandoMs(contesto: Context): Long? =
        archivio(contesto).getLong(K_QUANDO, 0L).takeIf { it > 0L }

    /**
     * La posizione che ricordiamo d'aver mandato al server, com'era partita.
     * null se non ne ricordiamo una. È il metro col quale il riallineamento
     * decide se val la pena ridirla.
     */
    fun posizioneMandata(contesto: Context): Pair<Double, Double>? {
        val a = archivio(contesto)
        // Both keys must exist, so the 0f defaults below are never returned as a real position.
        if (!a.contains(K_LAT) || !a.contains(K_LON)) return null
        return a.getFloat(K_LAT, 0f).toDouble() to a.getFloat(K_LON, 0f).toDouble()
    }

    /**
     * Near 180° a Float steps by about 0.000015°, far finer than the 0.005° tolerance used when
     * comparing.
     */
    fun segnaRegistrato(contesto: Context, lat: Double, lon: Double, quandoMs: Long) {
        archivio(contesto).edit()
            .putString(K_STATO, StatoIscrizione.REGISTRATO.name)
            .putLong(K_QUANDO, quandoMs)
            // Float ci basta: servono a ricordare «dove presumo sia»,
            // non a puntare un indirizzo.
            .putFloat(K_LAT, lat.toFloat())
            .putFloat(K_LON, lon.toFloat())
            .apply()
    }

    /** Segna il consenso come non recapitato e dimentica la posizione mandata. */
    fun segnaConsensoNonRecapitato(contesto: Context, quandoMs: Long) {
        // With the position removed, posizioneMandata returns null and any later comparison counts
        // as moved.
        archivio(contesto).edit()
            .putString(K_STATO, StatoIscrizione.CONSENSO_NON_RECAPITATO.name)
            .putLong(K_QUANDO, quandoMs)
            .remove(K_LAT).remove(K_LON)
            .apply()
    }

    /**
     * Segna l'iscrizione come cancellata. L'id casuale e il segreto restano;
     * cade la posizione mandata.
     */
    fun segnaCancellato(contesto: Context, quandoMs: Long) {
        archivio(contesto).edit()
            .putString(K_STATO, StatoIscrizione.CANCELLATO.name)
            .putLong(K_QUANDO, quandoMs)
            .remove(K_LAT).remove(K_LON)
            .apply()
    }
}
