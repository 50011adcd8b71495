/*
 * Drives MainActivity under Robolectric and checks the fixed buttons of the app frame: screen mode
 * and brightness, Call with and without a known region, the I-am-fine SMS, the torch, read-aloud
 * and the warnings and about pages. Each test starts a route through apri and then calls
 * mostraTasti, because the button strip starts hidden and comes back only after the commands box
 * is tapped. Results are read from window attributes, from pixels drawn from the decor view and
 * from the status bar appearance. Intents come from the shadow application, torch state from the
 * shadow CameraManager and spoken text from the shadow TextToSpeech.
 */
package com.sellalin.sismo.ui.common

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.WindowCompat
import androidx.test.core.app.ApplicationProvider
import com.sellalin.sismo.MainActivity
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.nav.Rotte
import com.sellalin.sismo.prova.GeocoderFinto
import com.sellalin.sismo.prova.Ospite
import com.sellalin.sismo.ui.theme.Palette
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowTextToSpeech
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * I tasti fissi della cornice (J4-J9), come li mostra MainActivity: la fascia parte nascosta
 * e si riapre toccando il riquadro "Comandi".
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderFinto::class], qualifiers = "w411dp-h891dp")
class CorniceTastiFissiTest {

    /**
     * Every helper below finds nodes and waits for idle through this rule.
     */
    @get:Rule
    val regola = Ospite.regola()

    /**
     * Read on each access, so shadowOf(app) always reaches the application of the running test,
     * with its recorded intents and granted permissions.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Starts the activity on the route and returns it only once the composition is idle, so the
     * caller can query nodes straight away.
     */
    private fun apri(rotta: String): MainActivity {
        Ospite.saltaPrimoAvvio()
        val attivita = Ospite.avvia(rotta).get()
        regola.waitForIdle()
        return attivita
    }

    /** Come fa chi usa l'app: tocca il riquadro dei comandi per far ricomparire i tasti. */
    private fun mostraTasti() {
        // The description may match as a substring and the node must also carry a click action, so
        // the tapped node is the clickable box and not a plain text with the same words.
        regola.onNode(hasContentDescription(t("interfaccia.tasti.comandi"), substring = true) and hasClickAction())
            .performClick()
        regola.waitForIdle()
    }

    /**
     * onNodeWithText needs exactly one match, so a label shown twice or not at all fails the
     * click.
     */
    private fun tocca(chiave: String) {
        regola.onNodeWithText(t(chiave)).performClick()
        regola.waitForIdle()
    }

    /**
     * Exact strings as shown; contains on this list needs a whole text, not a substring.
     */
    private fun testi() = Ospite.testiSulloSchermo(regola)

