package com.sellalin.sismo.iscrizione

import android.Manifest
import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dati.Posizione
import com.sellalin.sismo.dominio.PosizioneUtente
import com.sellalin.sismo.notifiche.AttivitaNotifiche
import com.sellalin.sismo.notifiche.ServizioMessaggiPush
import com.sellalin.sismo.ui.common.DISTANZA_TASTI
import com.sellalin.sismo.ui.common.DaLeggere
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.Paragrafo
import com.sellalin.sismo.ui.common.Permessi
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.theme.LocalColoriSismo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * La schermata di consenso agli avvisi personali. Mostra in apertura i limiti dell'avviso, poi cosa
 * viene mandato al server, a cosa serve e come si smette, e in chiaro lo stato dell'iscrizione
 * corrente. Da qui ci si iscrive o ci si disiscrive; un tasto a parte apre le [AttivitaNotifiche].
 *
 * @param modifier il modificatore esterno.
 */
@Composable
fun SchermataConsensoAvvisi(modifier: Modifier = Modifier) {
    val contesto = LocalContext.current
    val colori = LocalColoriSismo.current
    val ambito = rememberCoroutineScope()

    // Lo stato dell'iscrizione e l'ultima posizione mandata si leggono dalla memoria locale e vivono
    // qui come stato di Compose: ogni richiesta al server aggiorna lo stato e con esso la schermata.
    var stato by remember { mutableStateOf(MemoriaIscrizione.stato(contesto)) }
    var quandoMs by remember { mutableStateOf(MemoriaIscrizione.quandoMs(contesto)) }
    var posizioneMandata by remember { mutableStateOf(MemoriaIscrizione.posizioneMandata(contesto)) }
    // Un esito, se c'è, di una richiesta al server (null = nulla da dire a riguardo).
    var avviso by remember { mutableStateOf<String?>(null) }
    var inCorso by remember { mutableStateOf(false) }

    // Il lancio della richiesta di permesso multiplo (posizione + notifiche). Una volta esaudito,
    // prosegue come se i permessi ci fossero stati fin dall'inizio. Se uno dei permessi manca
    // ancora, resta il motivo invece di un finto avanzamento.
    val lancioPermessi = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The permission result map is ignored; the permissions are checked again, so a grant made
        // elsewhere in the meantime also counts, and only a permission still missing stops the
        // flow.
        val mancante = permessoMancante(contesto)
        if (mancante == null) {
            iscriviAdesso(contesto, { inCorso = it }, { avviso = it }, ambito, { stato = it }, { quandoMs = it },
                { posizioneMandata = it })
        } else {
            avviso = testo(mancante)
        }
    }

    // Un lettore schermo legge subito il titolo e questi limiti, all'apertura.
    DaLeggere(testo("titolo"), *limitiInApertura().toTypedArray())

    ImpalcaturaSchermata(titolo = testo("titolo"), modifier = modifier, scorrevole = true) {
        // ─── I limiti, in primo piano e subito, prima di tutto il resto ──────────────────────────
        limitiInApertura().forEach { riga -> Paragrafo(riga) }
        Spacer(Modifier.height(8.dp))
        // ─── Cosa viene mandato al server ────────────────────────────────────────────────────────
        Paragrafo(testo("sezione_cosa_mandiamo"))
        cosaMandiamo().forEach { riga -> Paragrafo(riga) }
        Paragrafo(testo("a_che_serve"))
        Paragrafo(testo("come_si_smette"))
        Spacer(Modifier.height(8.dp))
        // ─── Lo stato corrente, in chiaro ────────────────────────────────────────────────────────
        Paragrafo(testo("sezione_stato"))
        Paragrafo(descrizioneStato(stato, quandoMs))
        posizioneMandata?.let { (lat, lon) ->
            Paragrafo(
                testo("posizione_mandata")
                    .replace("{lat}", numero(lat))
                    .replace("{lon}", numero(lon)),
            )
        }
        // ─── L'esito dell'ultima richiesta, se c'è ───────────────────────────────────────────────
        avviso?.let { Paragrafo(it) }

        Spacer(Modifier.height(DISTANZA_TASTI))
        // ─── L'azione: iscriversi (chiedendo i permessi che mancano), oppure, se si è già dentro,
        // disiscriversi. ──────────────────────────────────────────────────────────────────────────
        if (stato == StatoIscrizione.REGISTRATO || stato == StatoIscrizione.CONSENSO_NON_RECAPITATO) {
            TastoGrande(
                testo = testo("tasto_disiscrivi"),
                colore = colori.azione,
                abilitato = !inCorso,
            ) {
                disiscrivi(
                    contesto, ambito,
                    { stato = it }, { quandoMs = it }, { posizioneMandata = it },
                    { avviso = it }, { inCorso = it },
                )
            }
        } else {
            TastoGrande(
                testo = testo("tasto_iscrivi"),
                colore = colori.azione,
                abilitato = !inCorso,
            ) {
                chiediConsenso(
                    contesto, lancioPermessi,
                    { inCorso = it }, { avviso = it }, ambito,
                    { stato = it }, { quandoMs = it }, { posizioneMandata = it },
                )
            }
        }
        if (inCorso) {
            Paragrafo(testo("in_corso"))
        }

        // ─── Le impostazioni degli avvisi, a parte. Si apre quando si vuole. ─────────────────────
        Spacer(Modifier.height(DISTANZA_TASTI))
        TastoGrande(
            testo = testo("tasto_impostazioni_avvisi"),
            colore = colori.azione,
            evidenziato = false,
        ) {
            apriSchermataAvvisi(contesto)
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Iscrive con il punto scelto, arrotondato: lo manda al servizio [ClienteIscrizione] con il gettone
 * corrente e, secondo l'esito, aggiorna la memoria locale e lo stato mostrato.
 */
private fun iscriviConPunto(
    contesto: Context,
    ambito: CoroutineScope,
    setInCorso: (Boolean) -> Unit,
    setAvviso: (String?) -> Unit,
    setStato: (StatoIscrizione) -> Unit,
    setQuandoMs: (Long?) -> Unit,
    setPosizioneMandata: (Pair<Double, Double>?) -> Unit,
    punto: PosizioneUtente,
) {
    val lat = ClienteIscrizione.arrotonda(punto.latitudine)
    val lon = ClienteIscrizione.arrotonda(punto.longitudine)
    // The installation id is read before the coroutine starts; the secret and the token are read
    // on the IO dispatcher together with the request.
    val idInstallazione = MemoriaIscrizione.idDispositivo(contesto)
    ambito.launch {
        val esito = withContext(Dispatchers.IO) {
            ClienteIscrizione.iscrivi(
                idInstallazione,
                lat,
                lon,
                MemoriaIscrizione.segreto(contesto),
                ServizioMessaggiPush.gettone(contesto),
            )
        }
        // The busy flag is cleared before the outcome is handled, so the button comes back on
        // every outcome, errors included.
        setInCorso(false)
        when (esito) {
            is EsitoIscrizione.Registrata -> {
                // The rounded values are stored, so the position shown is exactly the one sent,
                // not the raw fix.
                MemoriaIscrizione.segnaRegistrato(
                    contesto, lat, lon, esito.quandoMs,
                )
                // Se il gettone c'era, è già partito insieme alla richiesta: lo si segna come mandato.
                ServizioMessaggiPush.gettone(contesto)?.let {
                    Riallineamento.segnaGettoneMandato(contesto, it)
                }
                setAvviso(testo("fatto_iscritto"))
            }
            EsitoIscrizione.NonConfigurato -> {
                // Niente servizio da usare: il consenso si segna come non recapitato e si dice,
                // senza fingere, che per ora nulla è stato inviato.
                MemoriaIscrizione.segnaConsensoNonRecapitato(contesto, System.currentTimeMillis())
                setAvviso(testo("servizio_non_configurato"))
            }
            is EsitoIscrizione.Errore -> {
                MemoriaIscrizione.segnaConsensoNonRecapitato(contesto, System.currentTimeMillis())
                setAvviso(testo("errore_servizio").replace("{motivo}", puntata(esito.messaggio)))
            }
        }
        // The shown state is read back from local memory rather than derived from the outcome, so
        // the screen always matches what was actually stored.
        setStato(MemoriaIscrizione.stato(contesto))
        setQuandoMs(MemoriaIscrizione.quandoMs(contesto))
        setPosizioneMandata(MemoriaIscrizione.posizioneMandata(contesto))
    }
}

/**
 * Iscrive a permessi già concessi: chiede il punto fresco e, se non c'è, usa l'ultimo noto. Se non
 * c'è neanche quello, si ferma e dice che la posizione è sconosciuta.
 */
private fun iscriviAdesso(
    contesto: Context,
    setInCorso: (Boolean) -> Unit,
    setAvviso: (String?) -> Unit,
    ambito: CoroutineScope,
    setStato: (StatoIscrizione) -> Unit,
    setQuandoMs: (Long?) -> Unit,
    setPosizioneMandata: (Pair<Double, Double>?) -> Unit,
) {
    // The busy flag is set before the location request, so the button stays disabled while waiting
    // for a position, not only during the network call.
    setInCorso(true)
    setAvviso(null)
    Posizione.chiediAdesso(contesto) { fresco ->
        val punto = fresco ?: Posizione.ultimaNotaOppureNull(contesto)
        if (punto == null) {
            // No request follows in this branch, so the flag must be cleared here or the button
            // would stay disabled.
            setInCorso(false)
            setAvviso(testo("posizione_sconosciuta"))
        } else {
            iscriviConPunto(
                contesto, ambito, setInCorso, setAvviso, setStato, setQuandoMs, setPosizioneMandata,
                punto,
            )
        }
    }
}

/**
 * Preme «Iscrivimi»: se mancano permessi li chiede, altrimenti iscrive subito.
 */
private fun chiediConsenso(
    contesto: Context,
    lancioPermessi: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    setInCorso: (Boolean) -> Unit,
    setAvviso: (String?) -> Unit,
    ambito: CoroutineScope,
    setStato: (StatoIscrizione) -> Unit,
    setQuandoMs: (Long?) -> Unit,
    setPosizioneMandata: (Pair<Double, Double>?) -> Unit,
) {
    val mancanti = permessiDaChiedere(contesto)
    if (mancanti.isEmpty()) {
        iscriviAdesso(contesto, setInCorso, setAvviso, ambito, setStato, setQuandoMs, setPosizioneMandata)
    } else {
        // Il contratto esaudirà il lancioPermessi qui sopra una volta che l'utente ha risposto.
        lancioPermessi.launch(mancanti.toTypedArray())
    }
}

/**
 * Preme «Disiscrivimi»: cancella la riga presso il servizio e, se questo la conferma, segna la
 * cancellazione nella memoria locale.
 */
private fun disiscrivi(
    contesto: Context,
    ambito: CoroutineScope,
    setStato: (StatoIscrizione) -> Unit,
    setQuandoMs: (Long?) -> Unit,
    setPosizioneMandata: (Pair<Double, Double>?) -> Unit,
    setAvviso: (String?) -> Unit,
    setInCorso: (Boolean) -> Unit,
) {
    // Senza servizio né iscrizione non c'è niente da cancellare lì: si aggiorna solo lo stato qui.
    if (!ConfigurazioneIscrizione.servizioConfigurato() || !MemoriaIscrizione.idGiaGenerato(contesto)) {
        // Nothing is sent to the server here; the cancellation uses the device clock because there
        // is no server time.
        MemoriaIscrizione.segnaCancellato(contesto, System.currentTimeMillis())
        setStato(MemoriaIscrizione.stato(contesto))
        setQuandoMs(MemoriaIscrizione.quandoMs(contesto))
        // After a local-only cancellation no position counts as sent, so it is cleared without
        // reading memory.
        setPosizioneMandata(null)
        setAvviso(testo("niente_da_cancellare"))
        return
    }
    val idInstallazione = MemoriaIscrizione.idDispositivo(contesto)
    setInCorso(true)
    setAvviso(null)
    ambito.launch {
        val esito = withContext(Dispatchers.IO) {
            ClienteIscrizione.cancella(idInstallazione, MemoriaIscrizione.segreto(contesto))
        }
        setInCorso(false)
        when (esito) {
            is EsitoIscrizione.Registrata -> {
                // Only a confirmed cancellation changes local memory; it records the time returned
                // by the service.
                MemoriaIscrizione.segnaCancellato(contesto, esito.quandoMs)
                setAvviso(testo("fatto_cancellato"))
            }
            // In this branch and on error, local memory is left untouched, so the current
            // subscription still shows afterwards.
            EsitoIscrizione.NonConfigurato -> setAvviso(testo("servizio_non_configurato"))
            is EsitoIscrizione.Errore -> setAvviso(
                testo("errore_cancellazione").replace("{motivo}", puntata(esito.messaggio)),
            )
        }
        setStato(MemoriaIscrizione.stato(contesto))
        setQuandoMs(MemoriaIscrizione.quandoMs(contesto))
        setPosizioneMandata(MemoriaIscrizione.posizioneMandata(contesto))
    }
}

/**
 * I permessi Android che il consenso agli avvisi richiede e che non sono ancora concessi: la
 * posizione (per il punto da mandare) e, dove esiste, quello delle notifiche (per ricevere l'avviso).
 */
private fun permessiDaChiedere(contesto: Context): List<String> = buildList {
    if (!Posizione.permessoConcesso(contesto)) {
        // Only approximate location is requested, since the point is rounded before it is sent
        // anyway.
        add(Manifest.permission.ACCESS_COARSE_LOCATION)
    }
    // NOTIFICHE is null where that permission does not exist, and then it is neither requested nor
    // checked.
    Permessi.NOTIFICHE?.let { perm ->
        if (!Permessi.concesso(contesto, perm)) add(perm)
    }
}

/**
 * La chiave del testo che spiega un permesso ancora mancante, o `null` se sono tutti concessi. Le
 * notifiche si verificano prima della posizione.
 */
private fun permessoMancante(contesto: Context): String? = when {
    // When both permissions are missing, only the notifications text is shown.
    Permessi.NOTIFICHE?.let { !Permessi.concesso(contesto, it) } == true -> "permesso_notifiche_negato"
    !Posizione.permessoConcesso(contesto) -> "permesso_posizione_negato"
    else -> null
}

/** La descrizione in chiaro dello stato corrente, con la data, se nota. */
private fun descrizioneStato(stato: StatoIscrizione, quandoMs: Long?): String {
    // Day and month have no leading zeros and the clock is 24-hour; the device's default time zone
    // applies.
    val quando = quandoMs?.let { SimpleDateFormat("d/M/yyyy, HH:mm", Locale.ITALY).format(Date(it)) }
    val chiave = when (stato) {
        StatoIscrizione.MAI_ISCRITTO -> "stato_mai_iscritto"
        StatoIscrizione.REGISTRATO -> "stato_registrato"
        StatoIscrizione.CONSENSO_NON_RECAPITATO -> "stato_consenso_non_recapitato"
        StatoIscrizione.CANCELLATO -> "stato_cancellato"
    }
    return testo(chiave).replace("{quando}", quando ?: testo("data_ignota"))
}

/**
 * Two decimals with the Italian separator: 41.9028 becomes "41,90".
 */
private fun numero(v: Double): String = "%.2f".format(Locale.ITALY, v)

/**
 * Chiude con un punto un motivo riportato che non termina già con «.», «!» o «?». Uno vuoto resta
 * com'era.
 */
private fun puntata(motivo: String): String {
    val m = motivo.trim()
    // " timeout " becomes "timeout."; "rifiutato!" stays as it is.
    return if (m.isEmpty() || m.last() in ".!?") m else "$m."
}

/** Apre le [AttivitaNotifiche] a parte, ignorando un eventuale errore. */
private fun apriSchermataAvvisi(contesto: Context) {
    val intent = Intent(contesto, AttivitaNotifiche::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // A launch failure, for example no matching activity, is dropped silently.
    runCatching { contesto.startActivity(intent) }
}

/**
 * The full key is given here, unlike testo, which adds the "iscrizione." prefix itself.
 */
private fun limitiInApertura(): List<String> = elenco("iscrizione.limiti_in_apertura")

private fun cosaMandiamo(): List<String> = elenco("iscrizione.cosa_mandiamo")

/** Legge dal catalogo dei testi un elenco di frasi non vuote. Se manca, mostra la chiave letterale. */
private fun elenco(chiave: String): List<String> {
    // A missing or unreadable array yields a one-element list holding the key, so the screen still
    // shows something.
    val tabella = runCatching { CatalogoTesti.array(chiave) }.getOrNull() ?: return listOf(chiave)
    return buildList {
        for (i in 0 until tabella.length()) {
            // Entries that are not strings or are blank are skipped.
            val riga = tabella.optString(i)
            if (riga.isNotBlank()) add(riga)
        }
    }
}

/** Legge dal catalogo dei testi il testo della chiave, sotto «iscrizione». Se manca, mostra la chiave letterale. */
private fun testo(chiave: String): String =
    runCatching { CatalogoTesti.testo("iscrizione.$chiave") }.getOrNull() ?: "iscrizione.$chiave"
