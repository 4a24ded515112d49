package yo.lib.mp.model.database

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.util.Properties

object MpOptionsDatabaseAccess {
    /**
     * The database file. The app's start sets it under the app's storage; setting it opens [db]
     * there, creating the schema in a new file.
     */
    var path = ""
        set(value) {
            field = value
            db = OptionsDatabase(JdbcSqliteDriver("jdbc:sqlite:$value", Properties(), OptionsDatabase.Schema))
        }

    lateinit var db: OptionsDatabase
        private set
}
