/*
 * Configures the example application by importing the library's Spring factory and contributing
 * one evolution module that defines the notes table.
 */
package example

import ext.spring.RyoDomainSpringFactory
import org.evvabex.domain.evolutions.Evolution
import org.evvabex.domain.evolutions.EvolutionModule
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Import

@SpringBootApplication
@Import(RyoDomainSpringFactory::class)
class ExampleApplication {

    /**
     * The notes table, applied by the library at start.
     */
    @Bean
    fun notesModule(): EvolutionModule = object : EvolutionModule {
        override fun get() = Evolution.create("example") { evo ->
            evo.add(1, "example") { cs ->
                cs.createTable("notes") { t ->
                    t.id()
                    t.col("title").varchar(200)
                    t.col("priority").integer()
                    // Passing true makes the column nullable, as the LiquibaseRunner test shows;
                    // details and tags hold JSON and map text of any length.
                    t.col("details", true).type("TEXT")
                    t.col("tags", true).type("TEXT")
                    t.timestamps()
                    t.version()
                }
            }
        }
    }
}
