package app.horizon

/**
 * A page of the wizard: entered when the wizard moves on to it, resumed each time it is shown,
 * exited when it is left, forward or back.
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
