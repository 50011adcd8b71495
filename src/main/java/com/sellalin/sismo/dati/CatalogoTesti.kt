package com.sellalin.sismo.dati

import android.content.Context
import com.sellalin.sismo.dominio.DettaglioMappaScuotimento
import com.sellalin.sismo.dominio.FrasiMotore
import com.sellalin.sismo.dominio.MotoreLivello
import com.sellalin.sismo.dominio.QualitaFonte
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

/**
 * I testi dell'app, letti dal catalogo JSON della lingua scelta. Chi ha
 * bisogno di una parola la prende da qui, dopo [carica].
 */
object CatalogoTesti {

    /** In che lingua sono scritti i testi. */
    enum class Lingua(val codice: String, val file: String, val etichetta: String) {
        ITALIANO("it", "testi.json", "IT"),
        INGLESE("en", "testi-en.json", "EN");

        companion object {
            /** La lingua con quel codice; italiano se nessuna corrisponde. */
            fun daCodice(codice: String): Lingua =
                entries.firstOrNull { it.codice == codice } ?: ITALIANO

            /** La lingua del telefono, se ha un catalogo; altrimenti italiano. */
            fun delTelefono(): Lingua = daCodice(Locale.getDefault().language)
        }
    }

    /** La lingua caricata, null finché [carica] non è stato chiamato. */
    private var linguaCaricata: Lingua? = null

    /** Con che lingua stai effettivamente leggendo i testi in questo momento. */
    val lingua: Lingua
        get() = linguaCaricata ?: Lingua.ITALIANO

    /** La scelta si ricorda tra un avvio e l'altro. */
    private const val DEPOSITO = "lingua"
    private const val CHIAVE = "scelta"

    private var radice: JSONObject? = null

    /** Cambia la lingua al volo e la ricorda. */
    fun cambiaLingua(context: Context, nuova: Lingua) {
        // The choice is saved only after carica returns, so a catalogue that fails to load is
        // never remembered.
        if (nuova == linguaCaricata) return
        radice = null
        carica(context, nuova)
        ricordaLingua(context, nuova)
    }

    private fun ricordaLingua(context: Context, lingua: Lingua) {
        // apply writes in the background; the value is visible in memory immediately.
        context.getSharedPreferences(DEPOSITO, Context.MODE_PRIVATE)
            .edit().putString(CHIAVE, lingua.codice).apply()
    }

    /**
     * Quale lingua è stata scelta e salvata - non quella in caricamento.
     * Italiano se non è mai stata salvata una scelta.
     */
    fun linguaDaUsare(context: Context): Lingua {
        val salvata = context.getSharedPreferences(DEPOSITO, Context.MODE_PRIVATE)
            .getString(CHIAVE, null)
        return salvata?.let { Lingua.daCodice(it) } ?: Lingua.ITALIANO
    }

    /**
     * Carica dagli asset il catalogo della lingua richiesta; senza parametro
     * usa quella già caricata o, se non ce n'è, quella del telefono.
     * Se il file della lingua non si legge, ripiega sull'italiano.
     * Se quella lingua è già caricata, non rilegge nulla.
     */
    fun carica(context: Context, richiesta: Lingua? = null) {
        // Priority: explicit request, then the language already loaded, then the phone's language.
        val obiettivo = richiesta ?: linguaCaricata ?: Lingua.delTelefono()
        if (radice == null || linguaCaricata != obiettivo) {
            // If the requested file cannot be opened, the Italian file is read instead; if that
            // also fails, the exception reaches the caller and nothing is replaced.
            var letta = obiettivo
            val testo = runCatching { leggiTesti(context, obiettivo) }
                .getOrElse { letta = Lingua.ITALIANO; leggiTesti(context, Lingua.ITALIANO) }
            // Malformed text makes JSONObject throw here, before linguaCaricata changes, so the
            // loaded language is left as it was.
            radice = JSONObject(testo)
            linguaCaricata = letta
        }
        // This runs on every call, even when nothing is reread, so MotoreLivello always reads
        // phrases from this catalogue after carica.
        MotoreLivello.frasi = FrasiDaCatalogo
    }

