/*
 * Opens each emergency screen on its route through Ospite and checks its texts against the
 * catalogue. Where a screen depends on an event and a level, archivia writes them to the local
 * archive first. prepara runs before each test: it skips first launch, loads the catalogue, opens
 * the archive, leaves simulation and grants location. chiudi stops the sound signal afterwards so
 * it cannot spill into the next test. Screen texts are matched by substring through vede, and
 * started intents are taken from the shadow application.
 */
package com.sellalin.sismo.ui.screens.emergenza

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sellalin.sismo.dati.ArchivioLocale
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dominio.EventoSismico
import com.sellalin.sismo.dominio.LivelloLocale
import com.sellalin.sismo.dominio.QualitaFonte
import com.sellalin.sismo.nav.Rotte
import com.sellalin.sismo.notifiche.RicevitoreSegnale
import com.sellalin.sismo.prova.GeocoderFinto
import com.sellalin.sismo.prova.Ospite
import com.sellalin.sismo.simulazione.Simulazione
import com.sellalin.sismo.ui.common.SegnaleSonoro
import com.sellalin.sismo.ui.grafici.TestiGrafici
import org.junit.After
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
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/** Le schermate d'emergenza S1-S11 (J10-J18), aperte come fa l'app, con evento e livello in archivio. */
@RunWith(RobolectricTestRunner::class)
// Un telefono d'oggi: nei 470 dp predefiniti di Robolectric i gesti di S2 lasciano zero spazio ai tasti.
@Config(shadows = [GeocoderFinto::class], qualifiers = "w411dp-h891dp")
class SchermateEmergenzaTest {

    @get:Rule val regola = Ospite.regola()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The origin time is one minute before the test object is built. Magnitude 5.8 of type Mw is
     * what S1 shows as "Mw 5,8", with a decimal comma.
     */
    private val evento = EventoSismico("ev1", System.currentTimeMillis() - 60_000, 42.35, 13.40, 9.0, 5.8, "Mw", "L'Aquila")

