/*
 * Opens the sky-cutout editor on the landscape's photo and mask, then acts on the result: it goes
 * back, finishes at once, or saves the landscape with the new mask. After a save it reloads the
 * landscape and waits for the open task and any photo load to end. It then derives a horizon level
 * from the loaded mask, adds an orientation when the landscape would sit too low, and writes both
 * into the manifest on the main thread before finishing. Every async callback checks the inherited
 * running flag, so work stops once the step has been stopped.
 */
package app.horizon

import core.Logger
import core.Threads
import landscape.Landscape
import photolandscape.PhotoLandscape
import photolandscape.PhotoLandscapeView
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Size
import sky.SkyCutout
import stage.LandscapeViewport
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

class HorizonDetectStep() : ActionStep() {

    private var horizonApplied = false

    /**
     * Saves the manifest and the current mask. On completion, and only while the step still runs,
     * it marks the landscape info as pending reload, reloads the landscape, and then continues
     * with awaitPhotoLoad.
     */
    private fun saveLandscape() {
        val saveTask = LandscapeSaveTask(host.landscapeId())
        saveTask.mask = host.mask()
        saveTask.setOnFinishCallbackFun { e ->
            if (running) {
                val info = LandscapeInfoCollection.getOrNull(host.landscapeId())
                if (info != null) {
                    info.setReloadPending(true)
                }
                host.reloadLandscape()

                // awaitPhotoLoad is posted to the controller thread rather than called inline, so
                // openTask() is read on a later turn of that thread, after reloadLandscape has
                // been issued.
                host.controller().thread().post {
                    awaitPhotoLoad()
                }
            }
        }
        saveTask.start()
    }

    /**
     * These getters are read afresh on each access, so after reloadLandscape they return whatever
     * the stage holds at that moment.
     */
    private val viewport: LandscapeViewport
        get() {
            return host.controller().stage().viewport()
        }


    private val view: Landscape
        get() {
            return viewport.landscape()
        }

    /**
     * There is nothing to cancel here; pending callbacks check running and return instead.
     */
    override fun onStop() {
    }

    override fun onStart() {
        val landscapeId = host.landscapeId()
        val photo = checkNotNull(host.photo())

        // Callback cases: BACK returns to the previous step; a null mask saves with the existing
        // mask; an unchanged mask finishes with no save or reload; a new mask is flagged in the
        // manifest, stored on the host and saved.
        host.controller().skyCutout().open(landscapeId, photo, host.mask()) { action, maskByteArray ->
            Logger.log("skyCutout maskByteArray.ok: ${maskByteArray != null}, action=$action")
            if (action == SkyCutout.Action.BACK) {
                host.goBack()
                return@open
            }

            if (maskByteArray == null) {
                saveLandscape()
                return@open
            }

            if (host.mask() == maskByteArray) {
                Logger.log("mask matched, call done()")
                finish()
                return@open
            }

            val info = LandscapeInfoCollection.get(landscapeId)
            val manifest = info.manifest
            // Marks the default view as sky auto-masked and applies a manifest delta before the
            // mask is replaced and saved.
            manifest.modifySealed {
                manifest.defaultView.setWasSkyAutoMasked(true)
            }
            info.requestDelta().setManifest(true)
            info.apply()

            checkNotNull(host.photo())
            host.setMask(maskByteArray)
            saveLandscape()
        }
    }

    /**
     * Runs once the photo is loaded. Detection runs on the calling thread, while all manifest
     * writes and finish() are queued on the main thread.
     */
    private fun applyHorizonAndOrientation() {

        horizonApplied = true

        val info = view.context().getMainInfo()
        val manifest = info.manifest

        val viewManifest = info.defaultView.manifest
        val orientationIndex = view.orientation()

        var orientation = manifest.getOrientationInfo(orientationIndex)
        var newOrientation: LandscapeManifest.OrientationInfo? = null

        // An orientation is added only when the manifest has none for the current index and the
        // horizon would sit too low. Example: a 2000x1200 viewport, a 1000x500 landscape, scale 1
        // and horizonLevel 0 give zoom 2 and top = 1200 - 1000 + 0 = 200. The ratio 200/1200 is
        // below 0.2, so a new orientation is created, pivoted at half the landscape height.
        if (orientation == null) {
            val scale = view.landscapeView().scale()
            val zoom = viewport.width / view.landscapeView().landscapeWidth() // viewport/full ratio
            val horizonLevel = info.manifest.defaultView.horizonLevel
            val top = viewport.height - view.landscapeView().landscapeHeight() * zoom + horizonLevel * scale * zoom
            // if after zooming top of the landscape is still off the top of the viewport
            // or top of the landscape in-t viewport is very shallow, we must augment orientation
            if (top < 0 || top / viewport.height < 0.2) {
                orientation = LandscapeManifest.OrientationInfo()
                orientation.setUndisclosedSize(Size(view.landscapeView().landscapeWidth(), view.landscapeView().landscapeHeight()))
                orientation.setPivot(Point(0f, view.landscapeView().landscapeHeight() * 0.5f))
                newOrientation = orientation
            }
        }


        // -1 means no level was detected, and the manifest's horizon level is left alone.
        var autoHorizonLevel = -1

        Logger.log("viewManifest.horizonLevel=${viewManifest.horizonLevel}")
        // Detection runs only when the default view has no horizon level, which it marks as -1.
        if (viewManifest.horizonLevel == -1) {
            autoHorizonLevel = detectHorizonLevel()
            Logger.log("autoHorizonLevel=${autoHorizonLevel}")
        }

        // One manifest delta is applied only if either value changed, so an untouched manifest is
        // not re-applied.
        Threads.main().post {
            // we should modify manifest when its orientation changed
            var wasModified = false
            if (autoHorizonLevel != -1) {
                viewManifest.modifySealed {
                    viewManifest.setHorizonLevel(autoHorizonLevel)
                    Logger.log("horizonLevel modified, new value=${viewManifest.horizonLevel}")
                }
                wasModified = true
            }
            newOrientation?.let {
                manifest.modifySealed {
                    manifest.setOrientationInfo(orientationIndex, it)
                }
                wasModified = true
            }
            Logger.log("wasModified=${wasModified}")
            if (wasModified) {
                Logger.log("updating horizon")
                info.requestDelta().setManifest(true)
                info.apply()
            }
        }

        // finish() is queued after the manifest update, so it follows those changes in the main
        // thread queue.
        Threads.main().post {
            finish()
        }
    }

