package com.sellalin.sismo.prova

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dati.StatoRete
import org.json.JSONArray
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL

/**
 * I comandi di prova della controfigura dei servizi (guasti simulati, iscrizioni tenute), la rete
 * del telefono finto e le attese sullo schermo, per i test che parlano con [ServiziFinti].
 */
object Controfigura {

    private val contesto: Context get() = ApplicationProvider.getApplicationContext()

    /** Il [servizio] della controfigura risponde [codice] finche' non si chiama con 0. */
    fun guasto(servizio: String, codice: Int) {
        chiama("/controllo/guasto", JSONObject().put("servizio", servizio).put("codice", codice))
    }

    /** Le iscrizioni che la controfigura tiene, per identificativo del dispositivo. */
    fun iscrizioni(): Map<String, JSONObject> {
        val elenco: JSONArray = chiama("/controllo/iscrizioni", null).getJSONArray("iscrizioni")
        return (0 until elenco.length()).map { elenco.getJSONObject(it) }.associateBy { it.getString("idDispositivo") }
    }

    private fun chiama(percorso: String, corpo: JSONObject?): JSONObject {
        val c = URL("http://127.0.0.1:${ServiziFinti.avvia()}$percorso").openConnection() as HttpURLConnection
        if (corpo != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.outputStream.use { it.write(corpo.toString().toByteArray()) }
        }
        check(c.responseCode == 200) { "controfigura: $percorso ha risposto ${c.responseCode}" }
        return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
    }

    /** Il telefono ha una rete verificata (internet raggiungibile), come la vede StatoRete. */
    fun reteVerificata() {
        val manager = contesto.getSystemService(ConnectivityManager::class.java)!!
        val capacita = ShadowNetworkCapabilities.newInstance()
        shadowOf(capacita).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capacita).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capacita)
        // Una vedetta lasciata da un test precedente guarda un altro telefono: la si rilascia.
        StatoRete.smetti(contesto)
    }
}

/** Il testo del catalogo per [percorso], nella lingua caricata dall'app. */
fun testo(percorso: String): String = CatalogoTesti.testo(percorso) ?: error("manca nel catalogo: $percorso")

/** Aspetta (fino a 20 s, il servizio risponde da un altro processo) che compaia un nodo con [testo]. */
fun ComposeTestRule.aspetta(testo: String, parziale: Boolean = false) = waitUntil(20_000) {
    onAllNodes(hasText(testo, substring = parziale), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
}

/** Aspetta che non ci sia piu' alcun nodo con [testo]. */
fun ComposeTestRule.aspettaChePassi(testo: String, parziale: Boolean = false) = waitUntil(20_000) {
    onAllNodes(hasText(testo, substring = parziale), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
}

/** Vero se sullo schermo c'e' un nodo con [testo]. */
fun ComposeTestRule.vede(testo: String, parziale: Boolean = false): Boolean =
    onAllNodes(hasText(testo, substring = parziale), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** Porta in vista e tocca il primo nodo con [testo]. */
fun ComposeTestRule.tocca(testo: String, parziale: Boolean = false): SemanticsNodeInteraction =
    onAllNodes(hasText(testo, substring = parziale)).onFirst().performScrollTo().performClick()

/** Fallisce, con i testi sullo schermo, se nessun nodo contiene [testo]. */
fun ComposeTestRule.verifica(testo: String) =
    assertTrue("manca «$testo» in ${Ospite.testiSulloSchermo(this)}", vede(testo, parziale = true))

/** Il tocco come lo fa l'accessibilita': la cornice puo' coprire il fondo della pagina. */
fun ComposeTestRule.premi(nodo: SemanticsNodeInteraction) {
    runCatching { nodo.performScrollTo() }
    nodo.performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}

/** Preme il nodo cliccabile con [testo]. */
fun ComposeTestRule.premi(testo: String) = premi(onNode(hasText(testo) and hasClickAction()))
