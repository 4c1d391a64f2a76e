/*
 * Turns an Evolution's change sets into an in-memory Liquibase changelog and applies it to a JDBC
 * database. Each change set becomes a Liquibase ChangeSet, and its table definitions are expanded
 * into Change objects. For each table, the changes are gathered into four buckets and emitted in a
 * fixed order: table creation, column changes, indexes and foreign keys, then raw SQL. This order
 * lets later steps rely on the tables and columns made by earlier ones. The update runs either on
 * a connection the caller supplies or on one borrowed from a DataSource.
 */
package org.evvabex.domain.adapter

import java.sql.Connection
import javax.sql.DataSource

import liquibase.Liquibase
import liquibase.change.AddColumnConfig
import liquibase.change.Change
import liquibase.change.ColumnConfig
import liquibase.change.ConstraintsConfig
import liquibase.change.core.AddColumnChange
import liquibase.change.core.AddForeignKeyConstraintChange
import liquibase.change.core.AddNotNullConstraintChange
import liquibase.change.core.CreateIndexChange
import liquibase.change.core.CreateTableChange
import liquibase.change.core.DropColumnChange
import liquibase.change.core.DropNotNullConstraintChange
import liquibase.change.core.RawSQLChange
import liquibase.change.core.RenameColumnChange
import liquibase.changelog.ChangeSet
import liquibase.changelog.DatabaseChangeLog
import liquibase.database.DatabaseFactory
import liquibase.database.jvm.JdbcConnection
import liquibase.resource.ClassLoaderResourceAccessor
import liquibase.statement.DatabaseFunction
import liquibase.structure.core.Column

import org.evvabex.domain.evolutions.Evolution

object LiquibaseRunner {
    /**
     * Runs on the caller's connection without closing it here, unlike the DataSource overload.
     */
    fun apply(evolution: Evolution, connection: Connection) {
        run(evolution, connection)
    }

    fun apply(evolution: Evolution, ds: DataSource) {
        // use closes the borrowed connection after the update, including when the update throws.
        ds.connection.use { run(evolution, it) }
    }

    /**
     * Builds an empty changelog, fills it with one ChangeSet per evolution change set, then runs
     * the update.
     */
    private fun run(evolution: Evolution, connection: Connection) {
        val dbConnection = JdbcConnection(connection)
        val database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(dbConnection)
        val dbCL = DatabaseChangeLog()
        val lq = Liquibase(dbCL, ClassLoaderResourceAccessor(), database)
        evolution.changeSets.forEach {
            addChangeSet(dbCL, it)
        }
        // The check comes after the loop, so an empty evolution adds nothing and then fails. It
        // throws an Error, not an Exception, so handlers that catch Exception do not stop it.
        if (evolution.changeSets.isEmpty())
            throw Error("NO_MIGRATIONS_FOUND")
        database.connection = dbConnection
        // An empty contexts string applies no context filter of its own; only the per-set context
        // and DBMS lists restrict what runs.
        lq.update("")
    }

    private fun addChangeSet(dbCL: DatabaseChangeLog, cs: Evolution.ChangeSet) {
        // The id joins module and timestamp, e.g. module "core" and timestamp "7" give "core:7".
        // The later arguments turn off always-run and run-on-change, leave the file path empty,
        // pass the context and DBMS filters through, and run each set in a transaction.
        val changeSet = ChangeSet(
            cs.module + ":" + cs.timestamp,
            cs.author,
            false,
            false,
            "",
            cs.contextList,
            cs.dbmsList,
            true,
            dbCL
        )
        val destination = mutableListOf<Change>()
        for (change in cs.changes) {
            when (change) {
                is Evolution.CreateTable -> {
                    destination.addAll(createChanges(change))
                }

                is Evolution.AlterTable -> destination.addAll(createChanges(change))
                else -> TODO()
            }

        }
        destination.forEach { changeSet.addChange(it) }
        dbCL.addChangeSet(changeSet)
    }

    private fun createChanges(def: Evolution.CreateTable): List<Change> {
        // Passing a fresh CreateTableChange puts the shared builder in create mode, where columns
        // go into that change instead of separate AddColumnChange entries.
        return createChanges(def, CreateTableChange())
    }

