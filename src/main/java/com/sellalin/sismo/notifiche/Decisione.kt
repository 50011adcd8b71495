package com.sellalin.sismo.notifiche

import android.content.Context
import com.sellalin.sismo.dati.ArchivioLocale
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dati.Posizione
import com.sellalin.sismo.dominio.LivelloLocale
import com.sellalin.sismo.dominio.MotoreLivello
import com.sellalin.sismo.dominio.PosizioneUtente
import com.sellalin.sismo.dominio.QualitaFonte
import com.sellalin.sismo.dominio.eNoto
import com.sellalin.sismo.dominio.magnitudoNota
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * La decisione su come comportarsi di fronte a un segnale.
 *
 * Prende il segnale e la posizione e restituisce l'esito (livello, distanza, canale, testi,
 * righe). Non scrive nella coda e non pubblica notifiche: usa solo [MotoreLivello] e
 * [ArchivioLocale] per il calcolo del livello.
 */
object Decisione {

    /** Livello (noto) dal quale la notifica va a schermo intero. */
    private const val SOGLIA_SCHERMO_INTERO = 4

    /** L'esito dell'analisi di un segnale: tutto ciò che serve a far uscire la notifica. */
    data class Esito(
        val segnale: SegnaleEvento,
        val livello: LivelloLocale,
        val distanzaKm: Double?,
        val posizioneVecchia: Boolean,
        val canale: String,
        val canaleSeVera: String,
        val suona: Boolean,
        val schermoIntero: Boolean,
        val titolo: String,
        val corpo: String,
        val righe: List<String>,
    )

    /** Costruisce l'esito per un segnale — senza effetti collaterali. */
    fun perSegnale(contesto: Context, segnale: SegnaleEvento): Esito {
        /**
         * Any failure reading the position becomes null, and every later step treats null as
         * unknown, so titles and body fall back to their variants without distance.
         */
        val posizione = runCatching { Posizione.ultimaNotaOppureNull(contesto) }.getOrNull()

        val livello = calcolaLivello(segnale, posizione)
        val distanza = distanzaKm(segnale, posizione)

        val canaleSeVera = Canali.perLivello(livello)
        /**
         * Test signals always go to "sismo_prova_2", while canaleSeVera keeps the channel the
         * level would pick for a real signal.
         */
        val canaleUsato = if (segnale.prova) Canali.PROVA else canaleSeVera

        // Suono del livello dal catalogo; i segnali di prova non suonano mai.
        val suonoLivello = if (livello.eNoto()) {
            runCatching { CatalogoTesti.livello(livello.n)?.suono }.getOrNull() ?: false
        } else false
        /**
         * If the catalogue lookup fails or has no sound, the notification stays silent.
         */
        val suona = suonoLivello && !segnale.prova

        val titolo = titolo(segnale, distanza)
        val corpo = corpo(segnale, livello, distanza)
        val righe = righe(segnale, distanza, posizione)

        return Esito(
            segnale = segnale,
            livello = livello,
            distanzaKm = distanza,
            posizioneVecchia = posizione?.eUltimaNota == true,
            canale = canaleUsato,
            canaleSeVera = canaleSeVera,
            suona = suona,
            schermoIntero = !segnale.prova &&
                livello.eNoto() && livello.n >= SOGLIA_SCHERMO_INTERO,

            titolo = if (segnale.prova) {
                // The test title wraps the computed title through the {titolo} placeholder.
                testo("prova_titolo").replace("{titolo}", titolo)
            } else titolo,
            corpo = corpo,
            righe = righe,
        )
    }

    // ----- Livello -----

    private fun calcolaLivello(
        segnale: SegnaleEvento,
        posizione: PosizioneUtente?,
    ): LivelloLocale {
        val calcolato = MotoreLivello.calcola(segnale.aEvento(), posizione, null, null)
        // The previous level is read only when the archive is open; a closed archive or a failure
        // gives null, and hysteresis then works with no history.
        val precedente =
            runCatching { if (ArchivioLocale.eAperto()) ArchivioLocale.livello() else null }
                .getOrNull()
        return MotoreLivello.applicaIsteresi(
            precedente = precedente,
            nuovo = calcolato,
            oraMs = System.currentTimeMillis(),
        )
    }

    private fun distanzaKm(segnale: SegnaleEvento, posizione: PosizioneUtente?): Double? {
        val d = MotoreLivello.distanze(segnale.aEvento(), posizione) ?: return null
        // A NaN epicentral distance counts as unknown, the same as having no distances at all.
        return if (d.epicentraleKm.isNaN()) null else d.epicentraleKm
    }

    // ----- Testi (dal catalogo; qui si sostituiscono solo i segnaposto) -----

