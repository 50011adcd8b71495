/*
 * Covers the drill that arrives through a sealed notification. RicevitoreProva posts a drill
 * notification only when the app is marked debuggable. Tapping it opens MainActivity with an
 * intent carrying Notificatore's seal, which starts S2 inside the drill frame. Leaving the drill
 * goes back to Pace and clears the notification, and a wrong seal starts nothing. Each test exits
 * the simulation before and after, so no drill state carries from one test to the next.
 */
package com.sellalin.sismo.notifiche

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sellalin.sismo.MainActivity
import com.sellalin.sismo.nav.Rotte
import com.sellalin.sismo.prova.Ospite
import com.sellalin.sismo.simulazione.Simulazione
import com.sellalin.sismo.ui.common.t
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J33: la prova che arriva da una notifica sigillata, e la porta di prova che la pubblica. */
@RunWith(RobolectricTestRunner::class)
class ProvaDaNotificaTest {

    @get:Rule val regola = Ospite.regola()
    /**
     * A getter, so each use asks ApplicationProvider for the application context again.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val notifiche get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun prepara() {
        Simulazione.esci()
        Ospite.saltaPrimoAvvio()
    }

    @After
    fun chiudi() = Simulazione.esci()

    /**
     * Searching the unmerged tree by substring also finds text inside merged nodes and longer
     * strings.
     */
    private fun vede(testo: String) = regola.onAllNodesWithText(testo, substring = true, useUnmergedTree = true)
        .fetchSemanticsNodes().isNotEmpty()

    /**
     * setup takes the activity through to resumed, and waiting for idle lets the first Compose
     * frame finish.
     */
    private fun apri(intento: Intent) =
        Robolectric.buildActivity(MainActivity::class.java, intento).setup().also { regola.waitForIdle() }

    /** S2 dentro la cornice della prova, non Pace. */
    private fun vedeS2InProva() {
        assertTrue(Simulazione.attiva && Simulazione.daNotifica)
        // Inside the drill, the drill mark and S4's name must both be visible, with Pace's
        // subtitle absent.
        assertTrue(vede(t("preparazione.prova.marchio")) && vede(Rotte.nome("S4")))
        assertFalse(vede(t("interfaccia.pace.sottotitolo")))
    }

    /**
     * The signal carries every field as a string extra, in the shape the receiver reads.
     */
    private fun segnale() = Intent(RicevitoreProva.AZIONE).putExtra("id", "T1")
        .putExtra("ora", System.currentTimeMillis().toString()).putExtra("lat", "42.35").putExtra("lon", "13.40")
        .putExtra("mag", "4.2").putExtra("prof", "9").putExtra("luogo", "Prova")

    @Test
    fun portaDiProvaPubblicaENotificaApreLaProvaCheTornaAPace() {
        // Fuori da una compilazione di sviluppo la porta resta inerte.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        // With the debuggable flag cleared, the receiver must post nothing.
        RicevitoreProva().onReceive(app, segnale())
        assertTrue(notifiche.allNotifications.isEmpty())

        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        RicevitoreProva().onReceive(app, segnale())
        // single() fails unless exactly one notification was posted.
        val notifica = notifiche.allNotifications.single()
        // "android.text" is the platform's key for a notification's body text.
        assertEquals(t("notifiche.prova_corpo"), notifica.extras.getCharSequence("android.text").toString())

        // Il tocco: l'intento sigillato apre S2 come prova; l'uscita riparte da Pace.
        val intento = shadowOf(notifica.contentIntent).savedIntent
        // The intent carries the same seal that Notificatore computes for this app.
        assertEquals(Notificatore.sigillo(app), intento.getStringExtra(Notificatore.EXTRA_SIGILLO))
        val attivita = apri(intento)
        vedeS2InProva()
        // Matching both the label and a click action picks the exit button rather than some other
        // text with the same label.
        regola.onNode(hasText(t("simulazione.esci")) and hasClickAction()).performClick()
        regola.waitForIdle()
        assertFalse(Simulazione.attiva)
        assertFalse(vede(t("preparazione.prova.marchio")))
        assertTrue(vede(t("interfaccia.pace.sottotitolo")))
        // Leaving the drill also removes its notification.
        assertTrue(notifiche.allNotifications.isEmpty())

        // Una seconda notifica di prova, toccata con l'app ancora aperta, riapre S2 nella prova.
        RicevitoreProva().onReceive(app, segnale())
        // newIntent hands the tap to the activity that is already running, as happens when the app
        // is still open.
        attivita.newIntent(shadowOf(notifiche.allNotifications.single().contentIntent).savedIntent)
        regola.waitForIdle()
        vedeS2InProva()
    }

    @Test
    fun sigilloSbagliatoNonContaNulla() {
        // Route S2 and the simulation flag are present, but the seal "falso" does not match, so
        // nothing of the drill may start.
        apri(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROTTA, "S2")
            .putExtra(Notificatore.EXTRA_SIMULAZIONE, true).putExtra(Notificatore.EXTRA_SIGILLO, "falso"))
        assertFalse(Simulazione.attiva)
        assertFalse(vede(t("preparazione.prova.marchio")))
    }
}