    /**
     * Waits, when the open task is still running, for it to end. If the landscape is then a
     * PhotoLandscape whose content view has a photo load task, it also waits for that task before
     * applying. In every other case it applies at once.
     */
    private fun awaitPhotoLoad() {
        val openTask = host.controller().openTask()
        if (openTask != null) {
            Logger.log("openTask.isRunning=${openTask.isRunning}, isFinished=${openTask.isFinished}")

            if (openTask.isRunning) {
                openTask.onFinishSignal.once {
                    if (!running) return@once

                    // The property is copied into a local so the is-checks below can smart-cast
                    // it.
                    val view = view
                    if (view !is PhotoLandscape) {
                        applyHorizonAndOrientation()
                        return@once
                    }

                    val backgroundView = view.content().view()
                    if (backgroundView !is PhotoLandscapeView) {
                        applyHorizonAndOrientation()
                        return@once
                    }

                    val photoLoadTask = backgroundView.photoLoadTask()
                    if (photoLoadTask == null) {
                        applyHorizonAndOrientation()
                        return@once
                    }

                    // A photo load task that is present must still be running, otherwise its
                    // finish signal would never fire; this throws if that does not hold.
                    check(photoLoadTask.isRunning) { "photoLoadTask is not running, but not null" }

                    photoLoadTask.onFinishSignal.once {
                        if (!running) return@once
                        applyHorizonAndOrientation()
                    }
                }
                return
            }
        }

        applyHorizonAndOrientation()
    }

    /**
     * Samples every stepX-th column of the mask, scanning each from the bottom row up for the
     * first sky byte. After the first hit, a later column stops at the previous result row, so the
     * result can only grow. It ends as the lowest sky row found in any sampled column. Example:
     * columns whose lowest sky rows are 120, 150 and 90 give 120, then 150, then stay at 150.
     */
    protected fun detectHorizonLevel(): Int {
        // find pixel from the bottom
        var result = -1
        val v = view.landscapeView()
        if (v !is PhotoLandscapeView) return -1
        // Without a PhotoLandscapeView, a mask or mask pixels, the result is -1.
        val mask = v.mask() ?: return -1
        val maskByteArray = mask.pixels() ?: return -1
        val w = mask.width()
        val h = mask.height()
        Logger.log("detectHorizonLevel(), mask=${v.mask()}, view=${v}, width=${w}, height=${h}")
        var minY = 0
        val maxY = h - 1
        var iterationsCount = 0
        val stepX = w / 10
        var x = 0

        while (x < w) {
            var y = maxY
            while (y >= 0 && y >= minY - 4) {
                iterationsCount++
                val maskImageIndex = y * w + x
                val value = maskByteArray[maskImageIndex]
                // A sky pixel is a byte equal to -1 (0xFF).
                val hasSky = value == (-1).toByte()
                if (hasSky) {
                    Logger.log("result, y=${y}")
                    result = y
                    minY = result
                    break
                }

                // With result still -1 this never matches, so the first column with sky is scanned
                // in full.
                if (result != 0 && result == y) {
                    Logger.log("break because of y match, y=${y}")
                    break
                }

                y--
            }
            x += stepX
            Logger.log("x=${x}")
        }

        Logger.log("iterations count=${iterationsCount}")
        // At most h rows in each sampled column (ten columns, or eleven when w is not a multiple
        // of ten); a higher count throws.
        val maxIterationsCount = h * ((w + stepX - 1) / stepX)
        if (iterationsCount > maxIterationsCount) {
            throw IllegalStateException("Too many iterations > ${maxIterationsCount}")
        }

        // Returns -1 when no sampled column contains sky.
        return result
    }
}
