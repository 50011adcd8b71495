/*
 * Lanes keyed by string; daChiave maps a key back, giving null when none matches.
 */
package com.sellalin.sismo.bacheca

enum class Corsia(val chiave: String) {

    STO_BENE("sto_bene"),

    CERCO("cerco"),

    AIUTO("aiuto"),
    ;

    companion object {

        fun daChiave(chiave: String?): Corsia? = values().firstOrNull { corsia -> corsia.chiave == chiave }
    }
}
