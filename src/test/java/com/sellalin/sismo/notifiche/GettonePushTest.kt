/*
 * Checks that a new push token is saved and, for a device already registered at a known location,
 * sent on to the subscription service. The setup comes first: fake services, the location
 * permission, a position and a registered state. The resend runs on its own thread, so the test
 * polls Riallineamento.gettoneInSospeso until it becomes false. A raw HTTP call then shows that
 * the fake service knows the device.
 */
package com.sellalin.sismo.notifiche

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sellalin.sismo.iscrizione.MemoriaIscrizione
import com.sellalin.sismo.iscrizione.Riallineamento
import com.sellalin.sismo.prova.GeocoderFinto
import com.sellalin.sismo.prova.Ospite
import com.sellalin.sismo.prova.ServiziFinti
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL

/** J35: un gettone nuovo si salva e, da iscritti con una posizione nota, torna al servizio. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderFinto::class])
class GettonePushTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun gettoneNuovoSalvatoERimandatoAlServizio() {
        // avvia returns the port the fake services listen on, which the raw request below needs.
        val porta = ServiziFinti.avvia()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Ospite.mettiPosizione(42.35, 13.40)
        MemoriaIscrizione.segnaRegistrato(app, 42.35, 13.40, System.currentTimeMillis())

        Ospite.consegnaGettone("gettone-di-prova-35")

        // The token is stored locally as soon as it is delivered, before any resend.
        assertEquals("gettone-di-prova-35", ServizioMessaggiPush.gettone(app))
        // Il riallineamento gira su un suo thread: finisce quando il gettone risulta mandato.
        val limite = System.currentTimeMillis() + 15_000
        while (Riallineamento.gettoneInSospeso(app) && System.currentTimeMillis() < limite) Thread.sleep(50)
        assertEquals(false, Riallineamento.gettoneInSospeso(app))

        // La controfigura conosce ora il dispositivo: un segreto sbagliato viene rifiutato (403).
        val conn = URL("http://127.0.0.1:$porta/iscrizioni/cancella").openConnection() as HttpURLConnection
        // doOutput must be set before writing, and reading responseCode sends the body and waits
        // for the answer.
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use {
            it.write(JSONObject().put("idDispositivo", MemoriaIscrizione.idDispositivo(app))
                .put("segreto", "sbagliato").toString().toByteArray())
        }
        assertEquals(403, conn.responseCode)
    }
}