    @Before
    fun prepara() {
        Ospite.saltaPrimoAvvio()
        CatalogoTesti.carica(app)
        ArchivioLocale.apri(app)
        Simulazione.esci()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @After
    fun chiudi() = SegnaleSonoro.ferma(app)

    /** Evento e livello [n] nell'archivio, con le stesse chiamate con cui li scrive Notificatore. */
    private fun archivia(n: Int) {
        ArchivioLocale.salvaEventi(listOf(evento))
        // The level time is one second after the event origin, and S1 prints it as HH:mm. For
        // example, an origin at 10:00:00 gives 10:00:01, shown as 10:00.
        ArchivioLocale.salvaLivello(
            LivelloLocale(n, CatalogoTesti.livello(n)!!.nome, QualitaFonte.STIMATO,
                spiegazioneQualita(QualitaFonte.STIMATO).orEmpty(), evento.oraOrigineMs + 1_000),
        )
    }

    /**
     * !! makes a missing catalogue key fail at once rather than feed a null into the text checks.
     */
    private fun t(chiave: String) = CatalogoTesti.testo(chiave)!!
    /**
     * Waits for idle first, so the list matches the latest composition.
     */
    private fun testi() = regola.run { waitForIdle(); Ospite.testiSulloSchermo(this) }
    /**
     * Each expected string must be a substring of at least one text on screen; the failure message
     * lists everything that was shown.
     */
    private fun vede(vararg attesi: String) {
        val sullo = testi()
        attesi.forEach { assertTrue("manca «$it» in $sullo", sullo.any { s -> s.contains(it) }) }
    }
    /**
     * Polls for up to 5 s, for text that appears only after asynchronous work such as the
     * distance.
     */
    private fun attendi(testo: String) =
        regola.waitUntil(5_000) { Ospite.testiSulloSchermo(regola).any { it.contains(testo) } }
    private fun tocca(testo: String) {
        val nodo = regola.onNodeWithText(testo)
        // performScrollTo throws for a node with no scrollable parent, so that failure is ignored
        // and the click goes ahead.
        runCatching { nodo.performScrollTo() }
        nodo.performClick()
    }
    /**
     * Takes the next recorded intent out of the shadow application's queue; if none was started,
     * the non-null return type makes this fail with a null error.
     */
    private fun intentoAvviato(): Intent = shadowOf(app).nextStartedActivity

    /**
     * The phone is placed away from the event, and the distance is worked out with the same
     * distanzaKm, rounded to whole km. The test waits for it, then checks the level name and
     * meaning, the source label with its time, the magnitude with the place, and the distance
     * label.
     */
    @Test
    fun j10_s1MostraLivelloFonteMagnitudoLuogoEDistanza() {
        archivia(3)
        Ospite.mettiPosizione(40.85, 14.25, "Napoli", "Campania")
        Ospite.avvia("S1")
        val km = distanzaKm(40.85, 14.25, evento.latitudine, evento.longitudine).roundToInt()
        attendi("$km km")
        val livello = CatalogoTesti.livello(3)!!
        // The source label is the etichetta of the qualita_fonte entry whose id is STIMATO, the
        // same quality archivia stores.
        val fonte = CatalogoTesti.array("qualita_fonte")!!.let { a ->
            (0 until a.length()).map(a::getJSONObject).first { it.getString("id") == "STIMATO" }.getString("etichetta")
        }
        val ora = SimpleDateFormat("HH:mm", Locale.ITALY).format(Date(evento.oraOrigineMs + 1_000))
        vede(livello.nome, livello.significato, "$fonte, $ora", "Mw 5,8  L'Aquila", "$km km ${t("interfaccia.emergenza.etichetta_distanza")}")
    }

    /**
     * Level 4 shows the dopo_l4 block with its first three actions and first two prohibitions. It
     * also shows the call and unknown lines when the block has them, then the buttons to the
     * daCheFaccioAdesso screens. Tapping S5 opens the trapped block.
     */
    @Test
    fun j11_s2Livello4BloccoDopoL4ETastiVersoLeAltre() {
        archivia(4)
        Ospite.avvia("S2")
        val blocco = CatalogoTesti.azione("dopo_l4")!!
        vede(blocco.titolo, *blocco.gesti.take(3).toTypedArray(), *blocco.divieti.take(2).toTypedArray())
        blocco.chiamare?.let { vede(it) }
        blocco.nonSappiamo?.let { vede(it) }
        vede(*Rotte.daCheFaccioAdesso.map(Rotte::nome).toTypedArray())
        tocca(Rotte.nome("S5"))
        vede(CatalogoTesti.azione("intrappolato")!!.titolo)
    }

    /**
     * Level 2 shows dopo_l2 with buttons to S4 and S6 only. The absence checks use list
     * membership, so the S5 and S7 names must not appear as whole texts.
     */
    @Test
    fun s2Livello2BloccoDopoL2SenzaS5NeS7() {
        archivia(2)
        Ospite.avvia("S2")
        vede(CatalogoTesti.azione("dopo_l2")!!.titolo, Rotte.nome("S4"), Rotte.nome("S6"))
        val sullo = testi()
        assertFalse(Rotte.nome("S5") in sullo)
        assertFalse(Rotte.nome("S7") in sullo)
    }

    /**
     * The main clock is read before start and after the screen settles. Elapsed time must lie
     * between cycles × (inhale + exhale) seconds and 5 s more. For example, 4 cycles of 4 + 6 s
     * allow 40,000 to 45,000 ms.
     */
    @Test
    fun j12_s3CerchioDelRespiroETestoCalmo() {
        val inizio = regola.mainClock.currentTime
        Ospite.avvia("S3")
        vede(t("calma.titolo"), *righeDalCatalogo("calma.paragrafi").toTypedArray())
        // Il cerchio gira per i cicli del catalogo, poi si ferma.
        val respiro = CatalogoTesti.oggetto("calma.respiro")!!
        val durata = respiro.getInt("cicli") * (respiro.getInt("inspira_s") + respiro.getInt("espira_s")) * 1000L
        assertTrue(regola.mainClock.currentTime - inizio in durata..durata + 5_000)
    }

    /**
     * The six level 4 cards must appear in this order, checked by sorting their text indexes.
     * Since the list is sorted, the first being at least 0 proves none is missing (-1). The call
     * card must dial tel:112.
     */
    @Test
    fun j13_s4SchedeInOrdineDiLivelloEChiamataPreparata() {
        archivia(4)
        Ospite.avvia("S4")
        val titoli = situazioniPrimoSoccorso().associate { it.id to it.titolo }
        val sullo = testi()
        val ordine = listOf("PS_SCHIACCIATO", "PS_USTIONE", "PS_ASMA", "PS_SVENIMENTO", "PS_FREDDO", "PS_CORPO_ESTRANEO")
            .map { id -> sullo.indexOf(titoli[id]) }
        assertEquals(ordine.sorted(), ordine)
        assertTrue(ordine.first() >= 0)
        tocca(titoli["PS_CHIAMA"]!!)
        val chiamata = intentoAvviato()
        assertEquals(Intent.ACTION_DIAL, chiamata.action)
        assertEquals("tel:112", chiamata.dataString)
    }

    /**
     * At level 2, that level's cards come before the crushing card, checked by comparing the
     * screen indexes with their sorted order.
     */
    @Test
    fun s4Livello2SchedeDelLivelloPrimaDelloSchiacciamento() {
        archivia(2)
        Ospite.avvia("S4")
        val titoli = situazioniPrimoSoccorso().associate { it.id to it.titolo }
        val sullo = testi()
        val ordine = listOf("PS_CORPO_ESTRANEO", "PS_SANGUE", "PS_IPERVENTILAZIONE", "PS_SCHIACCIATO")
            .map { id -> sullo.indexOf(titoli[id]) }
        assertEquals(ordine.sorted(), ordine)
    }

    /**
     * The position SMS must carry both coordinates with five decimals. A signal started and
     * stopped from the screen leaves no notification. A signal left running posts one notification
     * whose single action stops it when its PendingIntent is sent.
     */
    @Test
    fun j14_s5MessaggioConPosizioneESegnaleFermatoDallaNotifica() {
        Ospite.mettiPosizione(42.35, 13.40, "L'Aquila", "Abruzzo")
        Ospite.avvia("S5")
        tocca(t("interfaccia.emergenza.tasto_manda_posizione"))
        val sms = intentoAvviato()
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertTrue(sms.getStringExtra("sms_body")!!.contains("42.35000, 13.40000"))

        val notifiche = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        tocca(t("interfaccia.emergenza.tasto_segnale"))
        assertTrue(SegnaleSonoro.attivo)
        tocca(t("interfaccia.emergenza.tasto_segnale_ferma"))
        assertFalse(SegnaleSonoro.attivo)
        assertTrue(notifiche.allNotifications.isEmpty())

        tocca(t("interfaccia.emergenza.tasto_segnale"))
        val azione = notifiche.allNotifications.single().actions.single()
        assertEquals(t("interfaccia.emergenza.segnale_notifica_ferma"), azione.title.toString())
        azione.actionIntent.send()
        // Runs what sending the PendingIntent queued on the main looper, so the signal is already
        // off for the checks below.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(SegnaleSonoro.attivo)
        assertTrue(notifiche.allNotifications.isEmpty())
        // Fermato da fuori, il tasto torna ad accendere.
        vede(t("interfaccia.emergenza.tasto_segnale"))
    }

    /**
     * From S2 at level 4, each of S6, S8 and S9 opens its block. Back after each one returns to
     * S2, so the next button is there. Only the coast block also checks its call line.
     */
    @Test
    fun j15_s6S8S9BlocchiGasCostaPolvereDaS2() {
        archivia(4)
        val attivita = Ospite.avvia("S2").get()
        for ((rotta, chiave) in listOf("S6" to "gas", "S8" to "costa", "S9" to "polvere")) {
            tocca(Rotte.nome(rotta))
            val blocco = CatalogoTesti.azione(chiave)!!
            vede(blocco.titolo, *blocco.gesti.take(3).toTypedArray(), *blocco.divieti.take(2).toTypedArray())
            if (chiave == "costa") blocco.chiamare?.let { vede(it) }
            attivita.onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * A rotation sensor is registered so the compass can start. Before any reading the screen
     * shows the no-compass text, and a single rotation event must remove it. The position in Ocre
     * brings up the nearby area with its waiting-point line.
     */
    @Test
    fun j16_s7AreaVicinaBussolaAreaDelComuneEG3() {
        val sensori = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sensori).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        archivia(4)
        Ospite.mettiPosizione(42.29, 13.47, "Ocre", "Abruzzo")
        Ospite.avvia("S7")
        attendi("Punto di attesa:")
        vede(t("mappa.direzione_titolo"), "Freccia verso", t("mappa.bussola_assente"),
            "Area di esempio: campo sportivo", "Esempio, da verificare", TestiGrafici.g3Titolo, "Punto di attesa:")
        val rotazione = sensori.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensori).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(rotazione, floatArrayOf(0f, 0f, 0.7071f, 0.7071f)).setTimestamp(1).build(),
        )
        assertFalse(testi().contains(t("mappa.bussola_assente")))
    }

