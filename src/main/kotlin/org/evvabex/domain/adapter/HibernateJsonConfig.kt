package org.evvabex.domain.adapter

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import net.optionfactory.hj.JsonDriver
import net.optionfactory.hj.jackson.JacksonJsonDriver

import org.springframework.boot.autoconfigure.orm.jpa.EntityManagerFactoryDependsOnPostProcessor
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.aspectj.EnableSpringConfigured
import org.springframework.context.annotation.aspectj.SpringConfiguredConfiguration

/**
 * Enables Jackson Support into Hibernate JSON bind & columns
 */
@Configuration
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

    /**
     * Builds the entity manager factory after the @Configurable aspect, so that JsonType finds the
     * Spring context that holds its driver.
     */
    @Bean
    fun entityManagerFactoryAfterConfigurerAspect(): EntityManagerFactoryDependsOnPostProcessor {
        return EntityManagerFactoryDependsOnPostProcessor(SpringConfiguredConfiguration.BEAN_CONFIGURER_ASPECT_BEAN_NAME)
    }
}
