/*
 * Runs MainActivity under Robolectric according to system properties: it sets up the fake
 * services, the network, first-run state, permissions and position, then launches the activity and
 * replays a pipe-separated list of steps. After launch and after each step it prints the texts on
 * screen, and at the end it saves a screenshot. All setup runs before Ospite.avvia, so the
 * activity starts with it already in place. The rule comes from Ospite.regola, so queued effects
 * run on the main thread during every wait. The local mostra can replace the followed activity
 * after a recreation.
 */
package com.sellalin.sismo.prova

import android.Manifest
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Il comando di avvio (vedi README): fa girare MainActivity sotto Robolectric dal terminale,
 * come la userebbe una persona. Non fa parte dei test normali (pom.xml lo esclude).
 *
 *   -Drotta=S2                         rotta di partenza (extra "rotta" dell'intento)
 *   -Dposizione=42.35,13.40            posizione del dispositivo
 *   -Dluogo="L'Aquila" -Dregione=Abruzzo  cio' che risponde la geocodifica
 *   -Dpassi="tocca:Testo|scrivi:Etichetta=testo|scorri|indietro|push:FILE.json|gettone:abc|attendi:2000"
 *   -Dservizi=finti                    avvia la controfigura dei servizi (stubs/server.py)
 *   -Dprimoavvio=fatto                 come un telefono dove l'app e' gia' stata aperta
 *   -Dfoto=target/schermo.png          dove salvare la fotografia finale dello schermo
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GeocoderFinto::class], qualifiers = "w411dp-h891dp")
class AvvioApp {

    @get:Rule
    val regola = Ospite.regola()

    @Test
    fun avvia() {
        // Also sets the sismo.* properties, so it must run before the activity reads them.
        if (System.getProperty("servizi") == "finti") ServiziFinti.avvia()
        // The network is marked as reachable and validated whether or not the fake services run.
        Controfigura.reteVerificata()
        if (System.getProperty("primoavvio") == "fatto") {
            // Gia' aperta una volta: lette le spiegazioni e toccato "Consenti".
            Ospite.saltaPrimoAvvio()
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS,
            )
        }
        // The value is split on commas and destructured into two parts: "42.35,13.40" gives 42.35
        // and 13.40, and any further parts are ignored. A value without a comma throws at the
        // destructuring.
        System.getProperty("posizione")?.split(",")?.let { (lat, lon) ->
            Ospite.mettiPosizione(lat.trim().toDouble(), lon.trim().toDouble(),
                System.getProperty("luogo"), System.getProperty("regione"))
        }
        // Declared var because mostra switches to the resumed activity after a recreation.
        var attivita: ComponentActivity = Ospite.avvia(System.getProperty("rotta")).get()
        fun mostra(titolo: String) {
            aspetta(300)
            // Dopo una ricreazione (per esempio il tasto IT/EN) si segue l'attivita' ripresa.
            ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .filterIsInstance<ComponentActivity>().firstOrNull()?.let { attivita = it }
            // Grants only a permission request it has not answered yet, then waits again so the
            // result can take effect before the screen is read.
            Ospite.concediPermessiRichiesti(attivita)
            aspetta(300)
            println("== $titolo")
            // The fold prints each line unless it equals the one before it, so ["A","A","B"]
            // prints A and B once each.
            if (attivita.isFinishing) println("(l'attivita' si e' chiusa)")
            else Ospite.testiSulloSchermo(regola).fold("") { prima, riga ->
                if (riga != prima) println("   $riga"); riga
            }
        }
        mostra("avvio")
        // A missing property yields no steps, and blank entries are dropped: "tocca:OK| |scorri"
        // becomes two steps.
        val passi = System.getProperty("passi").orEmpty().split("|").map { it.trim() }.filter { it.isNotEmpty() }
        for (passo in passi) {
            // The split happens only at the first colon, so the value may contain colons. A step
            // without a colon, such as "scorri", gets "" as its value.
            val (verbo, valore) = passo.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            // For tocca, clickable matches come first, with any matching node as the fallback, and
            // a failed scroll is ignored. For scrivi, a value without "=" fails at the
            // destructuring. For push, the value is read as a file when one exists, otherwise it
            // is sent as it is. For attendi, a non-numeric value throws.
            when (verbo) {
                "tocca" -> (hasText(valore) or hasContentDescription(valore)).let { nodo ->
                    regola.onAllNodes(nodo and hasClickAction()).takeIf { it.fetchSemanticsNodes().isNotEmpty() }
                        ?: regola.onAllNodes(nodo)
                }.onFirst().apply { runCatching { performScrollTo() } }.performClick()
                "scrivi" -> valore.split("=", limit = 2).let { (etichetta, testo) ->
                    regola.onAllNodes(hasSetTextAction() and
                        (hasContentDescription(etichetta, substring = true) or hasText(etichetta, substring = true)))
                        .onFirst().performTextInput(testo)
                }
                "scorri" -> regola.onAllNodes(hasScrollAction()).onFirst().performTouchInput { repeat(12) { swipeUp() } }
                "indietro" -> attivita.onBackPressedDispatcher.onBackPressed()
                "push" -> Ospite.consegnaPush(File(valore).takeIf { it.isFile }?.readText() ?: valore)
                "gettone" -> Ospite.consegnaGettone(valore)
                "attendi" -> aspetta(valore.toLong())
                else -> error("passo sconosciuto: $passo")
            }
            // Prints the screen again, titled with the raw step text.
            mostra(passo)
        }
        val foto = File(System.getProperty("foto") ?: "target/schermo.png")
        // No screenshot is taken once the activity has finished.
        if (!attivita.isFinishing) {
            Ospite.fotografa(attivita, foto)
            println("== foto: ${foto.absolutePath}")
        }
        // Does nothing when the services were never started.
        ServiziFinti.ferma()
    }

    /** Lascia correre il tempo (e il lavoro in sottofondo) per [ms] millisecondi. */
    private fun aspetta(ms: Long) {
        val fine = System.currentTimeMillis() + ms
        // Wall-clock loop: each round advances the main looper by 50 ms, waits for Compose to go
        // idle (which runs the queued effects), then sleeps so background threads can progress.
        while (System.currentTimeMillis() < fine) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
            regola.waitForIdle()
            Thread.sleep(20)
        }
    }
}