    private fun createChanges(def: Evolution.AlterTable): List<Change> {
        // The upcast selects the general overload in alter mode; without it, overload resolution
        // would pick this same function and recurse.
        return createChanges(def as Evolution.TableChange)
    }

    /**
     * Builds every change for one table into the bucketed holder and returns them in bucket order.
     * createTableChange being null means the table already exists.
     */
    private fun createChanges(def: Evolution.TableChange, createTableChange: CreateTableChange? = null): List<Change> {
        val table = def.table
        val changes = ChangesHolder()
        if (createTableChange != null) {
            createTableChange.tableName = table
            changes.tables.add(createTableChange)
        }
        // Drops, renames and NOT NULL toggles exist only for AlterTable. They enter the columns
        // bucket in that order, ahead of any columns added below.
        if (def is Evolution.AlterTable) {
            for (column in def.dropColumns) {
                val change = DropColumnChange()
                change.tableName = table
                change.columnName = column
                changes.columns.add(change)
            }
            for (column in def.renameColumns) {
                val change = RenameColumnChange()
                change.tableName = table
                change.newColumnName = column.second
                change.oldColumnName = column.first
                changes.columns.add(change)
            }
            for (column in def.notNullConstraints) {
                // The boolean in each pair picks the direction: true adds NOT NULL, false drops
                // it.
                if (column.second) {
                    val change = AddNotNullConstraintChange()
                    change.tableName = table
                    change.columnName = column.first
                    changes.columns.add(change)
                } else {
                    val change = DropNotNullConstraintChange()
                    change.tableName = table
                    change.columnName = column.first
                    changes.columns.add(change)
                }
            }
        }
        for (columnAttr in def.columns) {
            val columnName = columnAttr.name
            // Primary key columns are forced non-nullable and bypass createColumnChange, so they
            // get no default, unique or extra index handling.
            if (columnAttr.primaryKey) {
                val col = ColumnConfig.fromName(columnName).setAutoIncrement(columnAttr.autoIncrement)
                col.setType(columnAttr.type)
                col.setConstraints(ConstraintsConfig().setPrimaryKey(true).setNullable(false))
                col.setRemarks("PRIMARY_KEY")
                if (createTableChange != null) {
                    createTableChange.addColumn(col)
                } else {
                    val change = AddColumnChange()
                    change.tableName = table
                    change.addColumn(AddColumnConfig(Column(col)))
                    changes.columns.add(change)
                }
            } else {
                // The foreign key constraint goes to the indices bucket, so it is created after
                // every column of the table exists.
                if (columnAttr.foreignKey !== null) {
                    createColumnChange(changes, table, columnName, columnAttr, createTableChange, "FOREIGN_KEY_COLUMN")
                    changes.indices.add(createForeignKeyChange(table, columnName, columnAttr.foreignKey!!))
                } else {
                    createColumnChange(changes, table, columnName, columnAttr, createTableChange)
                }
            }
        }
        for (u in def.uniqueConstraints) {
            // Each entry is a comma-separated column list, e.g. "a,b" on table t yields one unique
            // index idx_u_t_a_b over (a, b).
            changes.indices.add(createUniqueIndexChange(table, u.split(",")))
        }
        changes.raw.addAll(def.rawSql.map {
            RawSQLChange(it)
                .apply {
                    // Each raw statement runs whole instead of being split on semicolons, so
                    // bodies containing ; stay intact.
                    setSplitStatements(false)
                }
        })
        return changes.compute()
    }

