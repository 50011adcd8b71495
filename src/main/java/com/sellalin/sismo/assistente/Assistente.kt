package com.sellalin.sismo.assistente

import android.content.Context
import android.os.BatteryManager
import androidx.compose.runtime.mutableStateListOf
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dati.SchedaConoscenza

/**
 * La facciata dell'Assistente verso l'interfaccia: etichette, risposte,
 * tasti, rotte e condizioni tecniche, tutto letto dal catalogo testi.
 */
object Assistente {

    // ---- Testi dell'interfaccia (chiavi nel catalogo, mai letterali) ----
    fun etichetta(chiave: String): String =
        CatalogoTesti.testo("assistente.interfaccia.$chiave") ?: "[$chiave]"

    /**
     * The bracketed fallback shows the missing key on screen instead of failing.
     */
    fun nomeTasto(): String =
        CatalogoTesti.testo("assistente.nome_tasto") ?: "[nome_tasto]"

    fun domandePronte(): List<DomandaPronta> {
        val vettore = CatalogoTesti.array("assistente.domande_pronte") ?: return emptyList()
        return (0 until vettore.length()).map { i ->
            val o = vettore.getJSONObject(i)
            // Fields absent from an entry become empty strings.
            DomandaPronta(o.optString("id"), o.optString("testo"), o.optString("azione"))
        }
    }

    fun rifiutoTitolo(): String =
        CatalogoTesti.testo("assistente.rifiuto.titolo") ?: "[rifiuto.titolo]"

    fun rifiutoTesto(): String =
        CatalogoTesti.testo("assistente.rifiuto.testo") ?: "[rifiuto.testo]"

    /** Le etichette dei tasti mostrati con il rifiuto. */
    fun rifiutoTasti(): List<String> {
        val vettore = CatalogoTesti.array("assistente.rifiuto.tasti") ?: return emptyList()
        return (0 until vettore.length()).map { vettore.getString(it) }
    }

    /** Il rifiuto specifico per una chiave; `null` se il catalogo non lo ha. */
    fun rifiutoSpecifico(chiave: String): String? =
        CatalogoTesti.testo("assistente.rifiuti_specifici.$chiave")

    /**
     * Null when no number is marked primary; if several are, the first wins.
     */
    fun numeroPrimario(): String? =
        CatalogoTesti.numeri().firstOrNull { it.primario }?.numero

    fun rottaDiNavigazione(azione: String): String? =
        if (azione.startsWith("APRI_S") && azione.length > 6 && azione[6].isDigit())
            azione.removePrefix("APRI_")
        else null

    // ---- La catena di risposta ----
    // L'interfaccia chiama risolvi(testo); parole d'emergenza e schede
    // vengono dal catalogo.
    fun risolvi(testo: String): EsitoAssistente = Catena.risolvi(
        testo,
        InstradatoreEmergenza.paroleEmergenza(),
        CatalogoTesti.schede().map { SchedaLeggera(it.id, it.titolo, it.testo) },
        InstradatoreEmergenza.domandaDisambigua()?.rottaSi ?: "",
    )

    /** Compone la risposta di una scheda trovata fuori dal flusso: il gesto
     *  collegato (o l'etichetta di apertura) e le prime due frasi, il testo
     *  intero, la scheda e il tasto verso S2. */
    fun rispostaDaScheda(scheda: SchedaConoscenza): Risposta {
        // When no catalog action links to this card, the opening label takes the gesture's place.
        val gesto = primoGestoCollegato(scheda.id) ?: etichetta("apertura_scheda")
        // For "Esci. Vai fuori. Chiama." this keeps "Esci." and "Vai fuori.".
        val frasi = spezzaInFrasi(scheda.testo).take(2)
        // The button label comes from the ready question with action APRI_S2, but the target route
        // is always "S2".
        val tastoS2 = domandePronte().firstOrNull { it.azione == "APRI_S2" }
        return Risposta(
            listOf(gesto) + frasi,
            scheda.testo,
            scheda,
            TastoFinale(
                tastoS2?.testo ?: "[domande_pronte.APRI_S2]",
                "S2",
            ),
        )
    }

    /** Il primo gesto dell'azione del catalogo collegata a quella scheda. */
    private fun primoGestoCollegato(schedaId: String): String? {
        val azioni = CatalogoTesti.oggetto("azioni") ?: return null
        // The first action, in catalog key order, whose card matches decides the result, even when
        // it has no gestures and so yields null.
        for (chiaveAzione in azioni.keys()) {
            val azione = CatalogoTesti.azione(chiaveAzione) ?: continue
            if (azione.schedaPerche == schedaId) return azione.gesti.firstOrNull()
        }
        return null
    }

    /** Divide il testo in frasi dopo ogni punto, scartando quelle vuote. */
    private fun spezzaInFrasi(testo: String): List<String> =
        testo.split(Regex("(?<=\\.)\\s+")).map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Built anew on every call, so the labels follow the currently loaded catalog.
     */
    fun motore(): MotoreLinguaggio =
        MotoreAssente(
            nomeTasto(),
            etichetta("motore_non_disponibile"),
            etichetta("motore_batteria"),
            etichetta("motore_fase_acuta"),
        )

    /**
     * Il contesto tecnico: livello e ricarica della batteria, fase acuta e
     * millisecondi dall'evento.
     */
    fun condizioni(context: Context, faseAcuta: Boolean, msDallEvento: Long?): CondizioniEsecuzione {
        val pila = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        // -1 stands for an unknown level when the battery service is unavailable.
        val percentuale = pila?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        val inCarica = pila?.isCharging ?: false
        return CondizioniEsecuzione(percentuale, inCarica, faseAcuta, msDallEvento)
    }

    /**
     * Il punto d'uso: riformula se il motore lo fa, altrimenti resta il
     * testo di partenza. Chi chiama non sa di quale motore si tratta.
     */
    fun riformulaSePossibile(motore: MotoreLinguaggio, condizioni: CondizioniEsecuzione, richiesta: RichiestaLinguaggio): String =
        when (val esito = motore.riformula(richiesta, condizioni)) {
            is EsitoMotore.Riformulato -> esito.testo
            is EsitoMotore.NonDisponibile -> richiesta.testoDiPartenza
        }

    /**
     * La cronologia delle domande: solo in memoria, osservabile da Compose.
     */
    object Cronologia {
        private val voci = mutableStateListOf<String>()

        /**
         * A read-only view of the live list, so Compose readers see every change.
         */
        val elenco: List<String> get() = voci

        /** Le domande vuote restano fuori. */
        fun aggiungi(domanda: String) {
            if (domanda.isBlank()) return
            // Index 0 keeps the newest question first; repeated questions are kept as separate
            // entries.
            voci.add(0, domanda) // la piu recente in cima
        }

        fun cancella() { voci.clear() }

        fun vuota(): Boolean = voci.isEmpty()
    }
}
