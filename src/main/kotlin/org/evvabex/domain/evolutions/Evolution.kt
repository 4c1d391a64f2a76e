/*
 * Builds an in-memory description of database schema changes and runs no SQL. Evolution.create
 * makes an Evolution and hands it to a callback, and that callback calls add() to append
 * ChangeSets. Each ChangeSet collects CreateTable and AlterTable changes, and each change collects
 * Columns through col(). Calling a type method on a Column returns a ColumnTyped that writes the
 * type into that Column and chains further flags onto it, and fk() ends such a chain with a
 * ForeignKey. All state lives in public mutable lists and fields, which are filled in callback
 * order and read once create() returns.
 */
package org.evvabex.domain.evolutions

import java.util.function.Consumer

/**
 * changeSets keeps the order of add() calls, not timestamp order.
 */
class Evolution private constructor(private val module: String, val version: Int = 0) {
    /**
     * Besides this list, an Evolution holds only module and version, and module is copied into
     * each ChangeSet that add() builds.
     */
    val changeSets = ArrayList<ChangeSet>()

    /**
     * Delegates unchanged to add(), so both deprecated changeSet overloads behave exactly like the
     * matching add().
     */
    @Deprecated("Use add()", replaceWith = ReplaceWith("add(timestamp, author, callback)"))
    fun changeSet(timestamp: Int, author: String, callback: Consumer<ChangeSet>) {
        add(timestamp, author, callback)
    }

    /**
     * The change set is appended before the callback runs, so it stays registered even if the
     * callback throws.
     */
    fun add(timestamp: Int, author: String, callback: Consumer<ChangeSet>) {
        val cs = ChangeSet(module, timestamp, author)
        changeSets.add(cs)
        callback.accept(cs)
    }

    @Deprecated("Use add", replaceWith = ReplaceWith("add(timestamp, author, callback)"))
    fun changeSet(timestamp: Int, author: String, callback: (ChangeSet) -> Unit) {
        add(timestamp, author, callback)
    }

    /**
     * Same steps as the Consumer overload, for a Kotlin function type.
     */
    fun add(timestamp: Int, author: String, callback: (ChangeSet) -> Unit) {
        val cs = ChangeSet(module, timestamp, author)
        changeSets.add(cs)
        callback(cs)
    }

    /**
     * A marker with no members, so ChangeSet.changes can hold CreateTable and AlterTable entries
     * side by side.
     */
    interface Change

    /**
     * ChangeSet is inner, so each one keeps a reference to its Evolution.
     */
    inner class ChangeSet(
            val module: String,
            val timestamp: Int,
            val author: String) {
        /**
         * Nothing in ChangeSet assigns these fields or the two Default flags, so they keep their
         * initial values unless the callback sets them.
         */
        var contextList: String = ""
        var dbmsList: String = ""
        val changes = ArrayList<Change>()
        var notNullColumnsDefault: Boolean = false
        var indexedColumnsDefault: Boolean = false

        /**
         * The change is appended before the callback runs, as in add(), so it stays in changes
         * even if the callback throws.
         */
        fun createTable(name: String, callback: Consumer<CreateTable>) {
            val change = CreateTable(name)
            changes.add(change)
            callback.accept(change)
        }

        fun createTable(name: String, callback: (CreateTable) -> Unit) {
            val change = CreateTable(name)
            changes.add(change)
            callback(change)
        }

        /**
         * Each call appends a new AlterTable, so two calls with the same table name give two
         * separate entries.
         */
        fun alterTable(name: String, callback: Consumer<AlterTable>) {
            val change = AlterTable(name)
            changes.add(change)
            callback.accept(change)
        }

        fun alterTable(name: String, callback: (AlterTable) -> Unit) {
            val change = AlterTable(name)
            changes.add(change)
            callback(change)
        }
    }

    /**
     * Not inner, unlike its two subclasses. schemaName starts null, and nothing in this class sets
     * it.
     */
    abstract class TableChange(val table: String) : Change {
        var schemaName: String? = null
        val columns = ArrayList<Column>()
        /**
         * Queries run in the order they were added, repeats included.
         */
        val rawSql = ArrayList<String>()
        val uniqueConstraints = ArrayList<String>()

        @JvmOverloads
        fun version(name: String = "_version") {
            col(name, nullable = false).bigInt().indx()
        }

        fun createdAt() {
            col("created_at", nullable = false).timestamp().indx()
        }

        fun timestamps() {
            createdAt()
            // updated_at is nullable while created_at is not.
            col("updated_at", true).timestamp().indx()
        }

        /**
         * Auto-increment ids are BIGINT, otherwise the key is a VARCHAR.
         */
        fun id(autoIncrement: Boolean = false) {
            // id() gives column id as a VARCHAR primary key without auto-increment, and id(true)
            // gives a BIGINT primary key with autoIncrement true.
            if(autoIncrement) {
                col("id").bigInt().pk(true) //auto increment
            } else {
                col("id").varchar().pk(false)
            }
        }