    /**
     * A value typed into the first card field and saved must appear again, in brackets, after the
     * first activity is destroyed and S10 is started anew.
     */
    @Test
    fun j17_s10PassiESchedaSalvataSulTelefono() {
        val primo = Ospite.avvia("S10")
        val passi = CatalogoTesti.array("cerco_persona.passi")!!
        vede(t("cerco_persona.apertura"), *(0 until passi.length()).map { passi.getJSONObject(it).getString("titolo") }.toTypedArray())
        val nome = CatalogoTesti.array("cerco_persona.scheda_campi")!!.getString(0)
        // The field is the one whose description is the first scheda_campi label and that accepts
        // text input.
        regola.onNode(hasSetTextAction() and hasContentDescription(nome)).performScrollTo().performTextInput("Anna Rossi")
        tocca(t("preparazione.salva"))
        vede(t("preparazione.salvato"))
        primo.pause().stop().destroy()
        Ospite.avvia("S10")
        vede("[Anna Rossi]")
    }

    /**
     * S11 must show the aftershock title and each paragraph from the catalogue.
     */
    @Test
    fun j18_s11TestiDelleRepliche() {
        Ospite.avvia("S11")
        vede(t("repliche.titolo"), *righeDalCatalogo("repliche.paragrafi").toTypedArray())
    }
}
