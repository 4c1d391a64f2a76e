/*
 * Tests the evolution DSL against PostgreSQL. One change set creates two tables, a view and seed
 * rows, and a second alters a table. The result is read back from information_schema, pg_indexes
 * and pg_constraint. A second apply must add no changelog rows, and invalid input must raise
 * Error. Connection settings come from DB_URL, DB_USER and DB_PASSWORD, with local fallbacks.
 */
package org.evvabex.domain.adapter

import java.sql.Connection
import java.sql.DriverManager

import org.evvabex.domain.evolutions.Evolution
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * Applies evolutions to PostgreSQL in a schema of its own, made anew for each test, and reads the
 * result back from the catalogue.
 */
class LiquibaseRunnerTest {

    /**
     * Opened in openSchema and closed in dropSchema; LiquibaseRunner.apply and every helper query
     * use it.
     */
    private lateinit var connection: Connection

    @BeforeEach
    fun openSchema() {
        connection = DriverManager.getConnection(
            System.getenv("DB_URL") ?: "jdbc:postgresql://localhost:5432/test",
            System.getenv("DB_USER") ?: "postgres",
            System.getenv("DB_PASSWORD") ?: ""
        )
        // Dropping first clears a schema left by an interrupted run, which would otherwise make
        // CREATE SCHEMA fail.
        execute("DROP SCHEMA IF EXISTS evolution_test CASCADE")
        execute("CREATE SCHEMA evolution_test")
        // Unqualified names, including the tables the runner creates and databasechangelog, now
        // resolve in evolution_test on this connection.
        execute("SET search_path TO evolution_test")
    }

    @AfterEach
    fun dropSchema() {
        execute("DROP SCHEMA IF EXISTS evolution_test CASCADE")
        connection.close()
    }

