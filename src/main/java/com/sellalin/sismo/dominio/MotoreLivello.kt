package com.sellalin.sismo.dominio

/**
 * Calcola il livello localmente percepito combinando intensità misurata, racconto
 * dell'utente e relazione di attenuazione.
 */
object MotoreLivello {

    /** Frasi usate per i nomi dei livelli e le spiegazioni. */
    @Volatile
    var frasi: FrasiMotore = FrasiAssenti

    /** Relazione di attenuazione corrente, o null se nessuna è ancora caricata. */
    @Volatile
    var relazione: RelazioneAttenuazione? = null

    /** Sentinella "livello non determinato", distinta dal livello 0. */
    const val LIVELLO_NON_NOTO = -1

    /** Finestra entro cui si applica l'isteresi (un'ora). */
    const val FINESTRA_ISTERESI_MS: Long = 3_600_000L

    /**
     * Applica l'isteresi: entro [FINESTRA_ISTERESI_MS] dal calcolo di [precedente],
     * un [nuovo] più alto viene segnato come salito, uno uguale passa senza segni,
     * uno più basso viene scartato e si tiene [precedente] segnato come trattenuto.
     * Fuori dalla finestra (o senza [precedente]) vince sempre [nuovo].
     */
    fun applicaIsteresi(
        precedente: LivelloLocale?,
        nuovo: LivelloLocale,
        oraMs: Long,
    ): LivelloLocale {
        if (precedente == null) return nuovo
        return when {
            (oraMs - precedente.calcolatoMs) < FINESTRA_ISTERESI_MS -> {
                when {
                    nuovo.n > precedente.n -> nuovo.copy(salito = true, trattenutoDaIsteresi = false)
                    nuovo.n == precedente.n -> nuovo.copy(salito = false, trattenutoDaIsteresi = false)
                    else -> {
                        // Calo entro la finestra: resta il livello precedente
                        precedente.copy(salito = false, trattenutoDaIsteresi = true)
                    }
                }
            }
            else -> nuovo // Finestra scaduta, vince il nuovo livello
        }
    }

    /* ── Motore ─────────────────────────────────────────────────────────────── */

    /**
     * Calcola il livello con nome e spiegazione. Precedenza: un'[intensitaMisurata]
     * non null e non NaN vince; altrimenti conta [rispostaUtente]; altrimenti si stima
     * con [relazione] se [evento] e [posizione] ci sono, la magnitudo è nota e la
     * distanza è valida. In tutti gli altri casi il livello è ignoto.
     * [dettaglioMisurato], se presente, serve solo alla spiegazione del livello misurato.
     */
    fun calcola(
        evento: EventoSismico?,
        posizione: PosizioneUtente?,
        intensitaMisurata: Double?,
        rispostaUtente: Pair<Int, Int>?,
        dettaglioMisurato: DettaglioMappaScuotimento? = null,
    ): LivelloLocale {
        // There is one timestamp per computation. It becomes calcolatoMs, which the hysteresis
        // window is measured from.
        val oraMs = System.currentTimeMillis()
        // Read the volatile field once so the null check and the call use the same instance even
        // if another thread replaces it meanwhile.
        val relazione = this.relazione
        return when {
            // A NaN measurement is not turned into level -1; it falls through to the user's answer
            // or to the estimate.
            intensitaMisurata != null && !intensitaMisurata.isNaN() -> {
                livelloLocale(
                    n = sogliaIntensita(intensitaMisurata),
                    qualita = QualitaFonte.MISURATO,
                    oraMs = oraMs,
                    spiegazioneEsplicita =
                        if (dettaglioMisurato != null) frasi.spiegazioneMisurato(dettaglioMisurato) else null,
                )
            }
            rispostaUtente != null -> {
                val (peso, caduto) = rispostaUtente
                livelloLocale(
                    n = daRacconto(peso, caduto),
                    qualita = QualitaFonte.RACCONTATO,
                    oraMs = oraMs,
                )
            }
            relazione != null && evento != null && posizione != null &&
                evento.magnitudoNota() -> {
                val d = distanze(evento, posizione)
                // Only the epicentral distance is checked for NaN before the estimate.
                if (d != null && !d.epicentraleKm.isNaN()) {
                    val intensitaStimata = relazione.intensitaAttesa(evento.magnitudo, d.epicentraleKm, d.ipocentraleKm, evento.profonditaKm)
                    if (intensitaStimata != null && !intensitaStimata.isNaN()) {
                        livelloLocale(sogliaIntensita(intensitaStimata), QualitaFonte.STIMATO, oraMs)
                    } else {
                        livelloLocale(LIVELLO_NON_NOTO, QualitaFonte.IGNOTO, oraMs)
                    }
                } else {
                    livelloLocale(LIVELLO_NON_NOTO, QualitaFonte.IGNOTO, oraMs)
                }
            }
            // Nessuna fonte utilizzabile
            else -> livelloLocale(LIVELLO_NON_NOTO, QualitaFonte.IGNOTO, oraMs)
        }
    }

    private fun livelloLocale(
        n: Int,
        qualita: QualitaFonte,
        oraMs: Long,
        spiegazioneEsplicita: String? = null,
    ): LivelloLocale = LivelloLocale(
        n = n,
        nome = if (n in 0..4) frasi.nomeLivello(n) else "",
        qualita = qualita,
        spiegazione = spiegazioneEsplicita ?: frasi.spiegazioneQualita(qualita),
        calcolatoMs = oraMs,
    )

    /**
     * Distanze epicentrale e ipocentrale tra [evento] e [posizione], in km. Null se
     * [evento] o [posizione] è null.
     */
    fun distanze(
        evento: EventoSismico?,
        posizione: PosizioneUtente?,
    ): Distanze? {
        if (evento == null || posizione == null) return null
        val epicentrale = Geodesia.distanzaEpicentraleKm(
            posizione.latitudine, posizione.longitudine, evento.latitudine, evento.longitudine,
        )
        val ipocentrale = Geodesia.distanzaIpocentraleKm(epicentrale, evento.profonditaKm)
        return Distanze(epicentraleKm = epicentrale, ipocentraleKm = ipocentrale)
    }

    /** Converte un'intensità nel livello 0..4; NaN dà -1. */
    fun sogliaIntensita(intensita: Double): Int = when {
        intensita.isNaN() -> LIVELLO_NON_NOTO
        // The bands are two units wide: 1.9 gives 0, 3.9 gives 1, 4.0 gives 2, and anything from
        // 8.0 up, infinity included, gives 4.
        intensita < 2.0 -> 0
        intensita < 4.0 -> 1
        intensita < 6.0 -> 2
        intensita < 8.0 -> 3
        else -> 4
    }

    /**
     * Livello dal racconto dell'utente: il maggiore tra quello ricavato da
     * [pesoSentita] (0..3) e quello ricavato da [pesoCaduto] (0, 2..4).
     */
    fun daRacconto(pesoSentita: Int, pesoCaduto: Int): Int {
        val livelloSentita = when {
            pesoSentita <= 0 -> 0
            pesoSentita == 1 -> 1
            pesoSentita == 2 -> 2
            else -> 3
        }
        // Any fallen object lifts the level to at least 2, since pesoCaduto 1 and 2 both map to 2.
        // For example, daRacconto(1, 3) is max(1, 3) = 3.
        val livelloCaduto = when {
            pesoCaduto <= 0 -> 0
            pesoCaduto <= 2 -> 2
            pesoCaduto == 3 -> 3
            else -> 4
        }
        return maxOf(livelloSentita, livelloCaduto)
    }
}
