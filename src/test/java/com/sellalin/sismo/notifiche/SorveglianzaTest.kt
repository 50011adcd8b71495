package com.sellalin.sismo.notifiche

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sellalin.sismo.dati.ArchivioLocale
import com.sellalin.sismo.prova.ServiziFinti
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J36: la sorveglianza, accesa dall'utente, chiede le scosse nuove e le notifica; riparte dopo l'accensione. */
@RunWith(RobolectricTestRunner::class)
class SorveglianzaTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private fun notificheDiScosse() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .filter { it.channelId in Canali.tuttiDelleScosse() }

    @Before
    fun prepara() {
        // Le ore dei dati della controfigura partono dal suo avvio: la si riavvia, cosi' la scossa
        // di 12 minuti fa resta nell'ultima ora anche dopo una lunga serie di test.
        ServiziFinti.ferma()
        ServiziFinti.avvia()
        // L'archivio e' un oggetto unico nel processo dei test: nessuna scossa gia' vista.
        ArchivioLocale.cancellaTutto()
    }

    @Test
    fun spentaNonPartENonNotifica() {
        ServizioSorveglianza.avviaSeAccesa(app)
        assertNull(shadowOf(app).nextStartedService)
        // Anche se il sistema la rialza, da spenta si ferma subito senza chiedere niente.
        val servizio = Robolectric.buildService(ServizioSorveglianza::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(servizio).isStoppedBySelf)
        assertTrue(notificheDiScosse().isEmpty())
    }

    @Test
    fun accesaNotificaUnaScossaNuovaERipartDopoLAccensione() {
        ServizioSorveglianza.imposta(app, true)
        assertEquals(ServizioSorveglianza::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        // Un giro del servizio, senza aspettare il suo intervallo.
        ServizioSorveglianza.controlla(app)
        assertTrue(notificheDiScosse().isNotEmpty())

        // Dopo l'accensione del telefono RicevitoreAvvio la riavvia.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ServizioSorveglianza::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }
}
