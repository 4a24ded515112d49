/*
 * Each test writes rows into a new SQLite options database, points MpOptionsDatabaseAccess at it
 * and runs LocationManagerLoadTask, which finishes after one pass of the main looper. The checks
 * read the global LocationInfoCollection, the manager's repository, CrashReporter and how often
 * the manager raised onChange. load clears the global collection and the crash reports first, so
 * each load is judged on its own rows.
 */
package yo.lib.mp.model.location

import android.os.Looper
import crash.CrashReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import java.io.File
import java.sql.DriverManager

@RunWith(RobolectricTestRunner::class)
class LocationManagerLoadTaskTest {
    /**
     * Oxford is in the collection after every successful load, though no row holds it.
     */
    private val oxford = "gn:2640729"
    private val city = "gn:2643743" to """{"server": {"id": "gn:2643743", "name": "London"}}"""
    /**
     * The district names its city by a bare number, while the missing-city report gives the full
     * gn: id, so the link is looked up by the full id.
     */
    private val district = "gn:6545250" to """{"server": {"id": "gn:6545250", "city_id": "2643743"}}"""
    private val paris = "gn:2988507" to """{"server": {"id": "gn:2988507", "name": "Paris"}}"""

    private var applied = 0

    /** Loads a new database holding [locations] and, when given, the repository json. */
    private fun load(vararg locations: Pair<String, String>, repository: String? = null): LocationManagerLoadTask {
        val file = File.createTempFile("options", ".db").apply { deleteOnExit() }
        MpOptionsDatabaseAccess.path = file.path
        DriverManager.getConnection("jdbc:sqlite:$file").use { c ->
            val rows = locations.map { "locations" to it } + listOfNotNull(repository?.let { "tables" to ("location" to it) })
            rows.forEach { (table, row) ->
                c.prepareStatement("INSERT INTO $table (key, value) VALUES (?, ?)").apply {
                    setString(1, row.first)
                    setString(2, row.second)
                    executeUpdate()
                }
            }
        }
        LocationInfoCollection.infos.clear()
        CrashReporter.exceptions.clear()
        val manager = LocationManager().apply { onChange.add { applied++ } }
        val task = LocationManagerLoadTask(manager)
        task.start()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(task.isFinished)
        return task
    }

    @Test
    fun loadsLocationsFromTheDatabase() {
        // The district row comes before its city, so the link must not depend on row order.
        val task = load(district, city, repository = """{"homeId": "gn:2643743", "selectedId": "gn:6545250"}""")
        assertTrue(task.isSuccess)
        val infos = LocationInfoCollection.infos
        assertEquals(setOf(city.first, district.first, oxford), infos.keys)
        // The district's cityInfo is the city's own info object, not a separate one.
        assertSame(infos[city.first], infos[district.first]!!.cityInfo)
        val repository = task.locationManager.repository
        // A stored repository means this is not a first launch.
        assertFalse(repository.isFirstLaunch)
        assertEquals("gn:6545250", repository.selectedId)
        assertEquals(1, applied)
    }

    @Test
    fun emptyOrphanAndBrokenDatabases() {
        // empty: Oxford only, first launch
        var task = load()
        assertTrue(task.isSuccess)
        assertEquals(setOf(oxford), LocationInfoCollection.infos.keys)
        assertTrue(task.locationManager.repository.isFirstLaunch)

        // a district without its city: reported and skipped, the rest and Oxford added
        task = load(district, paris)
        assertTrue(task.isSuccess)
        assertEquals(setOf(paris.first, oxford), LocationInfoCollection.infos.keys)
        assertEquals("gn:2643743", CrashReporter.values["cityId"])
        assertEquals("cityInfo missing", CrashReporter.exceptions.first().message)

        // a broken row rolls the transaction back: the task ends in its error, nothing added
        task = load(city, "gn:1" to "not json")
        assertNotNull(task.error)
        assertTrue(LocationInfoCollection.infos.isEmpty())
        // applied counts onChange over all three loads of this test instance.
        assertEquals(3, applied)
    }
}
