package com.sellalin.sismo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.sellalin.sismo.dati.ArchivioLocale
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dati.StatoRete
import com.sellalin.sismo.nav.Rotte
import com.sellalin.sismo.notifiche.Canali
import com.sellalin.sismo.notifiche.Notificatore
import com.sellalin.sismo.notifiche.ServizioSorveglianza
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.sellalin.sismo.dati.Posizione
import com.sellalin.sismo.dominio.MotoreLivello
import com.sellalin.sismo.dominio.PosizioneUtente
import com.sellalin.sismo.dominio.RelazioneAllen2012
import com.sellalin.sismo.iscrizione.Riallineamento
import com.sellalin.sismo.nav.RenderizzaRotta
import com.sellalin.sismo.nav.LocalNavigatore
import com.sellalin.sismo.nav.LocalPosizione
import com.sellalin.sismo.nav.ricordaNavigatore
import com.sellalin.sismo.simulazione.CorniceSimulazione
import com.sellalin.sismo.simulazione.Simulazione
import com.sellalin.sismo.ui.common.CorniceTastiFissi
import com.sellalin.sismo.ui.common.DentroLeAreeDiSistema
import com.sellalin.sismo.ui.common.Impostazioni
import com.sellalin.sismo.ui.common.Permessi
import com.sellalin.sismo.ui.common.SchermataPrimoAvvio
import com.sellalin.sismo.ui.common.SpiegaEChiediPermesso
import com.sellalin.sismo.ui.common.LocalRegione
import com.sellalin.sismo.ui.theme.ForzaLuminanza
import com.sellalin.sismo.ui.theme.StatoSchermo
import com.sellalin.sismo.ui.theme.TemaSismo
import com.sellalin.sismo.ui.theme.ricordaStatoSchermo
import com.sellalin.sismo.ui.theme.trovaAttivita
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Porta di ingresso: avvia il catalogo testi nella lingua da usare e ospita
 * l'interfaccia.
 */
class MainActivity : ComponentActivity() {

    private val rottaRichiesta = mutableStateOf<String?>(null)
    // Conta le rotte richieste con l'app gia aperta, cosi anche una uguale all'ultima si vede.
    private val richiesteDiRotta = mutableStateOf(0)
    // La prova si conta qui, sull'intento d'origine e non in Applicazione,
    // cosi vale anche quando l'app gia aperta riceve onNewIntent invece di
    // ri-creare l'attivita.
    private val marchioDiProvaRichiesto = mutableStateOf(0)

    companion object {
        /** Extra dell'intento: rotta di destinazione. */
        const val EXTRA_ROTTA = "rotta"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CatalogoTesti.carica(applicationContext, CatalogoTesti.linguaDaUsare(applicationContext))
        // Archivio e sorveglianza partono con l'app; la sorveglianza solo se accesa.
        ArchivioLocale.apri(applicationContext)
        // Vedetta di rete: osservata finche l'attivita vive, rilasciata in onDestroy.
        StatoRete.osserva(applicationContext)
        Canali.crea(applicationContext)
        MotoreLivello.relazione = RelazioneAllen2012
        ServizioSorveglianza.avviaSeAccesa(applicationContext)
        // On first launch a missing route, or one not listed in Rotte.tutte, leaves the requested
        // route null.
        rottaRichiesta.value = rottaValida(intent)
        contaSeDiProva(intent)
        setContent { Applicazione(rottaRichiesta.value, marchioDiProvaRichiesto.value, richiesteDiRotta.value) }
    }

    override fun onDestroy() {
        StatoRete.smetti(applicationContext)
        super.onDestroy()
    }

