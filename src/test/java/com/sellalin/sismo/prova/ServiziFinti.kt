package com.sellalin.sismo.prova

import java.io.File

/**
 * Avvia la controfigura dei servizi (stubs/server.py) su una porta libera di 127.0.0.1 e vi
 * punta le impostazioni dell'app (proprieta' di sistema sismo.*); [ferma] la spegne.
 */
object ServiziFinti {

    private var processo: Process? = null
    var porta: Int = 0
        private set

    /** Indirizzo di ciascun servizio, per nome di proprieta'. */
    private val percorsi = mapOf(
        "sismo.ingv" to "/ingv/fdsnws/event/1/query",
        "sismo.meteo" to "/meteo/weatherapi/locationforecast/2.0/compact",
        "sismo.bacheca" to "/bacheca",
        "sismo.comunicati" to "/comunicati",
        "sismo.gestore" to "/gestore",
        "sismo.iscrizioni" to "/iscrizioni",
        "sismo.scuotimento" to "/scuotimento",
    )

    @Synchronized
    fun avvia(): Int {
        processo?.let { if (it.isAlive) return porta }
        val radice = generateSequence(File("").absoluteFile) { it.parentFile }
            .first { File(it, "stubs/server.py").isFile }
        val p = ProcessBuilder("python3", "stubs/server.py", "--port", "0")
            .directory(radice).redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val prima = p.inputStream.bufferedReader().readLine() ?: error("la controfigura non e' partita")
        porta = prima.removePrefix("PORT").trim().toInt()
        processo = p
        for ((proprieta, percorso) in percorsi) System.setProperty(proprieta, "http://127.0.0.1:$porta$percorso")
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        return porta
    }

    @Synchronized
    fun ferma() {
        processo?.destroy()
        processo = null
    }
}
