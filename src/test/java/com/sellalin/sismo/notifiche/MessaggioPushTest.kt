/*
 * Feeds push payloads through Ospite.consegnaPush and checks what follows. A quake signal stores
 * an estimated level, posts one notification on that level's channel, ends a drill started from a
 * notification, and appears in S1. A manager message goes to the communications channel and into
 * MemoriaGestore's copy. Unreadable payloads post nothing. Setup grants the location and
 * notification permissions, sets the position and clears ArchivioLocale.
 */
package com.sellalin.sismo.notifiche

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import com.sellalin.sismo.dati.ArchivioLocale
import com.sellalin.sismo.dominio.QualitaFonte
import com.sellalin.sismo.gestore.MemoriaGestore
import com.sellalin.sismo.prova.GeocoderFinto
import com.sellalin.sismo.prova.Ospite
import com.sellalin.sismo.simulazione.Simulazione
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J34: un messaggio push con il campo "segnale", consegnato come fa il sistema. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderFinto::class])
class MessaggioPushTest {

    @get:Rule
    val regola = Ospite.regola()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read returns the notifications posted so far.
     */
    private val notifiche get() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before
    fun prepara() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        Ospite.mettiPosizione(42.35, 13.40, "L'Aquila", "Abruzzo")
        // L'archivio e' un oggetto unico nel processo dei test: niente livelli di altri test.
        ArchivioLocale.cancellaTutto()
    }

    @Test
    fun scossaVeraNotificaSulCanaleDelLivelloChiudeLaProvaEAppareInS1() {
        // Puts the simulation into its notification-started state first, so the later assertion
        // can show that a real signal ends it.
        Simulazione.marchiaDaNotifica(0)
        // Latitude 42.395 is 0.045° north of the set position 42.35, about 5 km at 111.2 km per
        // degree, and the origin time is one minute ago.
        val segnale = JSONObject()
            .put("id", "push-55").put("oraOrigineMs", System.currentTimeMillis() - 60_000)
            .put("latitudine", 42.395).put("longitudine", 13.40).put("profonditaKm", 10.0)
            .put("magnitudo", 5.5).put("tipoMagnitudo", "Mw").put("luogo", "Scossa di prova push")
        Ospite.consegnaPush(segnale.toString())

        val livello = ArchivioLocale.livello()!!
        assertEquals(QualitaFonte.STIMATO, livello.qualita)
        // Exactly one notification, on the channel that Canali picks for the stored level's n.
        assertEquals(listOf(Canali.perLivello(livello.n)), notifiche.map { it.channelId })
        assertFalse(Simulazione.attiva)

        // The first-run flow is skipped so that S1 opens directly.
        Ospite.saltaPrimoAvvio()
        Ospite.avvia("S1")
        regola.waitForIdle()
        regola.onNode(hasText("Scossa di prova push", substring = true)).assertExists()
    }

    @Test
    fun comunicazioneDelGestoreSulCanaleComunicazioniETenuta() {
        val messaggio = JSONObject()
            .put("tipo", "comunicazioneGestore").put("id", "g-push-1")
            .put("testo", "Prova del gestore").put("inviatoMs", System.currentTimeMillis())
        Ospite.consegnaPush(messaggio.toString())

        // A manager message posts exactly one notification, on COMUNICAZIONI.
        assertEquals(listOf(Canali.COMUNICAZIONI), notifiche.map { it.channelId })
        val copia = MemoriaGestore.ottieni(app).leggiCopia()!!
        // The pushed message heads the locally kept copy.
        assertEquals("g-push-1", copia.messaggi.first().id)
    }

    @Test
    fun contenutoIllegibileNonMostraNiente() {
        // A payload with no id, and then text that is not JSON at all, must both be dropped
        // without posting anything.
        Ospite.consegnaPush("{\"tipo\":\"comunicazioneGestore\",\"testo\":\"senza id\"}")
        Ospite.consegnaPush("non e' json")
        assertTrue(notifiche.isEmpty())
    }
}
