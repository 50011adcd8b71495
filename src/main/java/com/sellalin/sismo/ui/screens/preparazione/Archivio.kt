package com.sellalin.sismo.ui.screens.preparazione

import android.content.Context

/**
 * L'archivio locale della preparazione: un file di preferenze sul telefono.
 *
 * Ogni chiave ha un nome fisso (le `CHIAVE_*` qui sotto) e tiene un testo o una spunta.
 */
class Archivio(context: Context) {

    /**
     * applicationContext keeps this object from holding on to an Activity.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(NOME_ARCHIVIO, Context.MODE_PRIVATE)

    /**
     * A missing key reads as an empty string, never null.
     */
    fun leggi(chiave: String): String = prefs.getString(chiave, "") ?: ""

    fun scrivi(chiave: String, valore: String) {
        // apply() writes to disk in the background. Later reads here already see the new value.
        prefs.edit().putString(chiave, valore).apply()
    }

    /** Una spunta: niente testo, solo sì/no. */
    fun leggiSegno(chiave: String): Boolean = prefs.getBoolean(chiave, false)

    fun scriviSegno(chiave: String, valore: Boolean) {
        prefs.edit().putBoolean(chiave, valore).apply()
    }

    // ── Punti sicuri: una lista di "stanza → punto" della casa. ───────────

    fun leggiPunti(): List<PuntoSicuro> {
        val registrato = leggi(CHIAVE_PUNTI)
        // A list saved empty is stored as "", so it reads back as an empty list.
        if (registrato.isEmpty()) return emptyList()
        return registrato.split(SEP_RIGA).mapNotNull { riga ->
            val campi = riga.split(SEP_CAMPO)
            // Rows with fewer than two fields are dropped, and any extra fields are ignored.
            if (campi.size < 2) null else PuntoSicuro(campi[0], campi[1])
        }
    }

    /**
     * Each call replaces the whole saved list. Example: ("Cucina", "tavolo") is stored as Cucina,
     * SEP_CAMPO, tavolo.
     */
    fun scriviPunti(elenco: List<PuntoSicuro>) {
        scrivi(
            CHIAVE_PUNTI,
            elenco.joinToString(SEP_RIGA) { "${it.stanza}$SEP_CAMPO${it.punto}" },
        )
    }

    companion object {
        // Separatori insoliti, così il testo lasciato dalle persone non li tocca.
        private const val SEP_CAMPO = "\u001f"
        private const val SEP_RIGA = "\u001e"

        /**
         * These strings are the stored key names. Renaming one loses what is already saved under
         * it.
         */
        const val CHIAVE_RITROVO = "piano_ritrovo"
        const val CHIAVE_RITROVO_2 = "piano_ritrovo_2"
        const val CHIAVE_BAMBINI = "piano_bambini"
        const val CHIAVE_FUORI_ZONA = "piano_fuori_zona"
        private const val CHIAVE_PUNTI = "punti_sicuri"

        /** Un campo della scheda di una persona cercata, per indice. */
        fun chiaveSchedaPersona(indice: Int) = "cerco_persona_campo_$indice"

        /** La spunta di un oggetto del kit. */
        fun chiaveKitSegno(id: String) = "kit_segno_$id"

        /** La scadenza di un oggetto del kit. */
        fun chiaveKitScadenza(id: String) = "kit_scadenza_$id"

        private const val NOME_ARCHIVIO = "preparazione_locale"
    }
}
