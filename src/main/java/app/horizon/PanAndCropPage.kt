/*
 * Wizard page for panning and zooming the landscape. onResume adds the Horizon Level button, shows
 * the hint text, lets the editor reset, and points it at the "manifest" data source. It also
 * enables the gesture controller and subscribes to its pan and transform signals. onExit undoes
 * these steps in turn, switches the source to "info" and queues a save of the manifest only, since
 * no photo or mask is set. While a transform is in progress the button bar and header are hidden,
 * and while panning the hint is hidden. The buttons are built lazily on first access, when host
 * and its controller must already be set.
 */
package app.horizon

import core.Logger
import core.Threads
import i18n.Translator
import widget.Button

class PanAndCropPage() : WizardPage(Translator.translate("Pan and Crop")) {

    /**
     * Clicking posts a switch to the host's horizon page on the main thread, outside the click
     * handler.
     */
    private val horizonButton: Button by lazy {
        val b = Button()
        b.name = "RsButton"
        b.setup()
        b.setSkin(checkNotNull(this.host.controller().stage().uiManager().theme().buttonStyle()).skin())
        b.label().setText(Translator.translate("Horizon Level"))
        b.onClick.add { _ ->
            Logger.log("Horizon page")
            Threads.main().post {
                host.showPage(host.horizonPage())
            }
        }
        b
    }

    private val editButton : Button by lazy {
        val b = Button()
        b.name = "RsButton"
        b.setup()
        b.setSkin(checkNotNull(this.host.controller().stage().uiManager().theme().buttonStyle()).skin())
        b.label().setText(Translator.translate("Edit Landscape"))
        b.onClick.add { _ ->
            Logger.log("Edit page")
            Threads.main().post {
            }
        }
        b
    }

    override fun onExit() {
        // Removing the signal handlers here keeps gestures from updating this page's UI after it
        // exits.
        ui.buttonBar().removeChild(horizonButton)

        val m = editor.gestureController()
        m.panStateChangeSignal.remove(::onPanStateChange)
        m.transformingChangeSignal.remove(::onLandscapeTransformingChange)

        m.setEnabled(false)
        host.hint().setVisible(false)

        // Turn off reset processing
        editor.setResetSuppressed(true)
        editor.setDataSource("info")

        Threads.main().post {
            LandscapeSaveTask(host.landscapeId()).start()
        }
    }

    private fun onLandscapeTransformingChange(o: Any?) {
        updateTransformButtons()
    }

    private fun onPanStateChange(o: Any?) {
        updatePanButtons()
    }

    /**
     * Called on each transforming-state change and once on resume, so the bar and header match the
     * controller's state.
     */
    private fun updateTransformButtons() {
        val m = editor.gestureController()
        ui.buttonBar().setVisible(!m.isTransforming())
        ui.header().setVisible(!m.isTransforming())
    }

    private fun updatePanButtons() {
        val m = editor.gestureController()
        host.hint().setVisible(!m.isPanning())
    }

    override fun onResume() {
        super.onResume()

        // The button added here is the one removed in onExit, so each resume and exit pair stays
        // balanced.
        ui.buttonBar().addChild(horizonButton)

        host.hint().setVisible(true)
        host.hint().label().setText(
            """
        ${Translator.translate("Arrange the landscape on the screen")}
        ${Translator.translate("Zoom with your fingers")}
        """.trimIndent()
        )

        // Enable reset
        editor.setResetSuppressed(false)
        editor.setDataSource("manifest")

        val m = editor.gestureController()
        m.setEnabled(true)
        m.panStateChangeSignal.add(::onPanStateChange)
        m.transformingChangeSignal.add(::onLandscapeTransformingChange)
        updatePanButtons()
        updateTransformButtons()
    }
}
