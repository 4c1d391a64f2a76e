package org.evvabex.commons.annotations

/**
 * Marks a type whose implementations the Kotlin all-open compiler plugin makes open, as JPA and
 * Spring proxies need.
 */
@Target(AnnotationTarget.CLASS)
annotation class KotlinAllOpen