    // App gia aperta: atterra sulla rotta richiesta, se valida.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Unlike onCreate, an invalid or missing route keeps the route already requested instead
        // of clearing it.
        rottaValida(intent)?.let { rottaRichiesta.value = it; richiesteDiRotta.value++ }
        contaSeDiProva(intent)
    }

    private fun rottaValida(intento: Intent?): String? =
        intento?.getStringExtra(EXTRA_ROTTA)?.takeIf { it in Rotte.tutte }

    /** Conta una prova solo se l'intento porta la simulazione con il sigillo
     *  giusto; poi ritira gli extra, cosi una ricreazione non la conta due volte. */
    private fun contaSeDiProva(intento: Intent?) {
        // The comparison with true also returns early when the intent is null.
        if (intento?.getBooleanExtra(Notificatore.EXTRA_SIMULAZIONE, false) != true) return
        val sigillo = intento.getStringExtra(Notificatore.EXTRA_SIGILLO) ?: return
        // Un intento senza il sigillo del Notificatore non si conta.
        if (sigillo != Notificatore.sigillo(applicationContext)) return
        // Each verified test gets a new counter value, so a second test in a row still changes the
        // state and recomposes.
        marchioDiProvaRichiesto.value++
        // Si ritirano gli extra: un intento ri-consegnato non conta due volte.
        intento.removeExtra(Notificatore.EXTRA_SIMULAZIONE)
        intento.removeExtra(Notificatore.EXTRA_SIGILLO)
        // setIntent stores the stripped intent, so a later read of the activity's intent sees it
        // without the test extras.
        setIntent(intento)
    }
}

/** Intervallo minimo tra due richieste di posizione non forzate. */
private const val RESPIRO_POSIZIONE_MS = 60_000L

@Composable
fun Applicazione(
    rottaRichiesta: String? = null,
    marchioDiProvaRichiesto: Int = 0,
    richiesteDiRotta: Int = 0,
) {
    val contesto = LocalContext.current
    val statoSchermo = ricordaStatoSchermo()
    TemaSismo(modo = statoSchermo.modo) {
        var onesta by remember { mutableStateOf(Impostazioni.onestaLetta(contesto)) }
        // La spiegazione delle notifiche si mostra solo se non è già stata data
        // e il permesso non è ancora concesso.
        var spiegaNotifiche by remember {
            // With no notification permission to ask for, the explanation is never shown.
            mutableStateOf(
                Permessi.NOTIFICHE?.let { permesso ->
                    !Impostazioni.notificheGiaSpiegate(contesto) &&
                        !Permessi.concesso(contesto, permesso)
                } ?: false,
            )
        }
        // La spiegazione della posizione si mostra solo se non è già stata data
        // e nessuno dei due permessi di posizione è concesso.
        var spiegaPosizione by remember {
            mutableStateOf(
                !Impostazioni.posizioneGiaSpiegata(contesto) &&
                    !Permessi.concesso(
                        contesto,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    ) &&
                    !Permessi.concesso(
                        contesto,
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                    ),
            )
        }
        DentroLeAreeDiSistema {
            // The order is fixed: honesty first, then notifications, then location. Each screen
            // clears its flag so the next one can show.
            when {
                // Prima apertura: finché non è letta, l'app non parte.
                !onesta -> OnestaIniziale(contesto) { onesta = true }
                // Perché servono le notifiche, una volta sola.
                spiegaNotifiche -> SpiegazioneNotifiche {
                    // This is saved before the flag is cleared, so later launches skip the screen.
                    Impostazioni.segnaNotificheSpiegate(contesto)
                    spiegaNotifiche = false
                }
                // Perché serve la posizione, una volta sola.
                spiegaPosizione -> SpiegazionePosizione {
                    Impostazioni.segnaPosizioneSpiegata(contesto)
                    spiegaPosizione = false
                }
                else -> Radice(rottaRichiesta, statoSchermo, marchioDiProvaRichiesto, richiesteDiRotta)
            }
        }
    }
}

/**
 * Prima apertura: la pagina di onestà (cosa l'app non può fare), da leggere fino in fondo.
 * Alla conferma la lettura si salva, così le aperture seguenti non la mostrano più.
 */
@Composable
private fun OnestaIniziale(contesto: Context, onLetta: () -> Unit) {
    SchermataPrimoAvvio {
        // Saved before the callback, so a later start skips the page.
        Impostazioni.segnaOnestaLetta(contesto)
        onLetta()
    }
}

/**
 * Perché servono le notifiche, poi la richiesta al sistema. Concesso o no, [onFatto]
 * chiude la spiegazione: si mostra una volta sola.
 */
@Composable
private fun SpiegazioneNotifiche(onFatto: () -> Unit) {
    // Shown only where the permission exists (API 33+), see spiegaNotifiche.
    val permesso = Permessi.NOTIFICHE ?: return
    SpiegaEChiediPermesso(
        permesso = permesso,
        chiaveSpiegazione = "interfaccia.permessi.notifiche",
    ) { onFatto() }
}

