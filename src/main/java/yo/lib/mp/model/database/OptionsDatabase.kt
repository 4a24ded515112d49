/*
 * Wraps a SqlDriver in two query holders, one per table, and both read rows of two non-null
 * strings into Row. Schema.create reads the SQL resource stored next to the class and runs it
 * piece by piece through the driver. TablesQueries binds one key into its single placeholder and
 * registers listeners under "tables". LocationsQueries selects every row of "locations". The
 * driver sees each query under a fixed identifier, 1 or 2.
 */
package yo.lib.mp.model.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

/**
 * The options database, written as SQLDelight would generate it from OptionsDatabase.sql
 * (a resource beside this class): both tables hold `key` and `value` rows.
 */
class OptionsDatabase(driver: SqlDriver) : TransacterImpl(driver) {
    val tables = TablesQueries(driver)
    val locations = LocationsQueries(driver)

    object Schema : SqlSchema<QueryResult.Value<Unit>> {
        override val version = 1L

        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            val text = OptionsDatabase::class.java.getResource("OptionsDatabase.sql")!!.readText()
            // Each piece between semicolons goes to the driver on its own. Blank pieces are
            // dropped, such as the tail after the last ';'.
            text.split(';').filter { it.isNotBlank() }.forEach { driver.execute(null, it, 0) }
            return QueryResult.Value(Unit)
        }

        override fun migrate(driver: SqlDriver, oldVersion: Long, newVersion: Long, vararg callbacks: AfterVersion) =
            QueryResult.Value(Unit)
    }
}

data class Row(val key: String, val value: String)

/**
 * Column 0 is key and column 1 is value, matching the SELECT order of both queries. A null in
 * either column throws.
 */
private fun readRow(cursor: SqlCursor) = Row(cursor.getString(0)!!, cursor.getString(1)!!)

class TablesQueries(private val driver: SqlDriver) {
    fun get(key: String): Query<Row> = GetQuery(key)

    /**
     * The class is inner so that execute can reach the outer driver. Listeners are registered and
     * removed under the "tables" name.
     */
    private inner class GetQuery(val key: String) : Query<Row>(::readRow) {
        override fun addListener(listener: Listener) = driver.addListener("tables", listener = listener)

        override fun removeListener(listener: Listener) = driver.removeListener("tables", listener = listener)

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(1, "SELECT key, value FROM tables WHERE key = ?", mapper, 1) { bindString(0, key) }
    }
}

class LocationsQueries(driver: SqlDriver) {
    val all: Query<Row> = Query(2, arrayOf("locations"), driver, "SELECT key, value FROM locations", ::readRow)
}
