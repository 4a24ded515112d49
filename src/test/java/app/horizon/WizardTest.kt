/*
 * Drives WizardHost under Robolectric, feeding it small generated grayscale PNGs. It checks which
 * files LandscapeSaveTask writes and how a mask returned by the sky cutout sets the manifest's
 * horizon level, its auto-mask flag and its orientation info. It also checks the switch between
 * the pan-and-crop page and the horizon page. Helpers register a fresh LandscapeInfo per id, read
 * saved files back through FileSystem and parse the saved manifest. The horizon step's end is seen
 * through its finishSignal, and work posted to the main looper runs in idle().
 */
package app.horizon

import android.os.Looper
import editor.LandscapeEditor
import image.ImageData
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.file.FileSystem
import rs.lib.mp.json.JsonUtil
import sky.SkyCutout.Action
import stage.LandscapeController
import stage.LandscapeViewport
import wizard.WizardHint
import wizard.WizardUi
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class WizardTest {
    /**
     * In most cases the horizon step finishes only after this runs the main looper's queued tasks.
     * The exception is closing with the unchanged mask.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Sky (255) above row `level`; a tree fills the first 10 columns to the top.
    private fun png(height: Int, level: Int, tree: Boolean = false, width: Int = 100): ImageData {
        // The raster starts at 0, so with tree the first ten columns stay dark in every row. For
        // example, png(100, 30) has 255 in rows 0 to 29, and 29 is the horizon level later
        // expected for it.
        val image = BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY)
        for (x in (if (tree) 10 else 0) until width) for (y in 0 until level) image.raster.setSample(x, y, 0, 255)
        return ImageData(ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
    }

    /**
     * Registers a new LandscapeInfo under id so the host has a manifest to work on. The host's
     * photo is 10 high with sky above row 5, and the viewport is 100 wide.
     */
    private fun host(id: String, viewportHeight: Float = 200f, mask: ImageData? = null): WizardHost {
        LandscapeInfoCollection.put(LandscapeInfo(id))
        val controller = LandscapeController(LandscapeViewport(100f, viewportHeight))
        return WizardHost(id, png(10, 5), mask, controller, WizardHint(), WizardUi(), LandscapeEditor())
    }

    /**
     * Returns null when the file does not exist, which lets the tests assert that a file was not
     * written.
     */
    private fun bytes(path: String) = FileSystem.file(path).takeIf { it.exists() }?.readBytes()

    private fun manifest(id: String) = JsonUtil.parse(LandscapeInfoCollection.get(id).manifest.serializeToString())

    /**
     * Shows the horizon page and returns a probe that turns true once that page's step dispatches
     * finishSignal.
     */
    private fun horizon(host: WizardHost): () -> Boolean {
        host.showPage(host.horizonPage())
        var finished = false
        host.step!!.finishSignal.add { finished = true }
        return { finished }
    }

    @Test
    fun savesManifestAndPhotoAndMaskWhenSet() {
        // Photo and mask differ in their sky rows, so each byte comparison shows which image went
        // to which file.
        val photo = png(20, 5)
        val mask = png(20, 8)
        val withAll = LandscapeSaveTask("s1").apply { LandscapeInfoCollection.put(LandscapeInfo(landscapeId)) }
        withAll.photo = photo
        withAll.mask = mask
        withAll.start()
        assertTrue(withAll.isSuccess)
        // A fresh manifest writes horizonLevel -1. Because the fallback here is 0, a missing key
        // would fail the check.
        assertEquals(-1, JsonUtil.getInt(JsonUtil.getJsonObject(JsonUtil.parse(String(bytes("s1/landscape.ywlj")!!)), "defaultView"), "horizonLevel", 0))
        assertArrayEquals(photo.bytes(), bytes("s1/photo.jpg"))
        assertArrayEquals(mask.bytes(), bytes("s1/mask.png"))

        // With neither photo nor mask set, only landscape.ywlj is written.
        val manifestOnly = LandscapeSaveTask("s2").apply { LandscapeInfoCollection.put(LandscapeInfo(landscapeId)) }
        manifestOnly.start()
        assertTrue(manifestOnly.isSuccess)
        assertNotNull(bytes("s2/landscape.ywlj"))
        assertNull(bytes("s2/photo.jpg"))
        assertNull(bytes("s2/mask.png"))
    }

    @Test
    fun newMaskIsSavedAndItsHorizonAndOrientationGoIntoTheManifest() {
        // The second landscape is too tall for its (portrait) viewport, and a tree at its left
        // edge has no sky at all. The third, 105 wide, has eleven sampled columns and little sky.
        for ((id, vh, mask, level) in listOf(
            listOf("h1", 200f, png(100, 30), 29),
            listOf("h2", 150f, png(300, 120, tree = true), 119),
            listOf("h3", 200f, png(100, 2, width = 105), 1)
        )) {
            // Each row is read back by position and cast: id, viewport height, mask and expected
            // level.
            val host = host(id as String, vh as Float)
            val finished = horizon(host)
            // DONE with a new mask writes mask.png at once, but the step finishes only after
            // idle().
            host.controller().skyCutout().close(Action.DONE, mask as ImageData)
            assertSame(mask, host.mask())
            assertArrayEquals(mask.bytes(), bytes("$id/mask.png"))
            assertFalse(finished())
            idle()
            assertTrue(finished())
            val json = manifest(id)!!
            val view = JsonUtil.getJsonObject(json, "defaultView")
            assertEquals(level, JsonUtil.getInt(view, "horizonLevel", 0))
            assertTrue(JsonUtil.getBoolean(view, "wasSkyAutoMasked", false))
            // Orientation 0 is written only for h2. There, undisclosedSize height equals the
            // mask's 300 and pivot y is 150, against a viewport 150 high.
            val orientation = JsonUtil.getJsonObject(JsonUtil.getJsonObject(json, "orientations"), "0")
            if (id != "h2") assertNull(orientation) else {
                assertEquals(300f, JsonUtil.getFloat(JsonUtil.getJsonObject(orientation, "undisclosedSize"), "height", 0f))
                assertEquals(150f, JsonUtil.getFloat(JsonUtil.getJsonObject(orientation, "pivot"), "y", 0f))
            }
        }
    }

    @Test
    fun sameMaskFinishesAtOnceAndNoMaskSavesTheCurrentOne() {
        // Sky fills rows 0 to 39, so the level taken from this mask is 39.
        val current = png(100, 40)
        val same = host("m1", mask = current)
        val sameFinished = horizon(same)
        // Closing with the mask the host already holds finishes the step without idle() and writes
        // no mask file.
        same.controller().skyCutout().close(Action.DONE, current)
        assertTrue(sameFinished())
        assertNull(bytes("m1/mask.png"))

        val none = host("m2", mask = current)
        val noneFinished = horizon(none)
        // Closing with null saves the host's current mask and takes the horizon from it. It leaves
        // wasSkyAutoMasked false.
        none.controller().skyCutout().close(Action.DONE, null)
        idle()
        assertTrue(noneFinished())
        assertArrayEquals(current.bytes(), bytes("m2/mask.png"))
        val view = JsonUtil.getJsonObject(manifest("m2"), "defaultView")
        assertEquals(39, JsonUtil.getInt(view, "horizonLevel", 0))
        assertFalse(JsonUtil.getBoolean(view, "wasSkyAutoMasked", false))
    }

    @Test
    fun panAndCropShowsTheHorizonPageAndComesBackToIt() {
        val host = host("p")
        // start() opens the pan-and-crop page with a single bar button, the hint visible and
        // gestures enabled.
        host.start()
        val panAndCrop = host.page!!
        val bar = host.ui.buttonBar()
        val gestures = host.editor.gestureController()
        val button = bar.children.single()
        assertTrue(host.hint().isVisible())
        assertTrue(gestures.isEnabled())

        // A pan hides the hint. A transform shows the hint again while hiding both the button bar
        // and the header.
        gestures.pan(true)
        assertFalse(host.hint().isVisible())
        gestures.pan(false)
        gestures.transform(true)
        assertTrue(host.hint().isVisible())
        assertFalse(bar.isVisible())
        assertFalse(host.ui.header().isVisible())
        gestures.transform(false)

        // The button's click reaches the horizon page only once the looper runs. The bar is then
        // empty, gestures and hint are off, and the manifest has been saved.
        button.onClick.dispatch(null)
        idle()
        assertSame(host.horizonPage(), host.page)
        assertTrue(bar.children.isEmpty())
        assertFalse(gestures.isEnabled())
        assertFalse(host.hint().isVisible())
        assertNotNull(bytes("p/landscape.ywlj"))

        val cutout = host.controller().skyCutout()
        assertTrue(cutout.isOpen)
        // BACK from the cutout returns to the same pan-and-crop page, stops the step, and restores
        // the same button and gestures.
        cutout.close(Action.BACK, null)
        assertSame(panAndCrop, host.page)
        assertFalse(host.step!!.running)
        assertSame(button, bar.children.single())
        assertTrue(gestures.isEnabled())

        // Going back from the first page leaves no page, with the bar empty and gestures off.
        host.goBack()
        assertNull(host.page)
        assertTrue(bar.children.isEmpty())
        assertFalse(gestures.isEnabled())
    }
}
