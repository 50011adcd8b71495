package com.sellalin.sismo.notifiche

import android.content.Intent
import com.sellalin.sismo.dati.ClienteIngv
import com.sellalin.sismo.dominio.EventoSismico
import org.json.JSONObject

/**
 * Un segnale del servizio partizionatore su un terremoto: nuovo evento,
 * aggiornamento o annullamento, con i dati dell'evento e dell'area di avviso.
 */
data class SegnaleEvento(
    val tipo: TipoSegnale,
    val id: String,
    val oraOrigineMs: Long,
    val latitudine: Double,
    val longitudine: Double,
    val profonditaKm: Double,
    val magnitudo: Double,
    val tipoMagnitudo: String,
    val luogo: String,
    val revisionato: Boolean,
    /** Il raggio dell'area di avviso indicato dal servizio partizionatore; NaN quando non e' indicato. */
    val raggioKm: Double,
    /** Il partizionatore ha calibrato [raggioKm]; vale solo insieme a [raggioKm]. */
    val raggioCalibrato: Boolean,
    /** Da dove arrivano i dati. */
    val fonte: String,
    /** Istante in cui il segnale e' stato emesso (ms epoca). */
    val inviatoMs: Long,
    /** Il segnale e' una prova, non un avviso reale. */
    val prova: Boolean,
) {
    /** L'evento sismico descritto dal segnale. */
    fun aEvento(): EventoSismico = EventoSismico(
        id, oraOrigineMs, latitudine, longitudine, profonditaKm, magnitudo, tipoMagnitudo, luogo, revisionato,
    )

    companion object {
        /** Extra dell'intent che porta il segnale in JSON. */
        const val EXTRA_MESSAGGIO = "messaggio"

        /** Legge il contenuto di un messaggio del partizionatore. Restituisce null se non c'e' o non e' leggibile. */
        fun daJson(testo: String, prova: Boolean): SegnaleEvento? {
            return try {
                // Any error, including malformed JSON, gives null rather than an exception.
                daOggetto(JSONObject(testo), prova)
            } catch (e: Exception) {
                null
            }
        }

        /** Legge un segnale da un oggetto JSON. Restituisce null senza id o senza ora d'origine valida. */
        fun daOggetto(o: JSONObject, prova: Boolean): SegnaleEvento? {
            val id = o.optString("id").trim()
            if (id.isEmpty()) return null
            // A missing or non-numeric value gives 0, which is then rejected.
            val ora = o.optLong("oraOrigineMs", 0L)
            if (ora <= 0L) return null
            // Without an "area" object, raggioKm stays NaN and raggioCalibrato is false.
            val area = o.optJSONObject("area")
            return SegnaleEvento(
                tipo = tipoDa(o.optString("tipo")),
                id = id,
                oraOrigineMs = ora,
                latitudine = o.numeroONaN("latitudine"),
                longitudine = o.numeroONaN("longitudine"),
                profonditaKm = o.numeroONaN("profonditaKm"),
                magnitudo = o.numeroONaN("magnitudo"),
                tipoMagnitudo = o.optString("tipoMagnitudo"),
                luogo = o.optString("luogo"),
                revisionato = o.optBoolean("revisionato", false),
                raggioKm = area?.numeroONaN("raggioKm") ?: Double.NaN,
                raggioCalibrato = area?.optBoolean("raggioCalibrato", false) ?: false,
                fonte = o.optString("fonte"),
                inviatoMs = o.optLong("inviatoMs", 0L),
                prova = prova,
            )
        }

        /**
         * Dal messaggio JSON dell'intent quando c'e', oppure dai singoli campi
         * dell'intent; senza id o senza ora valida restituisce null.
         */
        fun daIntent(intento: Intent, prova: Boolean): SegnaleEvento? {
            // A non-blank JSON message always takes precedence. If it cannot be read, the result
            // is null and the single extras are not tried.
            intento.getStringExtra(EXTRA_MESSAGGIO)?.takeIf { it.isNotBlank() }?.let { return daJson(it, prova) }

            val id = intento.getStringExtra("id")?.trim().orEmpty()
            if (id.isEmpty()) return null
            // The time may arrive as text or as a number. toLong drops any fraction, so
            // "1700000000000.9" becomes 1700000000000. Zero, negative values and NaN (which
            // becomes 0) give null.
            val ora = intento.numero("ora")?.toLong()?.takeIf { it > 0 } ?: return null
            // The extras carry no calibration or send time, so raggioCalibrato is false and
            // inviatoMs is the time of receipt.
            return SegnaleEvento(
                tipo = tipoDa(intento.getStringExtra("tipo").orEmpty()),
                id = id,
                oraOrigineMs = ora,
                latitudine = intento.numero("lat") ?: Double.NaN,
                longitudine = intento.numero("lon") ?: Double.NaN,
                profonditaKm = intento.numero("prof") ?: Double.NaN,
                magnitudo = intento.numero("mag") ?: Double.NaN,
                tipoMagnitudo = intento.getStringExtra("tipo_mag").orEmpty(),
                luogo = intento.getStringExtra("luogo").orEmpty(),
                revisionato = intento.getBooleanExtra("revisionato", false),
                raggioKm = intento.numero("raggio") ?: Double.NaN,
                raggioCalibrato = false,
                fonte = intento.getStringExtra("fonte").orEmpty(),
                inviatoMs = System.currentTimeMillis(),
                prova = prova,
            )
        }

        /** Un segnale di tipo nuovo costruito da un evento gia' noto. */
        fun daEvento(evento: EventoSismico, prova: Boolean): SegnaleEvento = SegnaleEvento(
            tipo = TipoSegnale.NUOVO,
            id = evento.id,
            oraOrigineMs = evento.oraOrigineMs,
            latitudine = evento.latitudine,
            longitudine = evento.longitudine,
            profonditaKm = evento.profonditaKm,
            magnitudo = evento.magnitudo,
            tipoMagnitudo = evento.tipoMagnitudo,
            luogo = evento.luogo,
            revisionato = evento.revisionato,
            raggioKm = Double.NaN,
            raggioCalibrato = false,
            fonte = ClienteIngv.ATTRIBUZIONE,
            inviatoMs = System.currentTimeMillis(),
            prova = prova,
        )

        // Case and surrounding spaces are ignored, so " Annullamento " gives ANNULLAMENTO. An
        // empty or unknown type becomes NUOVO.
        private fun tipoDa(testo: String): TipoSegnale = when (testo.trim().lowercase()) {
            "aggiornamento" -> TipoSegnale.AGGIORNAMENTO
            "annullamento" -> TipoSegnale.ANNULLAMENTO
            else -> TipoSegnale.NUOVO
        }

        /** I campi null o mancanti valgono NaN, non zero. */
        private fun JSONObject.numeroONaN(chiave: String): Double =
            if (isNull(chiave)) Double.NaN else optDouble(chiave, Double.NaN)

        /** Un numero negli extra, scritto come stringa o come valore numerico. */
        private fun Intent.numero(chiave: String): Double? {
            // A text extra is decisive: if it does not parse, the result is null and the numeric
            // types are not tried.
            getStringExtra(chiave)?.let { return it.trim().toDoubleOrNull() }
            if (!hasExtra(chiave)) return null
            // Each typed read returns its default when the stored type is different, so the
            // attempts go on until one type matches. A stored NaN, Long.MIN_VALUE or Int.MIN_VALUE
            // counts as missing.
            getDoubleExtra(chiave, Double.NaN).takeUnless { it.isNaN() }?.let { return it }
            getFloatExtra(chiave, Float.NaN).takeUnless { it.isNaN() }?.let { return it.toDouble() }
            getLongExtra(chiave, Long.MIN_VALUE).takeUnless { it == Long.MIN_VALUE }?.let { return it.toDouble() }
            getIntExtra(chiave, Int.MIN_VALUE).takeUnless { it == Int.MIN_VALUE }?.let { return it.toDouble() }
            return null
        }
    }
}