    private fun leggiTesti(context: Context, lingua: Lingua) =
        context.assets.open(lingua.file).bufferedReader().use { it.readText() }

    private fun radiceCaricata(): JSONObject =
        radice ?: error("CatalogoTesti.carica non e' stato chiamato")

    private fun JSONArray?.stringhe(): List<String> =
        if (this == null) emptyList() else (0 until length()).map { getString(it) }

    fun azione(chiave: String): BloccoAzione? {
        // A missing "azioni" block or key gives null; absent optional texts become null instead of
        // "".
        val a = radiceCaricata().optJSONObject("azioni")?.optJSONObject(chiave) ?: return null
        return BloccoAzione(
            titolo = a.optString("titolo"),
            gesti = a.optJSONArray("gesti").stringhe(),
            divieti = a.optJSONArray("divieti").stringhe(),
            chiamare = a.optString("chiamare").ifEmpty { null },
            nonSappiamo = a.optString("non_sappiamo").ifEmpty { null },
            schedaPerche = a.optString("scheda_perche").ifEmpty { null },
        )
    }

    fun schede(): List<SchedaConoscenza> {
        val a = radiceCaricata().optJSONArray("schede_conoscenza") ?: return emptyList()
        return (0 until a.length()).map {
            val s = a.getJSONObject(it)
            SchedaConoscenza(
                id = s.getString("id"),
                titolo = s.getString("titolo"),
                testo = s.getString("testo"),
                fonte = s.getString("fonte"),
                data = s.getString("data"),
            )
        }
    }

    /**
     * The whole array is rebuilt on every lookup.
     */
    fun scheda(id: String): SchedaConoscenza? = schede().firstOrNull { it.id == id }

    fun numeri(): List<NumeroEmergenza> {
        val a = radiceCaricata().optJSONArray("numeri") ?: return emptyList()
        return (0 until a.length()).map {
            val n = a.getJSONObject(it)
            // primario is false when absent; numero and chi are required.
            NumeroEmergenza(n.getString("numero"), n.getString("chi"), n.optBoolean("primario", false))
        }
    }

    /**
     * Le regioni che NON applicano la Centrale Unica di Risposta che
     * risponde al 112.
     */
    fun regioniSenzaCentraleUnica(): List<String> =
        radiceCaricata().optJSONObject("nue_112")?.optJSONArray("regioni_senza_cur").stringhe()

    /** Quando sono stati consultati i numeri e i dati NUE; vuoto se non si sa. */
    fun dataVerificaNumeri(): String {
        val nue = radiceCaricata().optJSONObject("nue_112") ?: return ""
        // consultato_il wins; verificato_il is read only when the first is absent or empty.
        return nue.optString("consultato_il").ifEmpty { nue.optString("verificato_il") }
    }

    fun limiti(): List<Limite> {
        val a = radiceCaricata().optJSONArray("limiti") ?: return emptyList()
        return (0 until a.length()).map {
            val l = a.getJSONObject(it)
            Limite(l.getString("id"), l.getString("titolo"), l.getString("testo"))
        }
    }

    /**
     * I blocchi di avvertenza. I testi possono contenere segnaposti
     * ({aree}, {senza_coordinate}, {comuni}) riempiti con i conteggi
     * delle aree di attesa.
     */
    fun avvertenze(): List<Limite> {
        val a = radiceCaricata().optJSONObject("avvertenze")?.optJSONArray("blocchi")
            ?: return emptyList()
        return (0 until a.length()).map {
            val b = a.getJSONObject(it)
            Limite(b.getString("id"), b.getString("titolo"),
                conNumeriAreeAttesa(b.getString("testo")))
        }
    }

    /** Quante aree di attesa ci sono, quante senza coordinate e in quanti comuni. */
    data class ConteggioAreeAttesa(val aree: Int, val senzaCoordinate: Int, val comuni: Int)

    /** Un comune con aree di attesa: posizione media delle sue aree e loro numero. */
    data class ComuneCoperto(val nome: String, val latitudine: Double, val longitudine: Double, val aree: Int)

