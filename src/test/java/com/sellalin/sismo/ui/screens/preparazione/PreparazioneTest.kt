/*
 * Opens each preparation screen, S12 to S23, as a fresh launch of MainActivity and checks what it
 * shows, stores and starts. apri destroys the previous controller before starting again, which
 * lets tests check that saved values survive a new start. aLAquila grants fine location, sets a
 * position and marks the active network as validated before restarting StatoRete's observer.
 * aspetta alternates main-looper idling with real sleeps, because replies from ServiziFinti or a
 * local HttpServer come from other threads. presenti counts nodes in the unmerged tree, and tocca
 * clicks the first node matching a text or description.
 */
package com.sellalin.sismo.ui.screens.preparazione

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.sellalin.sismo.MainActivity
import com.sellalin.sismo.dati.ArchivioLocale
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dati.ClassificazioneSismica
import com.sellalin.sismo.dati.StatoRete
import com.sellalin.sismo.dominio.PosizioneUtente
import com.sellalin.sismo.gestore.ComunicazioneGestore
import com.sellalin.sismo.gestore.MemoriaGestore
import com.sellalin.sismo.prova.GeocoderFinto
import com.sellalin.sismo.prova.Ospite
import com.sellalin.sismo.ui.mappa.AreeMappa
import com.sellalin.sismo.prova.ServiziFinti
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToneGenerator

