package app.horizon

/**
 * A page of the wizard: resumed when shown, entered when confirmed (the host confirms a page
 * when it moves on from it), exited when left back.
 */
abstract class WizardPage(val title: String) {

    lateinit var host: WizardHost

    val ui get() = host.ui

    val editor get() = host.editor

    open fun onResume() {
    }

    open fun onEnter() {
    }

    open fun onExit() {
    }
}