    fun conteggioAreeAttesa(): ConteggioAreeAttesa {
        val a = radiceCaricata().optJSONObject("aree_attesa")?.optJSONArray("elenco")
            ?: return ConteggioAreeAttesa(0, 0, 0)
        var senza = 0
        val comuni = HashSet<String>()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            // isNull is true both for an absent key and for an explicit JSON null.
            if (o.isNull("lat") || o.isNull("lon")) senza++
            val c = o.optString("comune").trim()
            // Names are trimmed, so "X" and "X " count as one municipality; blank names are not
            // counted.
            if (c.isNotEmpty()) comuni.add(c)
        }
        /**
         * The total is the raw array length, so entries skipped as non-objects above still count
         * as areas.
         */
        return ConteggioAreeAttesa(a.length(), senza, comuni.size)
    }

    fun comuniCoperti(): List<ComuneCoperto> {
        val a = radiceCaricata().optJSONObject("aree_attesa")?.optJSONArray("elenco")
            ?: return emptyList()

        data class Somma(val sommaLat: Double, val sommaLon: Double, val aree: Int)

        val comuni = HashMap<String, Somma>()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            if (o.isNull("lat") || o.isNull("lon")) continue
            val comune = o.optString("comune").trim()
            if (comune.isEmpty()) continue
            val lat = o.optDouble("lat")
            val lon = o.optDouble("lon")
            // optDouble yields NaN when the value is not a number, and such areas are dropped.
            if (lat.isNaN() || lon.isNaN()) continue
            val precedente = comuni[comune]
            comuni[comune] = if (precedente == null) {
                Somma(lat, lon, 1)
            } else {
                Somma(
                    sommaLat = precedente.sommaLat + lat,
                    sommaLon = precedente.sommaLon + lon,
                    aree = precedente.aree + 1,
                )
            }
        }
        // Each position is the plain mean of the municipality's coordinates, e.g. areas at (45.0,
        // 9.0) and (45.2, 9.2) give (45.1, 9.1) with aree = 2.
        return comuni.map { (nome, somma) ->
            ComuneCoperto(
                nome = nome,
                latitudine = somma.sommaLat / somma.aree,
                longitudine = somma.sommaLon / somma.aree,
                aree = somma.aree,
            )
        }.sortedByDescending { it.aree }
    }

    private fun conNumeriAreeAttesa(testo: String): String {
        // Without any placeholder the areas are not counted at all.
        if (
            !testo.contains("{aree}") &&
            !testo.contains("{senza_coordinate}") &&
            !testo.contains("{comuni}")
        ) return testo
        val conteggio = conteggioAreeAttesa()
        return testo
            .replace("{aree}", conteggio.aree.toString())
            .replace("{senza_coordinate}", conteggio.senzaCoordinate.toString())
            .replace("{comuni}", conteggio.comuni.toString())
    }

    fun onestaSchermo(): List<String> = radiceCaricata().optJSONArray("onesta_schermo").stringhe()

    fun livello(n: Int): DescrizioneLivello? {
        val a = radiceCaricata().optJSONArray("livelli") ?: return null
        for (i in 0 until a.length()) {
            val l = a.getJSONObject(i)
            // The first entry whose n matches wins; a non-numeric n makes getInt throw.
            if (l.getInt("n") == n) return DescrizioneLivello(
                n = n, nome = l.getString("nome"),
                significato = l.getString("significato"), suono = l.getBoolean("suono"),
            )
        }
        return null
    }

    fun frasiVietate(): List<String> = radiceCaricata().optJSONArray("frasi_vietate").stringhe()

    /** Legge un testo per percorso punteggiato. */
    fun testo(percorso: String): String? {
        var corrente: Any = radiceCaricata()
        for (parte in percorso.split(".")) {
            // opt returns null for a missing key, and a step through a non-object ends the walk,
            // so both give null. "x.y" reads root["x"]["y"].
            corrente = (corrente as? JSONObject)?.opt(parte) ?: return null
        }
        // A value of another type, such as a number, gives null rather than being converted.
        return corrente as? String
    }

    /** Legge un oggetto intero per percorso punteggiato. */
    fun oggetto(percorso: String): JSONObject? {
        var corrente: Any = radiceCaricata()
        for (parte in percorso.split(".")) {
            corrente = (corrente as? JSONObject)?.opt(parte) ?: return null
        }
        return corrente as? JSONObject
    }

    /** Legge un array per percorso punteggiato. */
    fun array(percorso: String): JSONArray? {
        var corrente: Any = radiceCaricata()
        for (parte in percorso.split(".")) {
            corrente = (corrente as? JSONObject)?.opt(parte) ?: return null
        }
        return corrente as? JSONArray
    }

    /**
     * Le etichette di provenienza con la loro spiegazione. Una voce il cui
     * id non corrisponde a nessuna [QualitaFonte] viene saltata.
     */
    fun qualitaFonti(): List<DescrizioneQualita> {
        val a = radiceCaricata().optJSONArray("qualita_fonte") ?: return emptyList()
        return (0 until a.length()).mapNotNull {
            val q = a.getJSONObject(it)
            val qualita = try {
                // valueOf needs the exact enum name; a missing id gives "" and the entry is
                // skipped.
                QualitaFonte.valueOf(q.optString("id"))
            } catch (e: IllegalArgumentException) {
                return@mapNotNull null
            }
            DescrizioneQualita(
                id = qualita,
                etichetta = q.optString("etichetta"),
                spiegazione = q.optString("spiegazione"),
            )
        }
    }

    fun qualitaFonte(q: QualitaFonte): DescrizioneQualita? = qualitaFonti().firstOrNull { it.id == q }

    fun etichettaQualita(q: QualitaFonte): String = qualitaFonte(q)?.etichetta.orEmpty()

    /** Le domande del livello B, ognuna con le sue risposte e il peso di ciascuna. */
    @Throws(JSONException::class)
    fun domandeLivelloB(): List<DomandaLivelloB> {
        val a = radiceCaricata().optJSONArray("domande_livello_b") ?: return emptyList()
        return (0 until a.length()).map { i ->
            val d = a.getJSONObject(i)
            // A question without answers gets an empty list; a missing weight counts as 0.
            val risposte = d.optJSONArray("risposte") ?: JSONArray()
            DomandaLivelloB(
                id = d.optString("id"),
                domanda = d.optString("domanda"),
                risposte = (0 until risposte.length()).map { j ->
                    val r = risposte.getJSONObject(j)
                    RispostaLivelloB(
                        id = r.optString("id"),
                        testo = r.optString("testo"),
                        peso = r.optInt("peso", 0),
                    )
                },
            )
        }
    }

    /** Spiegazione del livello A misurato, con versione e data del calcolo. */
    fun spiegazioneLivelloAMisurato(
        versione: Int?,
        dataCalcoloMs: Long?,
        almenoValore: Boolean,
    ): String {
        val config = radiceCaricata().optJSONObject("livello_a_scuotimento")
        // Without config, version or date, the fixed text is used, then the MISURATO explanation,
        // then "".
        if (config == null || versione == null || dataCalcoloMs == null) {
            return config
                ?.optString("spiegazione_senza_dettaglio")
                ?.takeIf { it.isNotEmpty() }
                ?: qualitaFonte(QualitaFonte.MISURATO)?.spiegazione.orEmpty()
        }
        val template = config.optString(
            if (almenoValore) "spiegazione_almeno_template" else "spiegazione_template",
        ).ifEmpty { return qualitaFonte(QualitaFonte.MISURATO)?.spiegazione.orEmpty() }
        // Day and month only, no year, formatted in the device's default time zone.
        val data = SimpleDateFormat("dd/MM", Locale.ITALY).format(Date(dataCalcoloMs))
        return template
            .replace("{versione}", versione.toString())
            .replace("{data}", data)
    }

    private object FrasiDaCatalogo : FrasiMotore {
        /**
         * An unknown level gives "" instead of null.
         */
        override fun nomeLivello(n: Int): String = livello(n)?.nome.orEmpty()

        override fun spiegazioneQualita(q: QualitaFonte): String = qualitaFonte(q)?.spiegazione.orEmpty()

        override fun spiegazioneMisurato(dettaglio: DettaglioMappaScuotimento): String =
            spiegazioneLivelloAMisurato(
                versione = dettaglio.versione,
                dataCalcoloMs = dettaglio.dataCalcoloMs,
                almenoValore = dettaglio.almenoValore,
            )
    }
}