/** J19-J30: le schermate di preparazione aperte come le apre l'app (extra "rotta" di MainActivity). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderFinto::class])
class PreparazioneTest {

    @get:Rule val regola = Ospite.regola()

    private val contesto: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * !! turns a missing catalogue key into an immediate null error.
     */
    private fun t(chiave: String): String = CatalogoTesti.testo(chiave)!!

    /**
     * Controller of the last opened activity, kept so the next apri can shut it down; null before
     * the first apri.
     */
    private var aperta: ActivityController<MainActivity>? = null

    /** Apre [rotta] come un nuovo avvio dell'app; l'attivita' di prima si chiude. */
    private fun apri(rotta: String): MainActivity {
        // Pause, stop and destroy follow the lifecycle order; on the first call nothing is open
        // and the safe-call chain does nothing.
        aperta?.pause()?.stop()?.destroy()
        Ospite.saltaPrimoAvvio()
        return Ospite.avvia(rotta).also { aperta = it }.get()
    }

    /** Il telefono e' a L'Aquila (o dove detto), con permesso di posizione e rete verificata. */
    private fun aLAquila(lat: Double = 42.35, lon: Double = 13.40) {
        shadowOf(contesto).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Ospite.mettiPosizione(lat, lon, "L'Aquila", "Abruzzo")
        // The active network gets INTERNET and VALIDATED, so anything reading its capabilities
        // sees a working connection.
        val rete = contesto.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capacita = ShadowNetworkCapabilities.newInstance()
        shadowOf(capacita).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capacita).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(rete).setNetworkCapabilities(rete.activeNetwork, capacita)
        // The observer is stopped and registered again, so it reads the capabilities just set.
        StatoRete.smetti(contesto); StatoRete.osserva(contesto)
    }

    /**
     * Counts matches in the unmerged tree, so a text inside a merged button counts on its own.
     * With parte the match is by substring. Absence gives 0 instead of a failure.
     */
    private fun presenti(testo: String, parte: Boolean = false) =
        regola.onAllNodes(hasText(testo, substring = parte), useUnmergedTree = true).fetchSemanticsNodes().size

    /** Lascia lavorare rete e looper finche' [testo] compare (al piu' 20 s). */
    private fun aspetta(testo: String, parte: Boolean = false) {
        // The 20 s deadline is in real time, because the wait covers work on other threads. Each
        // round advances the main looper by 50 ms and sleeps 20 ms of wall time. On timeout, check
        // fails with the missing text and every text on screen.
        val fine = System.currentTimeMillis() + 20_000
        while (presenti(testo, parte) == 0) {
            check(System.currentTimeMillis() < fine) { "non compare: $testo\n" + Ospite.testiSulloSchermo(regola) }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    private fun tocca(testo: String) {
        // Text or description, unmerged tree, first match: this serves both plain labels and
        // buttons known by a composed description. After the click it waits for idle so the next
        // count sees the result.
        val nodo = regola.onAllNodes(hasText(testo) or hasContentDescription(testo), useUnmergedTree = true).onFirst()
        nodo.performScrollTo(); nodo.performClick(); regola.waitForIdle()
    }

    /**
     * i picks among fields with the same label; for example, the second room field is i = 1. The
     * field is scrolled into view before it is returned.
     */
    private fun campo(etichetta: String, i: Int = 0) =
        regola.onAllNodes(hasSetTextAction() and hasContentDescription(etichetta))[i].also { it.performScrollTo() }

    // ── J19 S12 ──

    @Test
    fun j19_comunicatiDalServizio_gestorePrima_ricerca() {
        // With ServiziFinti running and a manager notice saved in MemoriaGestore, S12 lists the
        // manager notice first and then communications from newest. Expired and sample items are
        // hidden. The search field then filters by authority, then by text with a padded
        // upper-case query, then by title. When nothing matches it shows the no-result text.
        ServiziFinti.avvia(); aLAquila()
        MemoriaGestore.ottieni(contesto).salvaCopia(
            listOf(ComunicazioneGestore("g-1", "Avviso del gestore", "Testo del gestore", "Gestore", null, 1_700_000_000_000L)),
            System.currentTimeMillis(),
        )
        apri("S12")
        aspetta("Scuole chiuse per verifiche")
        val testi = Ospite.testiSulloSchermo(regola)
        val ordine = listOf("Avviso del gestore", "Scuole chiuse per verifiche", "Aree di attesa aperte", "Esercitazione di protezione civile")
            .map { testi.indexOf(it) }
        assertEquals(ordine.sorted(), ordine)            // gestore prima, poi i comunicati dal piu' recente
        assertTrue(ordine.all { it >= 0 })
        assertEquals(0, presenti("Avviso scaduto"))
        assertEquals(0, presenti("Esempio: così appare un comunicato"))

        val cerca = campo(t("preparazione.comunicati_vista.campo_ricerca"))
        cerca.performTextInput("prefettura")               // autorita'
        // Of the three items, only the middle one must stay visible for the authority query.
        assertEquals(listOf(0, 1, 0), listOf("Scuole chiuse per verifiche", "Aree di attesa aperte", "Esercitazione di protezione civile").map(::presenti))
        cerca.performTextReplacement(" AGIBILITA' ")        // testo
        assertEquals(listOf(1, 0), listOf("Scuole chiuse per verifiche", "Aree di attesa aperte").map(::presenti))
        cerca.performTextReplacement("scuole chiuse")       // titolo
        assertEquals(1, presenti("Scuole chiuse per verifiche"))
        cerca.performTextReplacement("nulla di simile")
        assertEquals(1, presenti(t("preparazione.comunicati_vista.nessun_risultato")))
    }

    @Test
    fun s12_senzaServizioEsempio_scadutiNascosti() {
        // The current property value is kept so the finally block can put it back. Clearing it
        // makes S12 show the first sample from the catalogue list.
        val prima = System.getProperty("sismo.comunicati")
        System.clearProperty("sismo.comunicati")
        aLAquila()
        apri("S12")
        aspetta(CatalogoTesti.array("comunicati.elenco")!!.getJSONObject(0).getString("titolo"))

        // Un servizio che manda anche un comunicato gia' scaduto: la schermata lo nasconde.
        val ora = Instant.now()
        // Both items are dated from now: one expires an hour ahead and the other a minute ago, so
        // the check does not depend on when the test runs.
        val corpo = """{"generataAlle":"$ora","elenco":[
            {"id":"a","fonte":"Comune","titolo":"Ancora valido","collegamento":"https://x.example/a","raccoltoIl":"$ora","scadeIl":"${ora.plusSeconds(3600)}"},
            {"id":"b","fonte":"Comune","titolo":"Gia scaduto","collegamento":"https://x.example/b","raccoltoIl":"$ora","scadeIl":"${ora.minusSeconds(60)}"}]}"""
        // Port 0 lets the system pick a free port, read back from servizio.address. Every path
        // answers 200 with the same body and its exact length.
        val servizio = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { s -> val b = corpo.toByteArray(); s.sendResponseHeaders(200, b.size.toLong()); s.responseBody.use { it.write(b) } }
            start()
        }
        try {
            System.setProperty("sismo.comunicati", "http://127.0.0.1:${servizio.address.port}")
            apri("S12")
            aspetta("Ancora valido")
            assertEquals(0, presenti("Gia scaduto"))
        } finally {
            servizio.stop(0)
            if (prima != null) System.setProperty("sismo.comunicati", prima) else System.clearProperty("sismo.comunicati")
        }
    }

    // ── J20 S13 ──

    @Test
    fun j20_puntiSicuri_aggiungiTogliSalvati() {
        // Adds two rows, fills the room in both and the place in the second, then removes a row.
        // The archive must hold only the second row, and a fresh start must show it but not the
        // removed room.
        apri("S13")
        assertTrue(presenti(t("preparazione.punti_sicuri.uso_in_emergenza")) > 0)
        tocca(t("preparazione.punti_sicuri.aggiungi"))
        tocca(t("preparazione.punti_sicuri.aggiungi"))
        campo(t("preparazione.punti_sicuri.campo_stanza"), 0).performTextInput("Bagno")
        campo(t("preparazione.punti_sicuri.campo_stanza"), 1).performTextInput("Cucina")
        campo(t("preparazione.punti_sicuri.campo_punto"), 1).performTextInput("sotto il tavolo")
        tocca(t("preparazione.punti_sicuri.togli"))          // toglie la prima riga
        assertEquals(listOf(PuntoSicuro("Cucina", "sotto il tavolo")), Archivio(contesto).leggiPunti())

        apri("S13")                                          // nuovo avvio: la riga c'e' ancora
        assertEquals(1, presenti("Cucina")); assertEquals(1, presenti("sotto il tavolo"))
        assertEquals(0, presenti("Bagno"))
    }

    // ── J21 S14 ──

    @Test
    fun j21_kit_spunteEScadenzeSalvate() {
        // Ticking the first kit item shows its expiry field. An old date marks it expired and
        // takes one no-date notice away, and a far date clears the expired mark. After a fresh
        // start, the tick and the date are still shown and stored under the item's id key.
        apri("S14")
        val voce = CatalogoTesti.array("preparazione.kit.voci")!!.getJSONObject(0)
        val nome = voce.getString("nome")
        assertTrue(presenti(t("preparazione.kit.promemoria")) > 0)
        val senzaData = presenti(t("preparazione.kit.senza_data"))
        assertTrue(senzaData > 0)                            // data mancante: avviso
        // The item button is found by its name, a comma and the not-ticked label, as its
        // description reads.
        tocca("$nome, ${t("preparazione.non_segnato")}")
        val data = campo(t("preparazione.kit.campo_scadenza"))
        data.performTextInput("01/01/2000")
        assertEquals(1, presenti(t("preparazione.kit.scaduto")))
        assertEquals(senzaData - 1, presenti(t("preparazione.kit.senza_data")))
        data.performTextReplacement("01/01/2099")
        assertEquals(0, presenti(t("preparazione.kit.scaduto")))

        apri("S14")                                          // nuovo avvio: spunta e data restano
        assertEquals(1, regola.onAllNodes(hasContentDescription("$nome, ${t("preparazione.segnato")}")).fetchSemanticsNodes().size)
        assertEquals(1, presenti("01/01/2099"))
        assertEquals("01/01/2099", Archivio(contesto).leggi(Archivio.chiaveKitScadenza(voce.getString("id"))))
    }

    /**
     * statoScadenza compares a dd/MM/yyyy date with a reference moment. Blank or impossible dates
     * give SENZA_DATA. The same day is already PASSATA at 09:00. The next day, even with
     * surrounding spaces, is FUTURA.
     */
    @Test
    fun s14_statiDellaScadenza() {
        // Parsed with the default locale and time zone, giving a fixed moment at 09:00 on the day
        // the cases compare against.
        val nove = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm").parse("10/06/2030 09:00")!!.time
        assertEquals(StatoScadenza.SENZA_DATA, statoScadenza("  ", nove))
        assertEquals(StatoScadenza.SENZA_DATA, statoScadenza("31/02/2031", nove))   // data impossibile
        assertEquals(StatoScadenza.PASSATA, statoScadenza("10/06/2030", nove))      // il giorno stesso
        assertEquals(StatoScadenza.FUTURA, statoScadenza(" 11/06/2030 ", nove))
    }

    // ── J22 S15 ──

    @Test
    fun j22_pianoDiFamiglia_quattroCampiSalvati() {
        // Fills the four plan fields with "valore 0" to "valore 3" in label order and saves. The
        // saved notice, both section titles and their catalogue texts must then show. After a
        // fresh start each value shows once, and the children field is stored under
        // CHIAVE_BAMBINI.
        apri("S15")
        val campi = listOf("campo_ritrovo", "campo_ritrovo_2", "campo_fuori_zona", "campo_bambini")
            .map { t("preparazione.piano_famiglia.$it") }
        campi.forEachIndexed { i, etichetta -> campo(etichetta).performTextInput("valore $i") }
        tocca(t("preparazione.salva"))
        assertEquals(1, presenti(t("preparazione.salvato")))
        for (k in listOf("titolo_fuori_zona", "titolo_messaggio_scritto")) assertEquals(1, presenti(t("preparazione.piano_famiglia.$k")))
        assertEquals(1, presenti(t("contatto_fuori_zona"))); assertEquals(1, presenti(t("messaggio_scritto")))

        apri("S15")
        (0..3).forEach { assertEquals(1, presenti("valore $it")) }
        assertEquals("valore 3", Archivio(contesto).leggi(Archivio.CHIAVE_BAMBINI))
    }

    // ── J23 S16 ──

    @Test
    fun j23_areeDelComune_selettoreMappaScheda() {
        // S16 hosts an osmdroid MapView with the points overlay. Every area with coordinates must
        // lie inside the view on opening and after each municipality choice. A tap at an area's
        // coordinates must open its sheet with the area types, the first item to bring and the L3
        // limit.
        aLAquila()
        val attivita = apri("S16")
        // La mappa osmdroid con le aree disegnate: all'apertura e dopo ogni comune scelto le
        // aree con coordinate stanno tutte nella vista.
        fun trova(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { trova(g.getChildAt(it)) } }
        val mappa = trova(attivita.window.decorView)!!
        assertTrue(mappa.overlays.any { it.javaClass.simpleName == "SovrapposizionePunti" })
        // Projects each area's latitude and longitude to pixels and requires 0 <= x < width and 0
        // <= y < height.
        fun puntiNellaVista() = AreeMappa.conCoordinate().map { mappa.projection.toPixels(GeoPoint(it.lat!!, it.lon!!), null) }
            .forEach { assertTrue("$it fuori da ${mappa.width}x${mappa.height}", it.x in 0 until mappa.width && it.y in 0 until mappa.height) }
        puntiNellaVista()
        tocca("L'Aquila"); puntiNellaVista()
        tocca("Ocre")                                        // selettore dei comuni
        puntiNellaVista()
        assertTrue(Ospite.testiSulloSchermo(regola).any { "campo sportivo" in it && "Ocre" in it && "—" in it })

        // Un tocco su un'area apre la sua scheda.
        val punto = mappa.projection.toPixels(GeoPoint(42.286, 13.475), null)
        // The tap goes straight to the overlay manager as a confirmed single tap at the projected
        // point, without going through touch dispatch.
        mappa.overlayManager.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, punto.x.toFloat(), punto.y.toFloat(), 0), mappa)
        aspetta("Area di esempio: campo sportivo")
        assertEquals(1, presenti("Ocre — San Panfilo d'Ocre (esempio)"))

        val tipi = CatalogoTesti.array("aree_attesa.tipi")!!
        (0 until tipi.length()).forEach { assertEquals(1, presenti(tipi.getJSONObject(it).getString("nome"))) }
        assertEquals(1, presenti("• " + CatalogoTesti.array("aree_comune.cosa_portare")!!.getString(0)))
        assertTrue(presenti(CatalogoTesti.limiti().first { it.id == "L3" }.titolo) > 0)
    }

    // ── J24 S17 ──

    @Test
    fun j24_doveAbito_zonaCasaStoria() {
        // With ServiziFinti running and no saved home, S17 shows the detected municipality and its
        // zone text. It saves and then removes home at the current position, and counts past
        // earthquakes. Choosing another municipality changes the detected name but leaves the
        // history unchanged.
        ServiziFinti.avvia(); aLAquila()
        ArchivioLocale.apri(contesto); ArchivioLocale.dimenticaCasa()
        apri("S17")
        // The catalogue template is filled just as the screen must fill it, so the expected text
        // follows the catalogue wording.
        aspetta(t("preparazione.dove_abito.comune_rilevato").replace("{comune}", "L'Aquila"))
        val zona = ClassificazioneSismica.zonaDi(contesto, "L'Aquila")!!
        assertEquals(1, presenti(t("preparazione.dove_abito.zona_$zona")))

        tocca(t("preparazione.dove_abito.casa_segna"))
        assertEquals(42.35, ArchivioLocale.casa()!!.latitudine, 1e-6)
        // Only the part before the first placeholder is compared, by substring, since the rest
        // depends on the saved position.
        assertEquals(1, presenti(t("preparazione.dove_abito.casa_segnata").substringBefore("{"), parte = true))
        tocca(t("preparazione.dove_abito.casa_togli"))
        assertNull(ArchivioLocale.casa())

        // Storia dal 1985 entro 10 km, M >= 2,5: 13 scosse nei dati della controfigura (quella del 1984 no).
        val storia = t("preparazione.dove_abito.storia_quante").replace("{primo}", "1985").replace("{n}", "13")
            .replace("{raggio}", "10").replace("{comune}", "L'Aquila")
        aspetta(storia)
        assertEquals(0, presenti("1984", parte = true))
        // Un altro comune scelto: la storia resta cercata, e detta, attorno alla posizione.
        tocca("Ocre")
        aspetta(t("preparazione.dove_abito.comune_rilevato").replace("{comune}", "Ocre"))
        assertEquals(1, presenti(storia))
    }

    // ── J25 S18, J26 S19, J27 S20 ──

    @Test
    fun j25_impara_tutteLeSchede() {
        // Every card title from the catalogue must appear at least once on S18.
        apri("S18")
        CatalogoTesti.schede().forEach { assertTrue(it.titolo, presenti(it.titolo) > 0) }
    }

    /**
     * Each honesty line must appear exactly once, and the catalogue line must carry the version
     * and update texts in their placeholders.
     */
    @Test
    fun j26_cheNonSappiamo_onestaEVersione() {
        apri("S19")
        CatalogoTesti.onestaSchermo().forEach { assertEquals(it, 1, presenti(it)) }
        assertEquals(1, presenti(t("preparazione.riga_versione_catalogo").replace("{versione}", t("versione")).replace("{data}", t("aggiornato"))))
    }

    /**
     * The rehearsal has five steps. Back on step 1 stays there, and five forward taps stop at step
     * 5 with the finished text. Back then goes to step 4 and hides that text. The sound button
     * must leave TONE_PROP_BEEP2 as the last tone played.
     */
    @Test
    fun j27_provaGenerale_passiESuono() {
        apri("S20")
        fun passo(n: Int) = t("preparazione.prova.passo").replace("{n}", "$n").replace("{tot}", "5")
        assertEquals(1, presenti(passo(1)))
        tocca(t("preparazione.prova.indietro"))               // al primo passo indietro non va
        assertEquals(1, presenti(passo(1)))
        repeat(5) { tocca(t("preparazione.prova.avanti")) }  // oltre l'ultimo non va
        assertEquals(1, presenti(passo(5)))
        assertEquals(1, presenti(t("preparazione.prova.conclusa")))
        tocca(t("preparazione.prova.indietro"))
        assertEquals(1, presenti(passo(4)))
        assertEquals(0, presenti(t("preparazione.prova.conclusa")))
        tocca(t("preparazione.prova.suono"))
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().last().type())
    }

    // ── J28 S21 ──

    @Test
    fun j28_canaliUfficiali_apronoIlLink() {
        // Each official channel button must start ACTION_VIEW on its url, with no failure text.
        // With checkActivities on, starting the first channel's intent throws because nothing
        // resolves it, and the screen must show the cannot-open text.
        val attivita = apri("S21")
        val canali = CatalogoTesti.array("canali_ufficiali.elenco")!!
        for (i in 0 until canali.length()) {
            val c = canali.getJSONObject(i)
            tocca(c.getString("ente") + ". " + t("preparazione.canali_ufficiali_vista.apri_sito"))
            val intento = shadowOf(attivita).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intento.action)
            assertEquals(c.getString("url"), intento.dataString)
        }
        assertEquals(0, presenti(t("preparazione.canali_ufficiali_vista.non_riesco")))
        shadowOf(contesto).checkActivities(true)              // nessuna app sa aprire il link
        tocca(canali.getJSONObject(0).getString("ente") + ". " + t("preparazione.canali_ufficiali_vista.apri_sito"))
        assertEquals(1, presenti(t("preparazione.canali_ufficiali_vista.non_riesco")))
    }

    // ── J29 S22 ──

    @Test
    fun j29_scosseQui_riepilogoAndamentoCasa() {
        // With home saved near the position, S22 summarises nearby shakes from ServiziFinti. It
        // shows the three-day count, the strongest shake, the trend at 6, 24 and 72 hours, depth,
        // rate against the baseline and shakes near home. The hsit button must open a page whose
        // link ends with the event id.
        ServiziFinti.avvia(); aLAquila()
        ArchivioLocale.apri(contesto)
        ArchivioLocale.salvaCasa(PosizioneUtente(42.361, 13.384, "L'Aquila", null, 0L))
        val attivita = apri("S22")
        // 14 giorni entro 15 km: 6 scosse (la cava esclusa), 3 nelle ultime 72 ore.
        aspetta(t("scosse_qui.quante_tante").replace("{giorni}", "3").replace("{n}", "3").replace("{raggio}", "15"))
        assertEquals(1, presenti(t("scosse_qui.la_piu_forte").substringBefore("{"), parte = true))
        assertEquals(1, presenti(t("scosse_qui.andamento_righe").replace("{sei}", "2").replace("{ventiquattro}", "2").replace("{settantadue}", "3")))
        assertEquals(1, presenti(t("scosse_qui.profondita_testo").replace("{km}", "9,1")))
        // Expected count for three days at the two-week rate: 6 × 3 / 14 = 1.29, printed with one
        // decimal in the Italian locale as "1,3".
        val attese = "%.1f".format(java.util.Locale.ITALY, 6 * 3 / 14.0)
        assertEquals(1, presenti(t("scosse_qui.base_sopra").replace("{ora}", t("scosse_qui.base_tante").replace("{n}", "3")).replace("{attese}", attese)))
        assertEquals(1, presenti(t("scosse_qui.casa_vicine").replace("{tot}", "6").replace("{vicine}", "1").replace("{km}", "3")))
        tocca(t("scosse_qui.hsit_tasto"))
        val intento = shadowOf(attivita).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intento.action)
        assertTrue(intento.dataString!!.endsWith("event_id=44500014"))
        // Clears the saved home so it does not stay in the archive.
        ArchivioLocale.dimenticaCasa()
    }

    @Test
    fun s22_nessunaScossa() {
        // At this position no shake lies within 15 km, so the screen shows the none text for three
        // days and no trend section.
        ServiziFinti.avvia(); aLAquila(41.0, 10.0)             // in mare: nessuna scossa entro 15 km
        apri("S22")
        aspetta(t("scosse_qui.nessuna").replace("{giorni}", "3").replace("{raggio}", "15"))
        assertEquals(0, presenti(t("scosse_qui.andamento_titolo")))
    }

    // ── J30 S23 ──

    @Test
    fun j30_meteo_prossimeOre() {
        // The lowest temperature is read as the first signed integer in the temperatures line.
        // Below 12 the cold notice must show once, above 12 it must be absent, and exactly 12 is
        // not checked. Rain and strong wind must be announced, and the not-read text must not
        // appear.
        ServiziFinti.avvia(); aLAquila()
        apri("S23")
        val prefisso = t("meteo_fuori.temperature").substringBefore("{")
        aspetta(prefisso, parte = true)
        val riga = Ospite.testiSulloSchermo(regola).first { it.startsWith(prefisso) }
        // The first match wins; for example, a line holding -3 and then 9 gives -3.
        val minima = Regex("-?\\d+").find(riga)!!.value.toInt()
        val freddo = presenti(t("meteo_fuori.freddo").substringBefore("{"), parte = true)
        if (minima < 12) assertEquals(1, freddo) else if (minima > 12) assertEquals(0, freddo)
        // Il temporale della controfigura sull'Aquilano: pioggia e vento forte nelle prossime ore.
        assertEquals(1, presenti(t("meteo_fuori.pioggia_si").substringBefore("{"), parte = true))
        assertEquals(1, presenti(t("meteo_fuori.vento_forte").substringBefore("{"), parte = true))
        assertFalse(presenti(t("meteo_fuori.non_letto")) > 0)
    }
}
