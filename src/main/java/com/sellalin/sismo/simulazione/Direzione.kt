/*
 * Maps each of the four cardinal directions to a bearing in degrees and a text key;
 * MotoreSimulazione uses gradi to place the simulated epicentre.
 */
package com.sellalin.sismo.simulazione

/**
 * Da quale direzione arriva la scossa immaginata, rispetto a dove stai. I gradi sono un angolo
 * sull'orizzonte con il nord in alto e crescono in senso orario.
 */
enum class Direzione(val gradi: Double, val chiave: String) {
    NORD(0.0, "simulazione.direzione_nord"),
    EST(90.0, "simulazione.direzione_est"),
    SUD(180.0, "simulazione.direzione_sud"),
    OVEST(270.0, "simulazione.direzione_ovest"),
}