    /** Il titolo: annullamento, aggiornamento, con/senza distanza, senza magnitudo o minimo. */
    private fun titolo(segnale: SegnaleEvento, distanzaKm: Double?): String {
        // A cancellation skips magnitude and distance entirely.
        if (segnale.tipo == TipoSegnale.ANNULLAMENTO) return testo("titolo_annullamento")

        val nota = segnale.aEvento().magnitudoNota()
        // An empty string is harmless here, because only branches that require a known magnitude
        // use it.
        val magnitudoTesto = if (nota) numero(segnale.magnitudo, 1) else ""
        // The distance is rounded to a whole number and never shown below 1, so 0.4 km reads "1"
        // and 12.6 km reads "13".
        val distanzaTesto = distanzaKm?.let { arrotondaDistanza(it) }

        // Order matters: an update with known magnitude wins even when a distance exists, distance
        // comes before place, and without magnitude only the distance can appear.
        return when {
            segnale.tipo == TipoSegnale.AGGIORNAMENTO && nota ->
                testo("titolo_aggiornamento").replace("{magnitudo}", magnitudoTesto)
            nota && distanzaTesto != null ->
                testo("titolo_con_distanza")
                    .replace("{magnitudo}", magnitudoTesto).replace("{distanza}", distanzaTesto)
            nota && segnale.luogo.isNotBlank() ->
                testo("titolo_senza_distanza")
                    .replace("{magnitudo}", magnitudoTesto).replace("{luogo}", segnale.luogo)
            distanzaTesto != null ->
                testo("titolo_senza_magnitudo").replace("{distanza}", distanzaTesto)
            else -> testo("titolo_minimo")
        }
    }

    /** Il corpo: definizione del livello (NOTO) o formula per l'IGNOTO (`corpo_ignoto_*`). */
    private fun corpo(
        segnale: SegnaleEvento,
        livello: LivelloLocale,
        distanzaKm: Double?,
    ): String {
        if (segnale.tipo == TipoSegnale.ANNULLAMENTO) {
            // A missing catalogue entry returns its own key, so replace leaves it unchanged and
            // the text is never empty.
            return testo("corpo_annullamento").replace("{ora}", oraDi(segnale.oraOrigineMs))
        }
        if (livello.eNoto()) {
            // If the catalogue fails, the level's own name is used with no meaning text.
            val descrizione = runCatching { CatalogoTesti.livello(livello.n) }.getOrNull()
            // Nome dal catalogo (o quello del livello), seguito dal significato se presente.
            val nome = descrizione?.nome ?: livello.nome
            val significato = descrizione?.significato.orEmpty()
            return if (significato.isNotBlank()) "$nome. $significato" else nome
        }
        if (distanzaKm != null) {
            return testo("corpo_ignoto_con_distanza")
                .replace("{distanza}", arrotondaDistanza(distanzaKm))
        }
        return testo("corpo_ignoto_senza_distanza")
    }

    /** Le righe dati: ora sempre, profondità se nota, avviso di posizione vecchia, fonte. */
    private fun righe(
        segnale: SegnaleEvento,
        distanzaKm: Double?,
        posizione: PosizioneUtente?,
    ): List<String> {
        val out = mutableListOf<String>()
        out.add(testo("riga_ora").replace("{ora}", oraDi(segnale.oraOrigineMs)))
        if (!segnale.profonditaKm.isNaN()) {
            // Locale.ITALY uses a decimal comma, so 3.14 with one decimal gives "3,1".
            out.add(testo("riga_profondita").replace("{profondita}", numero(segnale.profonditaKm, 0)))
        }
        // The old-position warning appears only when a distance was actually derived from that
        // position.
        if (distanzaKm != null && posizione != null) {
            // La distanza è stimata dall'ultima posizione nota: lo si dice.
            if (posizione.eUltimaNota) out.add(testo("riga_posizione_vecchia"))
        }
        // La fonte in chiaro, se presente.
        if (segnale.fonte.isNotBlank()) out.add(segnale.fonte)
        return out
    }

    /** Distanza arrotondata all'intero, mai sotto "1". */
    private fun arrotondaDistanza(km: Double): String =
        km.roundToInt().let { if (it < 1) "1" else it.toString() }

    /** Numero a [decimali] in forma italiana. */
    private fun numero(v: Double, decimali: Int): String =
        if (v.isNaN()) "" else "%.${decimali}f".format(Locale.ITALY, v)

    /** Ora HH:mm nel fuso del dispositivo. */
    private fun oraDi(ms: Long): String =
        SimpleDateFormat("HH:mm", Locale.ITALY).format(Date(ms))

    /** Legge una voce di `notifiche` dal catalogo; se manca, la chiave stessa (non vuoto). */
    private fun testo(percorso: String): String =
        runCatching { CatalogoTesti.testo("notifiche.$percorso") }.getOrNull()
            ?: "notifiche.$percorso"

    /** Etichetta di qualità della fonte dal catalogo; vuota se manca. */
    fun etichettaQualita(q: QualitaFonte): String =
        runCatching { CatalogoTesti.etichettaQualita(q) }.getOrNull() ?: ""
}
