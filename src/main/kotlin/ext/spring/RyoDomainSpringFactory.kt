/*
 * Runs the database migrations of every EvolutionModule bean against the DataSource when the
 * DomainState bean is created, then publishes a DomainBootstrapEvent. The adapter package is
 * component-scanned so its beans join this context.
 */
package ext.spring

import javax.sql.DataSource

import org.evvabex.domain.adapter.DomainState
import org.evvabex.domain.adapter.LiquibaseRunner
import org.evvabex.domain.events.DomainBootstrapEvent
import org.evvabex.domain.evolutions.EvolutionModule
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration

@Configuration
@ComponentScan("org.evvabex.domain.adapter")
class RyoDomainSpringFactory() {

    @Autowired
    lateinit var eventsPublisher: ApplicationEventPublisher;

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(RyoDomainSpringFactory::class.java)
    }

    @Bean
    internal fun bootstrap(dataSource: DataSource, config: List<EvolutionModule>): DomainState {
        logger.info("Exécution des migrations base de données.")

        // Modules are applied one by one in list order; an exception from any of them stops the
        // loop, so no event is published and no DomainState bean exists.
        config.forEach { LiquibaseRunner.apply(it.get(), dataSource) }

        logger.info("Migrations appliquées.")
        eventsPublisher.publishEvent(DomainBootstrapEvent())

        return DomainState()
    }
}
