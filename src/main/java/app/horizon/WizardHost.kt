package app.horizon

import editor.LandscapeEditor
import image.ImageData
import stage.LandscapeController
import wizard.WizardHint
import wizard.WizardUi

/**
 * Runs the landscape wizard for one landscape: holds its photo and mask, shows the pages in
 * order and starts the steps that the pages run.
 */
class WizardHost(
    private val landscapeId: String,
    private val photo: ImageData?,
    private var mask: ImageData?,
    private val controller: LandscapeController,
    private val hint: WizardHint,
    val ui: WizardUi,
    val editor: LandscapeEditor
) {
    private val horizonPage = HorizonPage()

    val pages = listOf(PanAndCropPage(), horizonPage).onEach { it.host = this }

    var page: WizardPage? = null
        private set

    var step: WizardStep? = null
        private set

    fun landscapeId() = landscapeId

    fun photo() = photo

    fun mask() = mask

    fun setMask(mask: ImageData?) {
        this.mask = mask
    }

    fun controller() = controller

    fun hint() = hint

    fun horizonPage(): WizardPage = horizonPage

    fun start() = showPage(pages[0])

    /**
     * Leaves the page shown, then enters and shows [page].
     */
    fun showPage(page: WizardPage) {
        this.page?.onExit()
        this.page = page
        page.onEnter()
        page.onResume()
    }

    /**
     * Stops the running step and leaves the page shown for the one before it.
     */
    fun goBack() {
        step?.let { if (it.running) it.stop() }
        val page = this.page ?: return
        page.onExit()
        this.page = pages.getOrNull(pages.indexOf(page) - 1)
        this.page?.onResume()
    }

    fun startStep(step: WizardStep) {
        this.step = step
        step.host = this
        step.start()
    }

    fun reloadLandscape() {
        controller.open(landscapeId)
    }
}
