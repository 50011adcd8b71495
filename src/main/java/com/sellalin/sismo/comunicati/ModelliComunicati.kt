package com.sellalin.sismo.comunicati

/** Scade quando la fonte indica davvero una scadenza e quell'istante è passato. */
fun ComunicatoUfficiale.scaduto(adessoMs: Long = System.currentTimeMillis()): Boolean =
    scadeMs != null && scadeMs <= adessoMs