    @Test
    fun `creates and alters tables with their columns, keys and indexes`() {
        val evolution = Evolution.create("shop") { evo ->
            evo.add(1, "dev") { cs ->
                cs.createTable("customers") { t ->
                    t.id()
                    t.col("email").varchar(120).unique()
                    // No default is given, yet the expected output shows NOT NULL with default 0.
                    t.col("score").integer()
                    t.col("active").bool().defaultValue(true)
                    // A text default is stored quoted, as 'new'::character varying, whereas now()
                    // at the next line stays a function call.
                    t.col("status").varchar(20).defaultValue("new")
                    t.col("joined_at").timestamp().defaultValue("now()")
                    // true makes the column nullable; change set 2 later makes city NOT NULL.
                    t.col("city", true).varchar(50).indx()
                    // With no type given, the column becomes character varying.
                    t.col("first_name", true)
                    t.col("last_name", true)
                    t.col("nickname", true)
                    t.col("obsolete", true)
                    // Without true the column is NOT NULL until change set 2 relaxes it, so the
                    // seed row below must supply note.
                    t.col("note")
                    t.unique("first_name", "last_name")
                }
                cs.createTable("orders") { t ->
                    t.id(true)
                    // Referencing customers(id) gives a constraint named
                    // fk_orders_customer_id_customers_id, with ON UPDATE RESTRICT and ON DELETE
                    // CASCADE.
                    t.col("customer_id").varchar().fk("customers").onDeleteCascade()
                    t.sql("CREATE VIEW order_ids AS SELECT id FROM orders")
                    // The customer row must come before the orders because of the foreign key. It
                    // needs a city because change set 2 sets city NOT NULL, which PostgreSQL
                    // refuses while a null remains.
                    t.sql("INSERT INTO customers (id, email, city, note) VALUES ('c1', 'ann@example.com', 'Oslo', 'vip')")
                    t.sql("INSERT INTO orders (customer_id) VALUES ('c1')")
                    t.sql("INSERT INTO orders (customer_id) VALUES ('c1')")
                }
            }
            evo.add(2, "dev") { cs ->
                cs.alterTable("customers") { t ->
                    t.dropColumn("obsolete")
                    t.renameColumn("nickname", "alias")
                    t.setNotNull("city", true)
                    t.setNotNull("note", false)
                    t.col("phone", true).varchar(30)
                }
            }
        }

        LiquibaseRunner.apply(evolution, connection)

        assertEquals(
            listOf(
                "active boolean NO true",
                "alias character varying YES null",
                "city character varying NO null",
                "email character varying NO null",
                "first_name character varying YES null",
                "id character varying NO null",
                "joined_at timestamp without time zone NO now()",
                "last_name character varying YES null",
                "note character varying YES null",
                "phone character varying YES null",
                "score integer NO 0",
                "status character varying NO 'new'::character varying"
            ),
            query(
                "SELECT column_name || ' ' || data_type || ' ' || is_nullable || ' ' || coalesce(column_default, 'null') " +
                    "FROM information_schema.columns WHERE table_schema = 'evolution_test' AND table_name = 'customers' ORDER BY 1"
            )
        )
        // unique() on email leaves two unique indexes: customers_email_key and
        // idx_u_customers_email.
        assertEquals(
            listOf(
                "customers_email_key CREATE UNIQUE INDEX customers_email_key ON evolution_test.customers USING btree (email)",
                "customers_pkey CREATE UNIQUE INDEX customers_pkey ON evolution_test.customers USING btree (id)",
                "idx_customers_city CREATE INDEX idx_customers_city ON evolution_test.customers USING btree (city)",
                "idx_u_customers_email CREATE UNIQUE INDEX idx_u_customers_email ON evolution_test.customers USING btree (email)",
                "idx_u_customers_first_name_last_name CREATE UNIQUE INDEX idx_u_customers_first_name_last_name " +
                    "ON evolution_test.customers USING btree (first_name, last_name)"
            ),
            query("SELECT indexname || ' ' || indexdef FROM pg_indexes WHERE schemaname = 'evolution_test' AND tablename = 'customers' ORDER BY 1")
        )
        assertEquals(
            listOf("fk_orders_customer_id_customers_id FOREIGN KEY (customer_id) REFERENCES customers(id) ON UPDATE RESTRICT ON DELETE CASCADE"),
            query("SELECT conname || ' ' || pg_get_constraintdef(oid) FROM pg_constraint WHERE contype = 'f' AND connamespace = 'evolution_test'::regnamespace")
        )
        // The view exposes the generated key as bigint.
        assertEquals(listOf("id bigint"), query("SELECT column_name || ' ' || data_type FROM information_schema.columns WHERE table_name = 'order_ids'"))
        assertEquals(listOf("c1", "c1"), query("SELECT customer_id FROM orders"))

        val applied = "SELECT count(*) FROM databasechangelog"
        // There is one changelog row per change set; applying the same evolution again adds none.
        assertEquals(listOf("2"), query(applied))
        LiquibaseRunner.apply(evolution, connection)
        assertEquals(listOf("2"), query(applied))
    }

    @Test
    fun `refuses an evolution without change sets and columns with invalid names`() {
        val empty = Evolution.create("empty") { }
        // An evolution with no change sets fails with the message NO_MIGRATIONS_FOUND.
        assertEquals("NO_MIGRATIONS_FOUND", assertThrows(Error::class.java) { LiquibaseRunner.apply(empty, connection) }.message)

        // Names with spaces, dashes, punctuation or a colon are refused by Evolution.create
        // itself, before any database access.
        for (name in listOf("first name", "first-name", "name!", "name:varchar")) {
            assertThrows(Error::class.java) {
                Evolution.create("invalid") { evo -> evo.add(1, "dev") { cs -> cs.createTable("t") { t -> t.col(name) } } }
            }
        }
    }

    private fun execute(sql: String) {
        connection.createStatement().use { it.execute(sql) }
    }

    /**
     * Returns the first column of each row as text, in result order.
     */
    private fun query(sql: String): List<String> {
        connection.createStatement().use { statement ->
            statement.executeQuery(sql).use { rows ->
                val values = mutableListOf<String>()
                while (rows.next()) values.add(rows.getString(1))
                return values
            }
        }
    }
}
