/*
 * Drives the global YoModel.options, with its file in the app's files folder, through loading,
 * reading json and writing back. The first test loads options.json and falls back to the .oldFile
 * copy. It keeps the current values when neither file exists and prefers test_options.js when
 * LOAD_TEST_FILE is set. The second test checks which changes make apply write the file, what it
 * writes and how the device size sets a default. Both tests share the global options, sound, hud
 * and unit state.
 */
package yo.lib.mp.model.options

import android.os.Looper
import core.AndroidContextHolder
import device.DeviceInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.json.JsonUtil
import units.UnitManager
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class OptionsTest {
    private val options = YoModel.options.apply { path = AndroidContextHolder.getContext().filesDir.path + "/options.json" }
    private val file = File(options.path)
    private val oldFile = File(options.path + ".oldFile")
    private val hud = UiOptions.hud

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the task through start and reads isSuccess at once, so the load completes inside start.
     */
    private fun load() = OptionsLoadTask(options).apply { start() }.isSuccess

    private fun unitSystem() = UnitManager.getCurrentUnitSystem().getId()

    @Test
    fun loadsFileOrOldFileOrTestFile() {
        UnitManager.select("us")
        file.writeText("""{"sound": {"volume": 0.2}, "ui": {"hud": {"visible": false,
            "inspector": {"visible": false, "pageChanged": true}, "locationSearchController": {"keyboardVisible": false},
            "landscapeOrganizer": {"lastGeoLocationId": "c1"}}},
            "unitSystem": {"selected": "custom", "customUnitSystem": {"temperature": "k"}}}""")
        assertTrue(load() && options.loaded)
        assertEquals(0.2f, SoundOptions.volume)
        // Hud visibility is read into YoModel.settings under ui.hud.visible.
        assertFalse(YoModel.settings.getBoolean("ui.hud.visible", true))
        assertFalse(hud.inspector.isVisible || !hud.inspector.isPageChanged || hud.locationSearchController.isKeyboardVisible)
        // The json key lastGeoLocationId fills lastGeoLocationCityId.
        assertEquals("c1", hud.landscapeOrganizer.lastGeoLocationCityId)
        // The selected unit system switches only after the main looper runs.
        assertEquals("us", unitSystem())
        idle()
        // Quantities the custom system lacks come from the default system.
        val units = UnitManager.getCurrentUnitSystem().units
        assertEquals(listOf("custom", "k", "mps"), listOf(unitSystem(), units["temperature"], units["wind"]))

        file.delete()
        oldFile.writeText("""{"sound": {"volume": 0.3}}""")
        assertTrue(load())
        assertEquals(0.3f, SoundOptions.volume)
        oldFile.delete()
        // With neither file present the load still succeeds, and the volume keeps its last value.
        assertTrue(load())
        assertEquals(0.3f, SoundOptions.volume)

        // A relative path, in the working directory: with LOAD_TEST_FILE set it wins over
        // options.json, and the finally block resets the flag and removes the file for later
        // tests.
        val testFile = File("test_options.js")
        try {
            testFile.writeText("""{"sound": {"volume": 0.4}}""")
            file.writeText("""{"sound": {"volume": 0.1}}""")
            Options.LOAD_TEST_FILE = true
            assertTrue(load())
            assertEquals(0.4f, SoundOptions.volume)
        } finally {
            Options.LOAD_TEST_FILE = false
            testFile.delete()
        }
    }

    @Test
    fun nodesInvalidateOnChangeAndWriteJson() {
        DeviceInfo.screenHeight = 1920
        DeviceInfo.tablet = false
        options.enableModifications()
        UnitManager.select("russia")
        options.apply()
        // Removed so that its absence shows the next apply wrote nothing.
        file.delete()
        val json = JsonUtil.parse("""{"sound": {"volume": 0.5}, "ui": {"hud": {"visible": true}}, "unitSystem": {"selected": "russia"}}""")
        options.readJson(json)
        idle()
        SoundOptions.volume = 0.5f
        hud.locationSearchController.isKeyboardVisible = true
        // After these two assignments apply still writes no file.
        options.apply()
        assertFalse(file.exists())
        SoundOptions.volume = 0.3f
        // A new volume makes apply write the file.
        options.apply()
        // No hud.visible, no empty child objects; a tall phone shows the inspector by default.
        assertEquals(JsonUtil.parseElement("""{"sound": {"volume": 0.3}, "ui": {"hud": {"inspector": {"visible": true}}},
            "unitSystem": {"selected": "russia"}}"""), JsonUtil.parseElement(file.readText()))
        DeviceInfo.screenHeight = 1000
        // readJson sets the inspector default again from the device: hidden with a screen height
        // of 1000 on a phone, shown on a tablet.
        options.readJson(json)
        assertFalse(hud.inspector.isVisible)
        DeviceInfo.tablet = true
        options.readJson(json)
        assertTrue(hud.inspector.isVisible)

        // Selecting another system invalidates.
        options.readJson(JsonUtil.parse("""{"unitSystem": {"selected": "custom", "customUnitSystem": {"wind": "kmh"}}}"""))
        idle()
        options.apply()
        // The written custom system lists every quantity, with the wind from the json and the
        // other quantities filled in.
        assertEquals(JsonUtil.parseElement("""{"selected": "custom", "customUnitSystem":
            {"temperature": "c", "wind": "kmh", "pressure": "hPa", "distance": "km", "rain": "mm"}}"""),
            JsonUtil.parse(file.readText())!!["unitSystem"])

        // An unknown system name ends with us selected once the looper runs.
        options.readJson(JsonUtil.parse("""{"unitSystem": {"selected": "nope"}}"""))
        idle()
        assertEquals("us", unitSystem())
    }
}
