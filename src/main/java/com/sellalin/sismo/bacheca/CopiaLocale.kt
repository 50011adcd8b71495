/*
 * Pairs a download time in milliseconds with the messages grouped by lane.
 */
package com.sellalin.sismo.bacheca

data class CopiaLocale(
    val scaricataMs: Long,
    val messaggiPerCorsia: Map<Corsia, List<MessaggioBacheca>>,
)
