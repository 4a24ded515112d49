/*
 * Loads saved locations from the options database on a background dispatcher, then installs them
 * on the controller thread. doStart runs DbTransaction on Dispatchers.Default, which fills a map
 * of LocationInfo keyed by id and an optional JSON object from the "location" table row. Back on
 * the main context, a rollback error ends the task through errorFinish. Otherwise the map sets the
 * repository's first-launch flag and goes through addLocationInfos into LocationInfoCollection,
 * and the JSON goes to repository.readJson. doFinish then calls locationManager.apply.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.RsJson
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import core.Logger
import core.MpThreads
import crash.CrashReporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class LocationManagerLoadTask(val locationManager: LocationManager) : Task() {

    /**
     * Reads both tables inside one transaction and leaves the results in its fields for the caller
     * to read after run returns.
     */
    class DbTransaction : Runnable {
        val locationMap = HashMap<String, LocationInfo>()
        var json: JsonObject? = null
        var error: RsError? = null

        override fun run() {
            val db = MpOptionsDatabaseAccess.db
            try {
                db.transaction {
                    afterRollback {
                        Logger.debug("afterRollback()")
                        CrashReporter.reportException(IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded."))
                        // On commit this stays null, so doStart treats any non-null value as the
                        // rollback signal.
                        error = RsError("error", "Error")
                    }
                    afterCommit {
                        Logger.debug("afterCommit()")
                    }
                    try {
                        // With no "location" row, json stays null and doStart skips
                        // repository.readJson.
                        val jsonString = db.tables.get("location").executeAsOneOrNull()?.value
                        json = jsonString?.let { RsJson.parse(jsonString) }
                        db.locations.all.executeAsList().forEach { dbRow ->
                            val info = LocationInfo.parseJsonString(dbRow.value)
                            locationMap.put(dbRow.key, info)
                        }
                    } catch (e: Exception) {
                        Logger.error(e.stackTraceToString())
                        // Rethrown so the transaction rolls back instead of committing after a
                        // partial read.
                        throw e
                    }
                }
            } catch (e: Exception) {
                // Exceptions stop here and do not reach doStart, and locationMap keeps any entries
                // added before the failure.
                CrashReporter.reportException(e)
            }

        }

    }

    /**
     * Must run on the controller thread. Each read entry is copied before it is changed. A
     * district gets its city from the collection first and from the same batch second.
     */
    fun addLocationInfos(readLocationMap: HashMap<String, LocationInfo>) {
        MpThreads.controller().assertThread()
        // Copying in the read map's iteration order means the second pass sees the entries in that
        // same order.
        val copyMap = LinkedHashMap<String, LocationInfo>()
        readLocationMap.forEach { pair ->
            copyMap.put(pair.key, pair.value.copy())
        }
        copyMap.forEach { pair ->
            val info = pair.value
            info.setThreadController(MpThreads.controller())
            val server = info.serverInfo
            // Example: district D names city C, and C is only in this batch. C's copy is put into
            // the collection and set as D's cityInfo. When C's own entry comes up later, getOrNull
            // finds it, so it is not put twice.
            if (server.isDistrict) {
                val cityId = LocationId.normalizeIdOrNull(server.cityId)
                var cityInfo: LocationInfo? = LocationInfoCollection.getOrNull(cityId)
                cityInfo?.setThreadController(MpThreads.controller())
                if (cityInfo == null) {
                    cityInfo = copyMap.get(cityId)
                    if (cityInfo == null) {
                        CrashReporter.putValue("id", pair.key)
                        CrashReporter.putValue("cityId", cityId)
                        CrashReporter.reportException(IllegalStateException("cityInfo missing"))
                        // Only this district is skipped; the remaining entries and Oxford still follow.
                        return@forEach
                    }
                    LocationInfoCollection.put(cityInfo)
                }
                info.cityInfo = cityInfo
            }
            val id = pair.key
            // An entry whose id is already in the collection is kept, and the read copy is
            // dropped.
            if (LocationInfoCollection.getOrNull(id) == null) {
                LocationInfoCollection.put(info)
            }
        }

        // Oxford is always added when it was not read from the database
        if (!readLocationMap.containsKey("gn:2640729")) {
            val text = """        {
            "landscape": "com.yowindow.village",
		    "server": {
                "id": "gn:2640729",
                "name": "Oxford",
                "path": "2635167/6269131/2640729",
                "latitude": "51.75",
                "longitude": "-1.26",
                "e_time_zone": "01:00",
                "season_map": "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter",
                "icao": "EGTK",
                "e_digest": "c2f98733a6e2bbcce98286a1694b0d47_01:00"
            }
        }"""
            val oxfordJson = RsJson.text(text).jsonObject
            val oxford = LocationInfo(null)
            // A false result means the built-in text could not be read, which is treated as fatal.
            val ok = oxford.readJson(oxfordJson)
            if (!ok) {
                throw RuntimeException("oxford data are broken")
            }
            LocationInfoCollection.put(oxford)
        }
    }

    override fun doFinish(e: TaskEvent) {
        // Pushes the loaded state into the manager once the task has finished.
        locationManager.apply()
    }

    override fun doStart() {
        runBlocking {
            MpThreads.mainContext().launch(Dispatchers.Main) {
                runBlocking {
                    try {
                        // Only the database read runs on Dispatchers.Default. The checks and
                        // collection updates below run after it returns.
                        val transaction = withContext(Dispatchers.Default) {
                            DbTransaction().also { it.run() }
                        }
                        // If the task was cancelled during the read, the results are dropped
                        // without calling done or errorFinish.
                        if (isCancelled) return@runBlocking
                        val error = transaction.error
                        if (error != null) {
                            errorFinish(error)
                            return@runBlocking
                        }
                        // An empty map means nothing was saved, which marks a first launch.
                        locationManager.repository.setFirstLaunch(transaction.locationMap.isEmpty())
                        addLocationInfos(transaction.locationMap)
                        val json = transaction.json
                        if (json != null) {
                            locationManager.repository.readJson(json)
                        }
                        done()
                    } catch (e: Exception) {
                        Logger.error(e.stackTraceToString())
                        throw e
                    }
                }
            }

        }
    }

}
