package com.sellalin.sismo.gestore

import androidx.test.core.app.ApplicationProvider
import com.sellalin.sismo.prova.Controfigura
import com.sellalin.sismo.prova.Ospite
import com.sellalin.sismo.prova.ServiziFinti
import com.sellalin.sismo.prova.aspetta
import com.sellalin.sismo.prova.aspettaChePassi
import com.sellalin.sismo.prova.testo
import com.sellalin.sismo.prova.tocca
import com.sellalin.sismo.prova.vede
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J40: i messaggi del gestore si scaricano all'apertura e con Aggiorna, si tengono e si mostrano dalla copia. */
@RunWith(RobolectricTestRunner::class)
class GestoreTest {

    @get:Rule
    val regola = Ospite.regola()

    @After
    fun dopo() = Controfigura.guasto("gestore", 0)

    @Test
    fun scaricatiTenutiEMostratiDallaCopiaSenzaServizio() {
        ServiziFinti.avvia()
        Ospite.saltaPrimoAvvio()
        val prima = Ospite.avvia("GESTORE")
        regola.aspetta("Nuova versione dei testi")
        assertTrue(regola.vede("Benvenuto"))
        // Il messaggio programmato per domani non e' ancora stato mandato.
        assertFalse(regola.vede("Programmato"))
        val copia = MemoriaGestore.ottieni(ApplicationProvider.getApplicationContext()).leggiCopia()!!
        assertEquals(listOf("g-002", "g-001", "g-003"), copia.messaggi.map { it.id })

        // Il servizio non risponde: Aggiorna dice perche' e la copia resta sullo schermo.
        Controfigura.guasto("gestore", 503)
        regola.tocca(testo("comunicazioni_gestore.rete.aggiorna"))
        regola.aspetta("guasto simulato", parziale = true)
        assertTrue(regola.vede("Nuova versione dei testi"))

        // Riaperta senza servizio, la schermata mostra la copia tenuta sul telefono.
        prima.pause().stop().destroy()
        Ospite.avvia("GESTORE")
        regola.aspetta("guasto simulato", parziale = true)
        assertTrue(regola.vede("Nuova versione dei testi"))
        assertTrue(regola.vede("Benvenuto"))

        // Il servizio torna: Aggiorna riscarica e l'errore sparisce.
        Controfigura.guasto("gestore", 0)
        regola.tocca(testo("comunicazioni_gestore.rete.aggiorna"))
        regola.aspettaChePassi("guasto simulato", parziale = true)
        assertTrue(regola.vede("Nuova versione dei testi"))
    }
}
