/*
 * Checks start-up order against a running context. The listener queries information_schema each
 * time a DomainBootstrapEvent arrives. One recorded snapshot that already lists both tables
 * therefore shows that every module ran before the event, and that the event fired only once.
 * Cleanup drops the probe table and its changelog row so that a later start applies the module
 * again.
 */
package ext.spring

import javax.sql.DataSource

import com.zaxxer.hikari.HikariDataSource
import example.ExampleApplication
import org.evvabex.domain.adapter.DomainState
import org.evvabex.domain.events.DomainBootstrapEvent
import org.evvabex.domain.evolutions.Evolution
import org.evvabex.domain.evolutions.EvolutionModule
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationListener
import org.springframework.context.PayloadApplicationEvent
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.jdbc.core.JdbcTemplate

/**
 * Starts the example application with a second evolution module and a listener that records, at
 * each DomainBootstrapEvent, which of the two modules' tables exist.
 */
@SpringBootTest(classes = [ExampleApplication::class, RyoDomainSpringFactoryTest.StartProbe::class])
class RyoDomainSpringFactoryTest {

    @Configuration
    class StartProbe {
        /**
         * Filled by the listener during context start, and read by the test after this same bean
         * is injected.
         */
        val tablesAtBootstrap = mutableListOf<List<String>>()

        @Bean
        fun probeModule(): EvolutionModule = object : EvolutionModule {
            override fun get() = Evolution.create("start_probe") { evo ->
                evo.add(1, "test") { cs -> cs.createTable("start_probe") { t -> t.id() } }
            }
        }

        @Bean
        fun bootstrapListener(dataSource: DataSource) = object : ApplicationListener<PayloadApplicationEvent<DomainBootstrapEvent>> {
            override fun onApplicationEvent(event: PayloadApplicationEvent<DomainBootstrapEvent>) {
                // ORDER BY 1 fixes the row order, so the snapshot compares equal to ['notes',
                // 'start_probe'].
                tablesAtBootstrap.add(JdbcTemplate(dataSource).queryForList(
                    "SELECT table_name FROM information_schema.tables WHERE table_name IN ('notes', 'start_probe') ORDER BY 1",
                    String::class.java
                ))
            }
        }
    }

    @Autowired
    lateinit var context: ApplicationContext

    @Autowired
    lateinit var probe: StartProbe

    @Autowired
    lateinit var dataSource: DataSource

    @AfterEach
    fun dropProbe() {
        val jdbc = JdbcTemplate(dataSource)
        jdbc.execute("DROP TABLE IF EXISTS start_probe")
        // The id 'start_probe:1' combines the probe module's name and its change number.
        jdbc.update("DELETE FROM databasechangelog WHERE id = ?", "start_probe:1")
    }

    @Test
    fun `applies every evolution module at start, then publishes DomainBootstrapEvent once`() {
        assertEquals(listOf(listOf("notes", "start_probe")), probe.tablesAtBootstrap)
        assertNotNull(context.getBean(DomainState::class.java))
        // No connection is left checked out of the Hikari pool after start.
        assertEquals(0, (dataSource as HikariDataSource).hikariPoolMXBean.activeConnections)
    }
}