        /**
         * Both checks run before the Column constructor, so "a!" fails with the "!" message rather
         * than the name check. kotlin.Error is not an Exception, so a catch of Exception does not
         * stop it.
         */
        @JvmOverloads
        fun col(name: String, nullable: Boolean = false): Column {
            if(name.contains("!")) {
                throw Error("User .required() instead of !")
            }
            if(name.contains(":")) {
                throw Error("User explicit type")
            }
            val col = Column(name)
            // Sets the type to "VARCHAR" through ColumnTyped's init and drops the wrapper. A later
            // type call on the returned Column replaces it, e.g. col("name").varchar(50) ends as
            // "VARCHAR(50)".
            col.varchar()
            // The argument always overwrites Column's own default of true, so col() columns are
            // non-null unless the caller asks otherwise.
            col.nullable = nullable
            // The column is listed before the caller chains on it, so later calls change the
            // object that is already in columns.
            columns.add(col)
            return col
        }

        /**
         * The query is stored as given, with no check or escaping.
         */
        fun sql(query: String) {
            rawSql.add(query)
        }

        @Suppress("unused")
        fun unique(vararg columns: String) {
            // Columns are joined without spaces, e.g. unique("a", "b") stores "a,b".
            uniqueConstraints.add(columns.joinToString(","))
        }

    }

    /**
     * Being inner ties each CreateTable to an Evolution instance, and here one is only built
     * through ChangeSet.createTable.
     */
    inner class CreateTable(table: String) : TableChange(table)

    inner class AlterTable(table: String) : TableChange(table) {
        /**
         * These are HashSets, so exact duplicates collapse and iteration order does not follow
         * call order.
         */
        val dropColumns = HashSet<String>()
        val renameColumns = HashSet<Pair<String, String>>()
        val notNullConstraints = HashSet<Pair<String,Boolean>>()

        fun dropColumn(name: String) {
            // Names are trimmed here, but renameColumn and setNotNull keep their input as given.
            dropColumns.add(name.trim())
        }

        fun renameColumn(from: String, to: String) {
            renameColumns.add(Pair(from, to))
        }

        fun setNotNull(col: String, value: Boolean = true) {
            // (c, true) and (c, false) are distinct pairs, so both can be recorded for one column.
            notNullConstraints.add(Pair(col, value))
        }

    }

    @Suppress("MemberVisibilityCanBePrivate", "unused")
    class Column(val name: String) {
        /**
         * col() replaces this initial value straight away with "VARCHAR".
         */
        var type: String = "varchar"

        var nullable: Boolean = true
        var indexed: Boolean = false
        /**
         * Holds a String, Boolean or Number from ColumnTyped.defaultValue, or the 0 that integer()
         * sets.
         */
        var defaultValue: Any? = null
        var autoIncrement: Boolean = false
        var primaryKey: Boolean = false
        var unique: Boolean = false
        var foreignKey: ForeignKey? = null

        init {
            // matches() needs the whole name to fit, so an empty name or one with a space or dash
            // throws.
            if (!Regex("[a-zA-Z0-9_]+").matches(name)) { // a-z letters, 0-9 numbers
                throw Error("Invalid column name: ${this.name}")
            }
        }

        /**
         * The size and precision methods paste numbers into the type string unchecked, so
         * varchar(0) gives "VARCHAR(0)" and decimal(10, 2) gives "DECIMAL(10, 2)".
         */
        fun char_(size: Int): ColumnTyped {
            return ColumnTyped(this, "CHARACTER($size)")
        }

        fun varchar(size: Int): ColumnTyped {
            return ColumnTyped(this, "VARCHAR($size)")
        }

        fun varchar() : ColumnTyped {
            return ColumnTyped(this, "VARCHAR")
        }

        fun bool(): ColumnTyped {
            return ColumnTyped(this, "BOOLEAN")
        }

        fun varBinary(size: Int): ColumnTyped {
            return ColumnTyped(this, "VARBINARY($size)")
        }

        fun varBinary() : ColumnTyped {
            return ColumnTyped(this, "VARBINARY")
        }

        fun integer() : ColumnTyped {
            // A default of 0 is set before the type, and a later defaultValue() call replaces it.
            defaultValue = 0
            return ColumnTyped(this, "INTEGER")
        }

        fun smallInt() : ColumnTyped {
            return ColumnTyped(this, "SMALLINT")
        }

        fun bigInt() : ColumnTyped {
            return ColumnTyped(this, "BIGINT")
        }

        @Suppress("unused")
        fun decimal(precision: Int, scale: Int) : ColumnTyped {
            return ColumnTyped(this, "DECIMAL($precision, $scale)")
        }

        fun numeric(precision: Int, scale: Int) : ColumnTyped {
            return ColumnTyped(this, "NUMERIC($precision, $scale)")
        }

        fun float_(precision: Int) : ColumnTyped {
            return ColumnTyped(this, "FLOAT($precision)")
        }