/**
 * Perché serve la posizione, poi la richiesta al sistema. Si chiede la posizione
 * approssimata: da Android 12 la sola precisa, senza l'approssimata, viene ignorata.
 */
@Composable
private fun SpiegazionePosizione(onFatto: () -> Unit) {
    SpiegaEChiediPermesso(
        permesso = Permessi.POSIZIONE_APPROSSIMATA,
        chiaveSpiegazione = "interfaccia.permessi.posizione",
    ) { onFatto() }
}

/**
 * Il grafo di navigazione, appeso agli stessi tasti fissi per ogni destinazione.
 *
 * [rottaRichiesta] è la rotta di partenza; in sua assenza si parte da Pace.
 *
 * [marchioDiProvaRichiesto], se positivo, marchia la simulazione come nata da notifica,
 * con la profondità attuale del navigatore.
 */
@Composable
private fun Radice(
    rottaRichiesta: String? = null,
    statoSchermo: StatoSchermo,
    marchioDiProvaRichiesto: Int = 0,
    richiesteDiRotta: Int = 0,
) {
    val contesto = LocalContext.current
    val navigatore = ricordaNavigatore(radice = rottaRichiesta ?: Rotte.PACE)
    // Ogni nuova richiesta, anche uguale all'ultima, riparte dalla rotta richiesta.
    LaunchedEffect(richiesteDiRotta) { if (richiesteDiRotta > 0) navigatore.ripartiDa(rottaRichiesta ?: Rotte.PACE) }
    val corrente = navigatore.corrente

    // Ultima posizione nota, aggiornata alla ripresa dell'app e sulle rotte d'emergenza.
    var posizione by remember { mutableStateOf(Posizione.ultimaNotaOppureNull(contesto)) }
    // The value lives only as long as this composition, so a fresh Radice starts from 0 again.
    val ultimaRichiestaMs = remember { mutableLongStateOf(0L) }
    // Si richiede a ogni apertura dell'app (con un intervallo) e in più in emergenza, sempre.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        aggiornaPosizione(contesto, ultimaRichiestaMs, forzato = false) { posizione = it?.colLuogoDi(posizione) }
    }
    // This reruns on every route change. An emergency route requests the position even within the
    // interval.
    LaunchedEffect(corrente) {
        if (Rotte.eEmergenza(corrente)) {
            aggiornaPosizione(contesto, ultimaRichiestaMs, forzato = true) { posizione = it?.colLuogoDi(posizione) }
        }
    }
    // Da coordinate a luogo leggibile, fuori dal thread principale. Si rifà solo se
    // cambiano le coordinate.
    LaunchedEffect(posizione?.latitudine, posizione?.longitudine) {
        val priva = posizione ?: return@LaunchedEffect
        // The key is only the coordinates, so storing the enriched copy, which changes just
        // comune, does not restart this effect.
        if (priva.comune != null) return@LaunchedEffect
        posizione = withContext(Dispatchers.IO) {
            Posizione.arricchisciConLuogo(contesto, priva)
        }
    }
    LaunchedEffect(posizione?.latitudine, posizione?.longitudine) {
        val priva = posizione ?: return@LaunchedEffect
        if (priva.comune != null) return@LaunchedEffect // già col luogo
        val arricchita = withContext(Dispatchers.IO) {
            Posizione.arricchisciConLuogo(contesto, priva)
        }
        // Si aggiorna solo se l'arricchimento ha trovato il comune.
        if (arricchita.comune != null) posizione = arricchita
    }

    // Sulle rotte d'emergenza si forza la luminanza.
    ForzaLuminanza(modo = statoSchermo.modo, massima = Rotte.eEmergenza(corrente))

    // A ogni nuova richiesta di prova si marchia la simulazione con la profondità attuale.
    LaunchedEffect(marchioDiProvaRichiesto) {
        // This runs again only when the value changes. Zero or negative values mark nothing.
        if (marchioDiProvaRichiesto > 0) Simulazione.marchiaDaNotifica(navigatore.profondita)
    }

    // Indietro nella pila; se non c'è dove tornare, chiude l'attività.
    BackHandler {
        // indietro() returns false when the stack has nothing to go back to.
        if (!navigatore.indietro()) contesto.trovaAttivita()?.finish()
    }

    CompositionLocalProvider(
        LocalNavigatore provides navigatore,
        LocalPosizione provides posizione,
        LocalRegione provides posizione?.regione,
    ) {
        CorniceSimulazione(
            onEsci = {
                // Se la prova è nata da una notifica, l'uscita riparte da Pace; altrimenti
                // si torna alla profondità da cui si è partiti.
                if (Simulazione.daNotifica) {
                    // The stack is rebuilt from Pace instead of unwinding to a saved depth.
                    navigatore.ripartiDa(Rotte.PACE)
                } else {
                    val rientro = Simulazione.profonditaDiRientro
                    // The loop stops at the return depth, or as soon as indietro() cannot pop
                    // further, so it cannot spin forever.
                    while (navigatore.profondita > rientro && navigatore.indietro()) {}
                }
                Simulazione.esci()
                // Via anche le notifiche di prova.
                Notificatore.togliTutteLeProve(contesto)
            },
        ) {
            val eEmergenza = Rotte.eEmergenza(corrente)
            // S2 anywhere in the stack keeps the emergency frame on pages opened above it, such as
            // CHIEDI reached from S2.
            val emergenzaNelPercorso = eEmergenza || navigatore.contiene(Rotte.S2_CHE_FACCIO_ADESSO)
            val riferimento = if (emergenzaNelPercorso) Rotte.S2_CHE_FACCIO_ADESSO else Rotte.PACE

            // "Indietro" solo se la pila ha più di una pagina; "torna a" solo se non si è
            // già sulla pagina di riferimento (S2 in emergenza, altrimenti Pace).
            val indietro: (() -> Unit)? = if (navigatore.profondita > 1) {
                { navigatore.indietro() }
            } else {
                null
            }
            // A null action hides the corresponding button.
            val tornaA = if (corrente != riferimento) {
                { navigatore.tornaA(riferimento) }
            } else {
                null
            }

            CorniceTastiFissi(
                statoSchermo = statoSchermo,
                titoloSchermata = Rotte.nome(corrente),
                onChiedi = { navigatore.vai(Rotte.CHIEDI) },
                faseAcuta = emergenzaNelPercorso,
                onIndietro = indietro,
                onAltro = tornaA,
                sottotitolo = if (tornaA != null) Rotte.nome(riferimento) else null,
                onNome = { navigatore.vai(Rotte.CHI_E) },
            ) {
                RenderizzaRotta(corrente)
            }
        }
    }
}

