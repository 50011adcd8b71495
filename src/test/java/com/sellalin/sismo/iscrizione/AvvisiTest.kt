/*
 * Drives the alert subscription screen end to end: subscribe, check both the screen and what the
 * fake service stored, unsubscribe, then open the alert settings. GeocoderFinto replaces the
 * platform geocoder. Order matters: the location and the push token are in place before the screen
 * opens, and permissions are granted only after the subscribe tap has asked for them.
 */
package com.sellalin.sismo.iscrizione

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sellalin.sismo.notifiche.AttivitaNotifiche
import com.sellalin.sismo.prova.Controfigura
import com.sellalin.sismo.prova.GeocoderFinto
import com.sellalin.sismo.prova.Ospite
import com.sellalin.sismo.prova.ServiziFinti
import com.sellalin.sismo.prova.aspetta
import com.sellalin.sismo.prova.testo
import com.sellalin.sismo.prova.tocca
import com.sellalin.sismo.prova.vede
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J38: iscriversi agli avvisi, vederne lo stato, cancellarsi, aprire le impostazioni degli avvisi. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderFinto::class])
class AvvisiTest {

    @get:Rule
    val regola = Ospite.regola()

    @Test
    fun iscriveConPosizioneArrotondataEGettonePoiCancella() {
        ServiziFinti.avvia()
        Ospite.saltaPrimoAvvio()
        // Five decimals make the rounding visible: 42.34567 is sent as 42.35 and 13.40432 as
        // 13.40.
        Ospite.mettiPosizione(42.34567, 13.40432, "L'Aquila", "Abruzzo")
        Ospite.consegnaGettone("gettone-j38")
        val attivita = Ospite.avvia("AVVISI").get()
        val contesto = ApplicationProvider.getApplicationContext<Application>()
        // Before any tap, the screen must show the never-subscribed state.
        assertTrue(regola.vede(testo("iscrizione.stato_mai_iscritto")))

        regola.tocca(testo("iscrizione.tasto_iscrivi"))
        // The subscribe tap requests permissions, and granting them here lets the subscription go
        // on.
        Ospite.concediPermessiRichiesti(attivita)
        regola.aspetta(testo("iscrizione.fatto_iscritto"))
        // Sullo schermo lo stato e la posizione mandata, arrotondata a due decimali.
        assertTrue(regola.vede(testo("iscrizione.stato_registrato").substringBefore("{"), parziale = true))
        // The coordinates appear on screen with a decimal comma and two decimals.
        assertTrue(regola.vede("42,35, 13,40", parziale = true))
        // Il servizio ha ricevuto il punto arrotondato e il gettone del telefono.
        val id = MemoriaIscrizione.idDispositivo(contesto)
        // getValue throws if the fake holds no record for this device id, so a missing
        // registration fails here.
        val tenuta = Controfigura.iscrizioni().getValue(id)
        // The 1e-9 tolerance allows for floating-point error while still telling 42.35 apart from
        // the unrounded value.
        assertEquals(42.35, tenuta.getDouble("lat"), 1e-9)
        assertEquals(13.40, tenuta.getDouble("lon"), 1e-9)
        assertEquals("gettone-j38", tenuta.getString("gettoneInvio"))

        regola.tocca(testo("iscrizione.tasto_disiscrivi"))
        regola.aspetta(testo("iscrizione.fatto_cancellato"))
        assertTrue(regola.vede(testo("iscrizione.stato_cancellato").substringBefore("{"), parziale = true))
        assertFalse(id in Controfigura.iscrizioni())
        // The cancellation is checked on both sides: gone from the fake service and CANCELLATO in
        // local memory.
        assertEquals(StatoIscrizione.CANCELLATO, MemoriaIscrizione.stato(contesto))

        regola.tocca(testo("iscrizione.tasto_impostazioni_avvisi"))
        // Robolectric records started activities, so the settings button is checked by the class
        // name it launched.
        val aperta = shadowOf(contesto).nextStartedActivity
        assertEquals(AttivitaNotifiche::class.java.name, aperta.component?.className)
    }
}
