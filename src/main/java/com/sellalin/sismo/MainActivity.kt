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

/**
 * Porta di ingresso: avvia il catalogo testi nella lingua da usare e ospita
 * l'interfaccia.
 */
class MainActivity : ComponentActivity() {

    private val rottaRichiesta = mutableStateOf<String?>(null)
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
        ServizioSorveglianza.avviaSeAccesa(applicationContext)
        // On first launch a missing route, or one not listed in Rotte.tutte, leaves the requested
        // route null.
        rottaRichiesta.value = rottaValida(intent)
        contaSeDiProva(intent)
        setContent { Applicazione(rottaRichiesta.value, marchioDiProvaRichiesto.value) }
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
        rottaValida(intent)?.let { rottaRichiesta.value = it }
        contaSeDiProva(intent)
    }

    private fun rottaValida(intento: Intent?): String? =
        intento?.getStringExtra(EXTRA_ROTTA)?.takeIf { it in Rotte.tutte }

    /** Conta una prova solo se l'intento porta la simulazione con il sigillo
     *  giusto; poi ritira gli extra, cosi una ricreazione non la conta due volte. */
    private fun contaSeDiProva(intento: Intent?) {
        // The comparison with true also returns early when the intent is null.
        if (intento?.getBooleanExtra("simulazione", false) != true) return
        val sigillo = intento.getStringExtra("sigillo_simulazione") ?: return
        // Un intento senza il sigillo del Notificatore non si conta.
        if (sigillo != Notificatore.sigillo(applicationContext)) return
        // Each verified test gets a new counter value, so a second test in a row still changes the
        // state and recomposes.
        marchioDiProvaRichiesto.value++
        // Si ritirano gli extra: un intento ri-consegnato non conta due volte.
        intento.removeExtra("simulazione")
        intento.removeExtra("sigillo_simulazione")
        // setIntent stores the stripped intent, so a later read of the activity's intent sees it
        // without the test extras.
        setIntent(intento)
    }
}
