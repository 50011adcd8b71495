package com.sellalin.sismo.ui.common

import android.content.Context
import com.sellalin.sismo.dominio.PosizioneUtente
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Il messaggio di soccorso con la posizione: coordinate, ora del
 * rilevamento e link alla mappa.
 */
object MessaggioPosizione {
    /** Testo usato quando la posizione non c'e' e il catalogo non ha il modello. */
    private const val RIPIEGO_SENZA_POSIZIONE =
        "SONO INTRAPPOLATO E NON RIESCO A USCIRE. " +
            "Non conosco la mia posizione esatta{comune}."

    /** Testo usato quando il catalogo non ha il modello con la posizione. */
    private const val RIPIEGO_TESTO =
        "SONO INTRAPPOLATO E NON RIESCO A USCIRE. " +
            "Posizione: {lat}, {lon} (rilevata alle {ora}{vecchia}). Mappa: {mappa}"

    /** Compone il messaggio, riempiendo i segnaposto del modello. */
    fun testo(
        posizione: PosizioneUtente?,
        comuneDichiarato: String?,
        modello: String? = null,
        modelloSenzaPosizione: String? = null,
    ): String {
        if (posizione == null) {
            // With a declared town, the text reads "...esatta. Comune: Roma." Otherwise the
            // placeholder is just removed.
            return oppure(modelloSenzaPosizione, RIPIEGO_SENZA_POSIZIONE)
                .replace("{comune}", comuneDichiarato?.let { ". Comune: $it" } ?: "")
        }
        // Locale.US forces a decimal point. An Italian comma would break both the coordinates and
        // the link. For example, 45.4642 becomes 45.46420.
        val lat = "%.5f".format(Locale.US, posizione.latitudine)
        val lon = "%.5f".format(Locale.US, posizione.longitudine)
        // Formatted in the device's default time zone.
        val ora = SimpleDateFormat("HH:mm", Locale.ITALY).format(Date(posizione.rilevataMs))
        // Zoom 18 centres the map closely on the marker.
        val mappa = "https://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=18/$lat/$lon"
        return oppure(modello, RIPIEGO_TESTO)
            .replace("{lat}", lat)
            .replace("{lon}", lon)
            .replace("{ora}", ora)
            .replace("{vecchia}", if (posizione.eUltimaNota) "; potrei essermi spostato" else "")
            .replace("{mappa}", mappa)
    }

    /** Prepara il messaggio con la posizione per l'invio. */
    fun prepara(
        contesto: Context,
        posizione: PosizioneUtente?,
        modello: String? = null,
        modelloSenzaPosizione: String? = null,
    ): Boolean = Azioni.preparaMessaggio(
        contesto,
        testo(posizione, ComuneDichiarato.comune(contesto),
            modello, modelloSenzaPosizione),
    )

    /**
     * Il testo del catalogo, o il ripiego se manca, e' vuoto o e' ancora
     * una chiave "interfaccia.". */
    private fun oppure(dalCatalogo: String?, ripiego: String): String =
        if (dalCatalogo.isNullOrBlank() || dalCatalogo.contains("interfaccia.")) ripiego
        else dalCatalogo
}
