// Stand-in for the wizard's ui: its header, its button bar and the hint shown over the landscape.
package wizard

import widget.Button
import widget.Label

open class Bar(private var visible: Boolean = true) {
    fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    fun isVisible() = visible
}

class ButtonBar : Bar() {
    val children = ArrayList<Button>()

    fun addChild(button: Button) {
        children.remove(button)
        children.add(button)
    }

    fun removeChild(button: Button) {
        children.remove(button)
    }
}

class WizardHint : Bar(false) {
    private val label = Label()

    fun label() = label
}

class WizardUi {
    private val header = Bar()
    private val buttonBar = ButtonBar()

    fun header() = header

    fun buttonBar() = buttonBar
}
