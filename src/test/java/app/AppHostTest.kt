/*
 * Checks under Robolectric what the app's start left behind. The application must be both
 * AppHost.instance and the context holder's context, and options must be loaded from options.json
 * in its files directory. Once the main looper has run its queued tasks, the location collection
 * must hold a known id and the repository must report a first launch.
 */
package app

import android.os.Looper
import core.AndroidContextHolder
import core.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.SoundOptions

/**
 * Robolectric creates the app from AndroidManifest.xml, as the device would; this shows what it
 * loaded at its start.
 */
@RunWith(RobolectricTestRunner::class)
class AppHostTest {
    @Test
    fun startLoadsOptionsAndLocations() {
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, AppHost.instance)
        assertSame(app, AndroidContextHolder.getContext())
        assertTrue(YoModel.options.loaded)
        assertEquals("${app.filesDir}/options.json", YoModel.options.path)

        // Runs every task queued on the main looper, and the location assertions below are made
        // only after that.
        shadowOf(Looper.getMainLooper()).idle()
        val locations = LocationInfoCollection.infos.keys
        assertTrue(locations.contains("gn:2640729"))
        assertTrue(YoModel.locationManager.repository.isFirstLaunch)
        Logger.log("AppHost started: options loaded, sound volume=${SoundOptions.volume}; locations=$locations")
    }
}