    private fun createColumnChange(
        changes: ChangesHolder,
        table: String,
        columnName: String,
        col: Evolution.Column,
        createTableChange: CreateTableChange? = null,
        remarks: String? = null
    ) {
        val column = createColumnChange(columnName, col)
        // In create mode the column joins the table definition. Otherwise it becomes its own
        // AddColumnChange, with constraints, defaults and auto-increment copied onto the
        // AddColumnConfig.
        if (createTableChange != null) {
            createTableChange.addColumn(column)
        } else {
            val change = AddColumnChange().apply {
                tableName = table
                addColumn(
                    AddColumnConfig(Column(column)).apply {
                        setConstraints(column.constraints)
                        setDefaultValue(column.defaultValue)
                        setDefaultValueDate(column.defaultValueDate)
                        setDefaultValueBoolean(column.defaultValueBoolean)
                        setDefaultValueComputed(column.defaultValueComputed)
                        setDefaultValueNumeric(column.defaultValueNumeric)
                        setAutoIncrement(column.isAutoIncrement())
                    }
                )
            }
            changes.columns.add(change)
        }
        if (col.unique) {
            changes.indices.add(createUniqueIndexChange(table, listOf(columnName)))
        }
        when {
            // A type containing "geometry" in any case gets a GIST index even when indexed is
            // false; at most one of these two indexes is added.
            col.type.contains("geometry", ignoreCase = true) ->
                changes.indices.add(createIndexChange(table, columnName, "GIST"))

            col.indexed ->
                changes.indices.add(createIndexChange(table, columnName))
        }
        // Sets remarks on the ColumnConfig itself; in create mode this is the same object already
        // held by the table change.
        column.setRemarks(remarks)
    }

    private fun createColumnChange(name: String, col: Evolution.Column): ColumnConfig {
        val c = ColumnConfig.fromName(name)
        c.setType(col.type)
        c.setConstraints(ConstraintsConfig().apply {
            setNullable(col.nullable)
            setUnique(col.unique)
        })
        c.setAutoIncrement(col.autoIncrement)
        // Numbers and booleans become typed defaults. A string containing "(" becomes a computed
        // database function, e.g. "now()", while "abc" stays a literal.
        col.defaultValue?.let {
            when (it) {
                is Number -> c.setDefaultValueNumeric(it)
                is Boolean -> c.setDefaultValueBoolean(it)
                is String -> when {
                    it.contains("(") -> c.setDefaultValueComputed(DatabaseFunction(it.trim()))

                    else -> c.setDefaultValue(it)
                }

                else -> TODO("")
            }
        }
        return c
    }

    /**
     * With no method, a CreateIndexChange is built. With a method, raw SQL is emitted instead,
     * e.g. t, geom, GIST gives CREATE INDEX idx_t_geom ON t USING GIST (geom). Both paths use the
     * name idx_table_column.
     */
    private fun createIndexChange(table: String, column: String, method: String? = null): Change {
        return when (method) {
            null -> CreateIndexChange().apply {
                indexName = "idx_${table}_$column"
                tableName = table
                addColumn(AddColumnConfig(Column.fromName(column)))
            }
            else ->
                RawSQLChange("CREATE INDEX idx_${table}_$column ON $table USING $method ($column)")
        }
    }

    private fun createForeignKeyChange(
        baseTable: String, baseColumn: String, target: Evolution.ForeignKey
    ): AddForeignKeyConstraintChange {
        val change = AddForeignKeyConstraintChange()
        change.baseTableName = baseTable
        change.baseColumnNames = baseColumn
        // The constraint name encodes both ends, e.g. orders.user_id referencing users.id gives
        // fk_orders_user_id_users_id.
        change.constraintName = "fk_${baseTable}_${baseColumn}_${target.table}_${target.column}"
        change.referencedTableName = target.table
        change.referencedColumnNames = target.column
        change.onDelete = target.onDelete
        change.onUpdate = target.onUpdate
        return change
    }

    private fun createUniqueIndexChange(table: String, columns: Collection<String>): Change {
        return CreateIndexChange().apply {
            isUnique = true
            indexName = "idx_u_${table}_" + columns.joinToString("_")
            tableName = table
            columns.forEach {
                addColumn(AddColumnConfig(Column.fromName(it)))
            }
        }
    }

    /**
     * Fixes the emission order regardless of the order in which the changes were built.
     */
    private class ChangesHolder {
        val tables: MutableList<Change> = mutableListOf()
        val columns: MutableList<Change> = mutableListOf()
        val indices: MutableList<Change> = mutableListOf()
        val raw: MutableList<Change> = mutableListOf()

        fun compute(): List<Change> {
            // Concatenation yields a new list ordered tables, columns, indices, raw.
            return tables + columns + indices + raw
        }
    }
}