    /**
     * Draws the whole decor view into an ARGB bitmap and samples the pixel two pixels from the
     * left edge at half height, where the background shows. For example, a decor view 1800 px tall
     * is sampled at (2, 900). The test that calls it runs in native graphics mode, so drawing
     * gives real pixels to compare with the palette colour.
     */
    private fun fondo(attivita: MainActivity): Int {
        val vista = attivita.window.decorView
        val foto = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(foto))
        return foto.getPixel(2, vista.height / 2)
    }

    /**
     * True when the status bar is set for a light background with dark icons, which sun mode
     * expects and red night mode must not have.
     */
    private fun barraChiara(attivita: MainActivity) =
        WindowCompat.getInsetsController(attivita.window, attivita.window.decorView).isAppearanceLightStatusBars

    /**
     * Sun mode leaves brightness to the system, keeps a light status bar and draws the sun
     * background. Opening an emergency route then forces brightness to 1. Picking red night mode
     * afterwards sets 0.04, a dark status bar and the night background, so a choice made after the
     * emergency still takes effect.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun schermoCambiaModoEInEmergenzaLuminanzaPiena() {
        val attivita = apri("PACE")
        mostraTasti()
        tocca("interfaccia.tasti.schermo")
        // The option is scrolled into view before the click because it may sit below the visible
        // part of the panel.
        regola.onNodeWithText(t("interfaccia.schermo.sole")).performScrollTo().performClick()
        regola.waitForIdle()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, attivita.window.attributes.screenBrightness)
        assertTrue(barraChiara(attivita))
        assertEquals(Palette.soleFondo.toArgb(), fondo(attivita))

        // Chiuso il pannello, una rotta d'emergenza porta la luminosita' al massimo.
        attivita.onBackPressedDispatcher.onBackPressed()
        regola.onNodeWithText(Rotte.nome("S2")).performClick()
        regola.waitForIdle()
        assertEquals(1f, attivita.window.attributes.screenBrightness)

        mostraTasti()
        tocca("interfaccia.tasti.schermo")
        regola.onNodeWithText(t("interfaccia.schermo.notte_rossa")).performScrollTo().performClick()
        regola.waitForIdle()
        assertEquals(0.04f, attivita.window.attributes.screenBrightness)
        assertFalse(barraChiara(attivita))
        assertEquals(Palette.notteFondo.toArgb(), fondo(attivita))
    }

    /**
     * Grants both location permissions and sets a position with the given region name; the tests
     * call it before apri, so the activity finds them at start.
     */
    private fun regione(nome: String) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        Ospite.mettiPosizione(42.35, 13.40, "Luogo", nome)
    }

    /**
     * La regione arriva dalla geocodifica, fuori dal thread principale: finche' non e' nota,
     * Chiama apre il pannello dei numeri; lo si richiude e si ritocca Chiama.
     */
    private fun toccaChiamaFinche(attivita: MainActivity, fatto: () -> Boolean) {
        // Each try taps Call and checks the result. If the check fails, back closes the numbers
        // panel so the next tap starts from the frame again. After 5000 ms without success,
        // waitUntil fails the test.
        regola.waitUntil(5_000) {
            tocca("interfaccia.tasti.chiama")
            // also hands the same Boolean back to waitUntil after the side step of closing the
            // panel.
            fatto().also { if (!it) attivita.onBackPressedDispatcher.onBackPressed() }
        }
    }

    /**
     * With a region that has a single emergency centre, Call goes straight to the dialer. The
     * intent must be ACTION_DIAL on tel:112, which opens the dial screen and does not place the
     * call.
     */
    @Test
    fun chiamaConCentraleUnicaPreparaIl112() {
        regione("Abruzzo")
        val attivita = apri("S2")
        mostraTasti()
        var chiamata: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is kept in chiamata on the try
        // where it shows up rather than read again later.
        toccaChiamaFinche(attivita) { shadowOf(app).nextStartedActivity?.also { chiamata = it } != null }
        assertEquals(Intent.ACTION_DIAL, chiamata!!.action)
        assertEquals("tel:112", chiamata!!.dataString)
    }

    /**
     * A region from the catalogue list without a single centre makes Call open the panel with its
     * notice. The 118 entry is found by number, a dot and its name as content description, and
     * tapping it must dial tel:118.
     */
    @Test
    fun chiamaSenzaCentraleUnicaApreIlPannello() {
        regione(regioneSenzaCur())
        val attivita = apri("S2")
        mostraTasti()
        toccaChiamaFinche(attivita) { testi().contains(t("interfaccia.chiama.senza_centrale_unica")) }
        val sanitaria = CatalogoTesti.numeri().first { it.numero == "118" }
        regola.onNode(hasContentDescription(sanitaria.numero + ". " + sanitaria.chi)).performScrollTo().performClick()
        assertEquals("tel:118", shadowOf(app).nextStartedActivity.dataString)
    }

    /**
     * Loads the catalogue in the first Lingua entry so the region list can be read before any
     * activity starts; it takes the first region listed.
     */
    private fun regioneSenzaCur(): String {
        CatalogoTesti.carica(app, CatalogoTesti.Lingua.entries.first())
        return CatalogoTesti.regioniSenzaCentraleUnica().first()
    }

    @Test
    fun chiamaSenzaRegioneApreIlPannelloEUnaChiamataFallitaLoDice() {
        // With checkActivities on, starting an intent that no activity resolves throws, so
        // dialling the primary number fails and the frame must show the failure notice.
        shadowOf(app).checkActivities(true)
        // A null address leaves the region unknown, so the first Call tap already shows the
        // unknown-region panel.
        GeocoderFinto.indirizzo = null
        apri("PACE")
        mostraTasti()
        tocca("interfaccia.tasti.chiama")
        assertTrue(testi().contains(t("interfaccia.chiama.regione_ignota")))
        val unico = CatalogoTesti.numeri().first { it.primario }
        regola.onNode(hasContentDescription(unico.numero + ". " + unico.chi)).performScrollTo().performClick()
        regola.waitForIdle()
        // Il pannello si chiude e l'avviso resta nella cornice.
        val dopo = testi()
        assertTrue(dopo.contains(t("interfaccia.chiama.non_riesco")))
        assertFalse(dopo.contains(t("interfaccia.chiama.titolo")))
    }

    /**
     * The hour is read just before and just after the tap, and the SMS body may match either one.
     * For example, 09:59 before and 10:00 after accepts both, so crossing a minute does not fail
     * the test. The smsto: URI has no number, and the frame shows the no-recipient notice.
     */
    @Test
    fun stoBenePreparaIlMessaggioConLOra() {
        apri("S2")
        mostraTasti()
        val prima = SimpleDateFormat("HH:mm", Locale.ITALY).format(Date())
        tocca("interfaccia.tasti.sto_bene")
        val dopo = SimpleDateFormat("HH:mm", Locale.ITALY).format(Date())
        val sms = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:", sms.dataString)
        val modello = t("sto_bene.modello_messaggio")
        assertTrue(sms.getStringExtra("sms_body") in setOf(modello.replace("{ora}", prima), modello.replace("{ora}", dopo)))
        assertTrue(testi().contains(t("interfaccia.sto_bene.senza_destinatario")))
    }

    /**
     * Camera 0 reports no flash and camera 1 does. The torch must therefore go on for the camera
     * with FLASH_INFO_AVAILABLE, not simply the first one. After switching off, the button shows
     * its on label again.
     */
    @Test
    fun luceAccendeESpegneLaTorcia() {
        val camere = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val caratteristiche = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(caratteristiche).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false)
        shadowOf(camere).addCamera("0", caratteristiche)
        val conFlash = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(conFlash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(camere).addCamera("1", conFlash)
        apri("PACE")
        mostraTasti()
        tocca("interfaccia.tasti.luce")
        assertTrue(shadowOf(camere).getTorchMode("1"))
        tocca("interfaccia.tasti.luce_spegni")
        assertFalse(shadowOf(camere).getTorchMode("1"))
        regola.onNodeWithText(t("interfaccia.tasti.luce")).assertExists()
    }

    /**
     * With no camera registered, Luce shows the not-available notice. A long press on the same
     * button switches to red night mode, seen in the 0.04 brightness and the dark status bar.
     */
    @Test
    fun luceSenzaFlashLoDiceEPressioneLungaDaNotteRossa() {
        val attivita = apri("PACE")
        mostraTasti()
        tocca("interfaccia.tasti.luce")
        assertTrue(testi().contains(t("interfaccia.luce.non_disponibile")))
        regola.onNodeWithText(t("interfaccia.tasti.luce")).performTouchInput { longClick() }
        regola.waitForIdle()
        assertEquals(0.04f, attivita.window.attributes.screenBrightness)
        assertFalse(barraChiara(attivita))
    }

    /**
     * Italian is added to the shadow engine's languages, and its init listener is fired with
     * SUCCESS by hand. Reading must then speak the title, the subtitle and each peacetime route
     * name, in that order. The stop button must stop the engine and bring back the read label.
     */
    @Test
    fun leggimeloLeggeLaPaginaDallAltoEPoiSiFerma() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.ITALIAN)
        apri("PACE")
        mostraTasti()
        // The engine the app created is the last instance, so it must exist once the activity is
        // running.
        val motore = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertNotNull(motore)
        shadowOf(motore).onInitListener.onInit(TextToSpeech.SUCCESS)
        regola.waitForIdle()
        tocca("interfaccia.tasti.leggimelo")
        val detti = shadowOf(motore).spokenTextList
        val attese = listOf(t("interfaccia.pace.titolo"), t("interfaccia.pace.sottotitolo")) +
            Rotte.inTempoDiPace.map { Rotte.nome(it) }
        assertEquals(attese, detti)
        tocca("interfaccia.tasti.leggimelo_ferma")
        assertTrue(shadowOf(motore).isStopped)
        regola.onNodeWithText(t("interfaccia.tasti.leggimelo")).assertExists()
    }

    /**
     * No language is added to the shadow engine here, so Italian is not available and reading
     * shows the voice-not-available notice.
     */
    @Test
    fun leggimeloSenzaVoceItalianaLoDice() {
        apri("PACE")
        mostraTasti()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        regola.waitForIdle()
        tocca("interfaccia.tasti.leggimelo")
        assertTrue(testi().contains(t("interfaccia.voce.non_disponibile")))
    }

    /**
     * The warnings page must show the title, the subtitle and every warning block. One line must
     * hold both the area count and the municipality count. No line may keep an unfilled
     * placeholder or the missing-text prefix. Back then returns to the frame, where the app name
     * opens the about page.
     */
    @Test
    fun chiSiamoEAvvertenzeMostranoITesti() {
        val attivita = apri("PACE")
        regola.onNodeWithText(Rotte.nome("AVVERTENZE")).performScrollTo().performClick()
        regola.waitForIdle()
        val conteggio = CatalogoTesti.conteggioAreeAttesa()
        val avvertenze = testi()
        assertTrue(avvertenze.contains(CatalogoTesti.testo("avvertenze.titolo")))
        assertTrue(avvertenze.contains(CatalogoTesti.testo("avvertenze.sottotitolo")))
        for (blocco in CatalogoTesti.avvertenze()) {
            assertTrue(blocco.titolo, avvertenze.contains(blocco.titolo))
            assertTrue(blocco.testo, avvertenze.contains(blocco.testo))
        }
        // Both numbers are searched in the same line, so they must have been put into one
        // sentence.
        assertTrue(avvertenze.any { "${conteggio.aree}" in it && "${conteggio.comuni}" in it })
        val mancante = t("interfaccia.manca.prefisso")
        // The regex finds a word in braces, such as {n}, that was left unreplaced.
        assertTrue(avvertenze.none { Regex("\\{\\w+\\}").containsMatchIn(it) || mancante in it })

        attivita.onBackPressedDispatcher.onBackPressed()
        // Il nome dell'app in alto apre "Chi siamo".
        regola.onNodeWithText(t("interfaccia.nome_app")).performClick()
        regola.waitForIdle()
        val chiE = testi()
        assertTrue(chiE.contains(t("interfaccia.chi_e_testo")))
        assertTrue(chiE.none { mancante in it })
    }
}
