package org.evvabex.domain.adapter

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import net.optionfactory.hj.JsonDriver
import net.optionfactory.hj.jackson.JacksonJsonDriver

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.aspectj.EnableSpringConfigured

/**
 * Enables Jackson Support into Hibernate JSON bind & columns
 */
@EnableSpringConfigured
class HibernateJsonConfig() {

    /**
     * Sets the Hibernate JSON bind driver as Jackson.
     */
    @Bean
    fun jacksonDriver(): JsonDriver {
        // jacksonObjectMapper registers the Kotlin module, so Kotlin classes bind through their
        // constructors.
        return JacksonJsonDriver(jacksonObjectMapper())
    }
}