/**
 * Un aggancio nuovo con le stesse coordinate tiene il comune e la regione gia' trovati: la
 * geocodifica, legata alle coordinate, non riparte.
 */
private fun PosizioneUtente.colLuogoDi(prima: PosizioneUtente?): PosizioneUtente =
    if (comune == null && prima != null && prima.latitudine == latitudine && prima.longitudine == longitudine)
        copy(comune = prima.comune, regione = prima.regione)
    else this

/**
 * Chiede la posizione adesso, salvo che l'ultima richiesta sia più recente di
 * [RESPIRO_POSIZIONE_MS] e la richiesta non sia forzata.
 */
private fun aggiornaPosizione(
    contesto: Context,
    ultimaRichiestaMs: MutableLongState,
    forzato: Boolean,
    alLeggere: (PosizioneUtente?) -> Unit,
) {
    val adesso = System.currentTimeMillis()
    // The first call always passes because the timestamp starts at 0. Forced calls ignore the
    // interval but still reset the timestamp, so a resume within 60 s of an emergency request is
    // skipped.
    if (!forzato && adesso - ultimaRichiestaMs.longValue < RESPIRO_POSIZIONE_MS) return
    // The time is recorded before the answer arrives, so a request that yields null still counts
    // toward the interval.
    ultimaRichiestaMs.longValue = adesso
    Posizione.chiediAdesso(contesto) { nuova ->
        // Con una posizione nuova si aggiorna lo stato e si riallinea l'iscrizione in background.
        if (nuova != null) {
            alLeggere(nuova)
            Riallineamento.eseguiInBackground(contesto, nuova)
        }
    }
}