        fun doubl() : ColumnTyped {
            return ColumnTyped(this, "DOUBLE PRECISION")
        }

        fun date() : ColumnTyped {
            return ColumnTyped(this, "DATE")
        }

        fun time() : ColumnTyped {
            return ColumnTyped(this, "TIME")
        }

        fun timestamp(): ColumnTyped {
            return ColumnTyped(this, "TIMESTAMP")
        }

        fun array() : ColumnTyped {
            return ColumnTyped(this, "ARRAY")
        }

        @Suppress("unused")
        fun xml() : ColumnTyped {
            return ColumnTyped(this, "XML")
        }

        /**
         * The string becomes the column type as given, e.g. type("TEXT").
         */
        @Suppress("MemberVisibilityCanBePrivate")
        fun type(value: String): ColumnTyped {
            return ColumnTyped(this, value);
        }

    }

    /**
     * Every modifier changes the wrapped Column and returns this for chaining, except fk(), which
     * returns the ForeignKey.
     */
    class ColumnTyped (private val col: Column, type: String) {

        /**
         * Building a ColumnTyped writes the type into the column, so the last type call on a
         * column wins.
         */
        init {
            col.type = type
        }

        /**
         * Sets only autoIncrement, not primaryKey. pk() assigns autoIncrement as well, so
         * autoInc().pk() ends with autoIncrement false.
         */
        fun autoInc() : ColumnTyped {
            col.autoIncrement = true
            return this
        }

        /**
         * The three overloads all store into the one Any? field, and the last call wins.
         */
        fun defaultValue(value: String): ColumnTyped {
            col.defaultValue = value
            return this
        }

        fun defaultValue(value: Boolean): ColumnTyped {
            col.defaultValue = value
            return this
        }

        fun defaultValue(value: Number): ColumnTyped {
            col.defaultValue = value
            return this
        }

        @JvmOverloads
        fun pk(autoIncrement: Boolean = false): ColumnTyped {
            return this.primaryKey(autoIncrement)
        }

        private fun primaryKey(autoIncrement: Boolean = false): ColumnTyped {
            col.primaryKey = true
            col.autoIncrement = autoIncrement
            return this
        }

        /**
         * Replaces any earlier foreign key on the column and returns the new one, so onDelete and
         * onUpdate setters can follow. The !! reads back the value assigned one line above.
         */
        fun fk(target: String): ForeignKey {
            col.foreignKey = ForeignKey.create(target)
            return col.foreignKey!!
        }

        /**
         * Marks a single column. TableChange.unique instead records a constraint string that spans
         * several columns.
         */
        fun unique() : ColumnTyped {
            col.unique = true
            return this
        }

        fun indx(): ColumnTyped {
            col.indexed = true
            return this
        }

    }


    /**
     * Table and column are plain strings and are not checked against any declared table.
     */
    class ForeignKey(val table: String, val column: String) {
        /**
         * Both actions stay RESTRICT until changed.
         */
        var onDelete: String = "RESTRICT"
        var onUpdate: String = "RESTRICT"

        /**
         * Each setter overwrites onDelete, so the last one called wins.
         */
        fun onDeleteCascade() {
            this.onDelete = "CASCADE"
        }

        fun onDeleteSetNull() {
            this.onDelete = "SET NULL"
        }

        fun onDeleteSetDefault() {
            this.onDelete = "SET DEFAULT"
        }

        fun onDeleteRestrict() {
            this.onDelete = "RESTRICT"
        }

        @Suppress("unused")
        fun onUpdateCascade() {
            this.onUpdate = "CASCADE"
        }

        @Suppress("unused")
        fun onUpdateSetNull() {
            this.onUpdate = "SET NULL"
        }

        @Suppress("unused")
        fun onUpdateSetDefault() {
            this.onUpdate = "SET DEFAULT"
        }

        @Suppress("unused")
        fun onUpdateRestrict() {
            this.onUpdate = "RESTRICT"
        }

        companion object {

            fun create(target: String): ForeignKey {
                // "orders.code" gives table orders and column code, while "orders" alone gives
                // column id. Only the first two dot-separated parts are used.
                var table = target
                var col = "id"
                // A target ending in a dot, such as "orders.", yields an empty column name.
                if (target.contains(".")) {
                    val parts = target.split(".");
                    table = parts[0]
                    col = parts[1]
                }
                return ForeignKey(table, col)
            }

        }

    }

    /**
     * Both overloads return the same instance the callback filled, so changeSets holds everything
     * added by the time create() returns.
     */
    companion object {

        @JvmStatic
        @JvmOverloads
        fun create(module: String, version: Int = 1, callback: Consumer<Evolution>): Evolution {
            val db = Evolution(module, version)
            callback.accept(db)
            return db
        }

        fun create(module: String, version: Int = 1, callback: (Evolution) -> Unit): Evolution {
            val db = Evolution(module, version)
            callback.invoke(db)
            return db
        }
    }

}
