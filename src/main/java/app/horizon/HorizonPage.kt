package app.horizon

import i18n.Translator

/**
 * The page where the horizon level is found: showing it runs HorizonDetectStep.
 */
class HorizonPage : WizardPage(Translator.translate("Horizon Level")) {

    override fun onResume() {
        host.startStep(HorizonDetectStep())
    }
}
